/*
 * Reads lines from an SKYT-30 scale over a serial port, takes one numeric field as kilograms and
 * posts it in grams to MessageExchange for the requesting peer. The constructor gets and
 * configures the port. beginRead opens the port and subscribes a PortListener, which gathers bytes
 * into CR/LF-ended lines and parses each one. Every matching line is posted, even when the weight
 * repeats. The listener posts whatever arrives until the port is closed, without checking
 * receiving.
 */
package com.milerel.webutils.services.hardware.scale;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.ScaleServiceRequest;
import com.milerel.webutils.response.ScaleResponse;
import com.milerel.webutils.services.hardware.SerialService;
import com.milerel.webutils.services.hardware.scale.ScaleException.ScaleExceptionCode;
import com.milerel.webutils.services.hardware.serial.SerialDevicePort;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * SKYT-30 Taqqadom Scale, unit is always Kilogram.
 */
public final class TaqqadomSKYT30 implements Scale {

    /**
     * matches() makes this pattern cover the whole trimmed line, which must hold four
     * whitespace-separated fields.
     */
    private static final String REGEX_STRING = "^(\\d+.)\\s+(\\d+.\\d+)\\s+(\\d+.\\d+)\\s+(\\d+.\\d+)";
    private static final Pattern CONS_PATTERN = Pattern.compile(REGEX_STRING);
    private static final Logger LOG = Logger.getLogger(TaqqadomSKYT30.class.getName());

    private SerialDevicePort sdp;
    private Long peer;
    /**
     * Keeps beginRead from subscribing a second listener; closePort resets it.
     */
    private volatile boolean receiving;
    private static final String GRAMME = "g";

    /**
     * Only looks up and configures the port, which stays closed until beginRead. A failure is
     * logged and rethrown as COULD_NOT_CONFIGURE.
     */
    public TaqqadomSKYT30(final ScaleServiceRequest request) throws ScaleException {
        try {
            this.sdp = SerialService.getInstance().getPort(request);
            this.sdp.configure(request);
            this.receiving = false;
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleExceptionCode.COULD_NOT_CONFIGURE);
        }
    }

    @Override
    public void beginRead(ScaleServiceRequest request) throws ScaleException {
        // Does nothing while already receiving. The flag turns true only after subscribing
        // succeeds, so a failed start can be retried.
        if (!this.receiving) {
            this.peer = request.getPeer();
            try {
                this.sdp.openPort();
                this.sdp.subscribePort(new PortListener());
                this.receiving = true;
            } catch (SerialPortException ex) {
                LOG.severe(ex.getMessage());
                throw new ScaleException(ScaleExceptionCode.COULD_NOT_START_READING);
            }
        }
    }

    @Override
    public void stopRead() throws ScaleException {
        if (this.receiving) {
            this.closePort();
        }

    }

    @Override
    public void closePort() throws ScaleException {
        try {
            // Cleared before the close call, so beginRead can reopen even if closing throws.
            this.receiving = false;
            this.sdp.closePort();
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleExceptionCode.COULD_NOT_CLOSE_PORT);
        }
    }

    private final class PortListener implements SerialPortEventListener {

        /**
         * Line buffer owned by each listener, so every beginRead starts with an empty one.
         */
        private StringBuilder message = new StringBuilder();

        @Override
        public void serialEvent(SerialPortEvent event) {
            if (event.isRXCHAR()) {
                if (event.getEventValue() > 0) {
                    try {
                        byte[] buffer = sdp.readBytes();
                        for (byte b : buffer) {
                            // CR (13) and LF (10) both end a line. In a CR/LF pair the second byte
                            // finds an empty buffer and is skipped.
                            if (b == 13 || b == 10) {
                                if (message.length() > 0) {
                                    String toProcess = message.toString();
                                    processMessage(toProcess.trim());
                                    message = new StringBuilder();
                                }
                            } else {
                                // Each byte is widened to one char, so only ASCII text can match
                                // the pattern.
                                message.append((char) b);
                            }
                        }
                    } catch (SerialPortException ex) {
                        LOG.severe(ex.getMessage());
                    }
                }
            }
        }

        /*
         * A line holds four numeric fields; the weight is the second one.
         */
        private void processMessage(final String toProcess) {
            final Matcher matcher = TaqqadomSKYT30.CONS_PATTERN.matcher(toProcess);
            if (matcher.matches()) {
                try {
                    final String weight = matcher.group(2);
                    if (weight != null && !weight.isEmpty()) {
                        this.sendWeight(weight);
                    }
                } catch (IllegalStateException | IndexOutOfBoundsException ex) {
                    TaqqadomSKYT30.LOG.severe(ex.getMessage());
                }
            }
        }

        private void sendWeight(final String weightString) {
            try {
                LOG.log(Level.INFO, "sendWeight = [{0}] g", weightString);
                double weight = Double.parseDouble(weightString);
                // its always kilogram
                weight = weight * 1000d;
                // A field of "1.250" yields a response of 1250.0 g.
                final ScaleResponse response = new ScaleResponse(weight, GRAMME);
                response.setPeer(TaqqadomSKYT30.this.peer);
                // Any earlier message of this response type for the peer is removed before the new
                // one is added, whether or not the weight changed.
                MessageExchange.getInstance().removeMessageType(response.getResponseType(), TaqqadomSKYT30.this.peer);
                MessageExchange.getInstance().addMessage(response);
            } catch (final NumberFormatException ex) {
                TaqqadomSKYT30.LOG.severe(ex.getMessage());
            }
        }
    }

}
