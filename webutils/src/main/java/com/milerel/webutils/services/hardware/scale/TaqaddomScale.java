/*
 * Reads weights from a Taqaddom scale over a serial port and posts them in grams to
 * MessageExchange for the requesting peer. The constructor gets and configures the port, and
 * beginRead opens it and subscribes a PortListener. The listener gathers bytes into CR/LF-ended
 * lines and matches each line against CONS_PATTERN. It posts a response only when the weight
 * differs from the last one parsed. The volatile receiving flag links the calling thread with the
 * listener thread.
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
 * Taqaddom scale sending a weight followed by its unit on each CR/LF
 * terminated line.
 */
public final class TaqaddomScale implements Scale {

    /**
     * Matches a trimmed line such as "1.250 kg" or "1.250kg". Group 1 is the number, group 2 is
     * the unit letters, and any whitespace between them is allowed.
     */
    private static final String CONS_REGEX_STRING = "^(\\d+\\.?\\d*)\\s*([a-zA-Z]+)$";
    private static final Pattern CONS_PATTERN = Pattern.compile(CONS_REGEX_STRING);
    private static final Logger LOG = Logger.getLogger(TaqaddomScale.class.getName());
    private static final String UNIT_GRAM = "g";
    private static final String UNIT_KILOGRAM = "kg";

    private SerialDevicePort sdp;
    private Long peer;
    /**
     * Holds the bytes of the current line; it is replaced after each CR or LF that ends a
     * non-empty line.
     */
    private StringBuilder message = new StringBuilder();
    /**
     * Written by the calling thread and read by the listener. It also keeps beginRead from
     * subscribing a second listener.
     */
    private volatile boolean receiving = false;

    /**
     * Only looks up and configures the port, which stays closed until beginRead. A failure is
     * logged and rethrown as COULD_NOT_CONFIGURE.
     */
    public TaqaddomScale(final ScaleServiceRequest request) throws ScaleException {
        try {
            this.sdp = SerialService.getInstance().getPort(request);
            this.sdp.configure(request);
        } catch (final SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleExceptionCode.COULD_NOT_CONFIGURE);
        }
    }

    @Override
    public void beginRead(final ScaleServiceRequest request) throws ScaleException {
        // Does nothing while already receiving. The flag turns true only after subscribing
        // succeeds, so a failed start can be retried.
        if (!this.receiving) {
            this.peer = request.getPeer();
            try {
                this.sdp.openPort();
                this.sdp.subscribePort(new PortListener());
                this.receiving = true;
            } catch (final SerialPortException ex) {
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
            // Stop processing incoming data even if closing fails
            this.receiving = false;
            this.sdp.closePort();
        } catch (final SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleExceptionCode.COULD_NOT_CLOSE_PORT);
        }
    }

    /**
     * A new listener is created on each beginRead, so lastRead starts again at 0.0.
     */
    private final class PortListener implements SerialPortEventListener {

        private double lastRead = 0.0;

        private PortListener() {
            this.lastRead = 0.0;
        }

        @Override
        public void serialEvent(final SerialPortEvent event) {
            if (event.isRXCHAR()) {
                if (event.getEventValue() > 0) {
                    try {
                        final byte[] buffer = TaqaddomScale.this.sdp.getPort().readBytes();
                        for (final byte b : buffer) {
                            // CR (13) and LF (10) both end a line. In a CR/LF pair the second byte
                            // finds an empty buffer and is skipped.
                            if (b == 13 || b == 10) {
                                if (TaqaddomScale.this.message.length() > 0) {
                                    // A line that ends after closePort is dropped, but the buffer
                                    // is still reset.
                                    if (TaqaddomScale.this.receiving) {
                                        final String toProcess = TaqaddomScale.this.message.toString();
                                        this.processMessage(toProcess.trim());
                                    }
                                    TaqaddomScale.this.message = new StringBuilder();
                                }
                            } else {
                                // Each byte is widened to one char, so only ASCII text can match
                                // the pattern.
                                TaqaddomScale.this.message.append((char) b);
                            }
                        }
                    } catch (final SerialPortException ex) {
                        TaqaddomScale.LOG.severe(ex.getMessage());
                    }
                }
            }
        }

        private void processMessage(final String toProcess) {
            final Matcher matcher = TaqaddomScale.CONS_PATTERN.matcher(toProcess);
            if (matcher.matches()) {
                try {
                    // The unit is lowercased, so "KG" and "Kg" count as kilograms.
                    this.sendWeight(matcher.group(1), matcher.group(2).toLowerCase());
                } catch (IllegalStateException | IndexOutOfBoundsException ex) {
                    TaqaddomScale.LOG.severe(ex.getMessage());
                }
            }
        }

        private void sendWeight(final String weightString, final String unitString) {
            try {
                double weight = Double.parseDouble(weightString);
                switch (unitString) {
                    case UNIT_GRAM:
                        break;
                    case UNIT_KILOGRAM:
                        // Converts to grams, so 1.250 kg gives 1250.0.
                        weight = weight * 1000d;
                        break;
                    // Any other unit is logged, and its number is passed on unchanged as grams.
                    default:
                        TaqaddomScale.LOG.log(Level.INFO, "Unknown unit : {0}", unitString);
                        break;
                }
                // A repeated reading is not posted again: 1250, 1250, 1300 posts 1250 and 1300.
                // Because lastRead starts at 0.0, a first reading of 0 is not posted either.
                if (this.lastRead != weight) {
                    TaqaddomScale.LOG.log(Level.INFO, "Sending Weight GRAM, Weight =[{0}] g", weight);
                    final ScaleResponse response = new ScaleResponse(weight, UNIT_GRAM);
                    response.setPeer(TaqaddomScale.this.peer);
                    // Any earlier message of this response type for the peer is removed before the
                    // new one is added.
                    MessageExchange.getInstance().removeMessageType(response.getResponseType(), peer);
                    MessageExchange.getInstance().addMessage(response);
                }
                // Updated for every parsed line, posted or not.
                this.lastRead = weight;
            } catch (final NumberFormatException ex) {
                TaqaddomScale.LOG.severe(ex.getMessage());
            }
        }
    }
}
