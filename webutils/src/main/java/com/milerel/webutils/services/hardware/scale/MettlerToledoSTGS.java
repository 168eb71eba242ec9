/*
 * Reads weights from a Mettler-Toledo scale over a serial port and posts them in grams to
 * MessageExchange for the requesting peer. The constructor gets and configures the port, and
 * beginRead opens it and subscribes a PortListener. The listener gathers bytes into lines and
 * matches each line against CONS_PATTERN. It posts a response only when the weight differs from
 * the last one it parsed. The volatile receiving flag is shared between the calling thread and the
 * listener, and closePort clears it.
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
 * Mettler-Toledo scale sending "ST,GS," weight lines terminated by CR/LF.
 */
public final class MettlerToledoSTGS implements Scale {

    /**
     * Accepts a trimmed line such as "ST,GS,  1.250 kg": group 1 is the number (1.250) and group 2
     * is the letters after exactly one space or comma (kg).
     */
    private static final String CONS_REGEX_STRING = "^ST,GS,\\s*(\\d+\\.?\\d*)[ ,]([a-zA-Z]+)$";
    private static final Pattern CONS_PATTERN = Pattern.compile(CONS_REGEX_STRING);
    private static final Logger LOG = Logger.getLogger(MettlerToledoSTGS.class.getName());
    private static final String UNIT_GRAM = "g";
    private static final String UNIT_KILOGRAM = "kg";

    private SerialDevicePort sdp;
    private Long peer;
    /**
     * Holds the bytes of the current line; the listener replaces it after each CR or LF that ends
     * a non-empty line.
     */
    private StringBuilder message = new StringBuilder();
    /**
     * Written by the calling thread and read by the listener thread. It also keeps beginRead from
     * subscribing a second listener.
     */
    private volatile boolean receiving = false;

    /**
     * Only looks up and configures the port, which stays closed until beginRead. A failure is
     * logged and rethrown as COULD_NOT_CONFIGURE.
     */
    public MettlerToledoSTGS(final ScaleServiceRequest request) throws ScaleException {
        try {
            this.sdp = SerialService.getInstance().getPort(request);
            this.sdp.configure(request);
        } catch (final SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleExceptionCode.COULD_NOT_CONFIGURE);
        }
    }

    /**
     * Does nothing while already receiving. receiving turns true only after subscribing succeeds,
     * so a failed start leaves it false and can be retried.
     */
    public void beginRead(final ScaleServiceRequest request) throws ScaleException {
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

    public void stopRead() throws ScaleException {
        if (this.receiving) {
            this.closePort();
        }
    }

    public void closePort() throws ScaleException {
        try {
            // Cleared before the close call, so the listener drops later lines even if closing
            // throws.
            this.receiving = false;
            this.sdp.closePort();
        } catch (final SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleExceptionCode.COULD_NOT_CLOSE_PORT);
        }
    }

    /**
     * Each beginRead subscribes a new listener, so lastRead starts again at 0.0.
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
                        final byte[] buffer = MettlerToledoSTGS.this.sdp.getPort().readBytes();
                        for (final byte b : buffer) {
                            // CR (13) and LF (10) both end a line. In a CR/LF pair the second byte
                            // finds an empty buffer and is skipped by the length check.
                            if (b == 13 || b == 10) {
                                if (MettlerToledoSTGS.this.message.length() > 0) {
                                    // A line that ends after closePort is dropped, but the buffer
                                    // is still reset.
                                    if (MettlerToledoSTGS.this.receiving) {
                                        final String toProcess = MettlerToledoSTGS.this.message.toString();
                                        this.processMessage(toProcess.trim());
                                    }
                                    MettlerToledoSTGS.this.message = new StringBuilder();
                                }
                            } else {
                                // Each byte is widened to one char, so only ASCII text can match
                                // the pattern.
                                MettlerToledoSTGS.this.message.append((char) b);
                            }
                        }
                    } catch (final SerialPortException ex) {
                        MettlerToledoSTGS.LOG.severe(ex.getMessage());
                    }
                }
            }
        }

        private void processMessage(final String toProcess) {
            final Matcher matcher = MettlerToledoSTGS.CONS_PATTERN.matcher(toProcess);
            if (matcher.matches()) {
                try {
                    this.sendWeight(matcher.group(1), matcher.group(2).toLowerCase());
                } catch (IllegalStateException | IndexOutOfBoundsException ex) {
                    MettlerToledoSTGS.LOG.severe(ex.getMessage());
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
                        // Kilograms become grams, so 1.250 kg gives 1250.0.
                        weight = weight * 1000d;
                        break;
                    // Any other unit is logged, and its number is passed on unchanged as grams.
                    default:
                        MettlerToledoSTGS.LOG.log(Level.INFO, "Unknown unit : {0}", unitString);
                        break;
                }
                // A repeated reading is not posted again: 1250, 1250, 1300 posts 1250 and 1300.
                // Because lastRead starts at 0.0, a first reading of 0 is not posted either.
                if (this.lastRead != weight) {
                    MettlerToledoSTGS.LOG.log(Level.INFO, "Sending Weight GRAM, Weight =[{0}] GRAM", weight);
                    final ScaleResponse response = new ScaleResponse(weight, UNIT_GRAM);
                    response.setPeer(MettlerToledoSTGS.this.peer);
                    // Any earlier message of this response type for the peer is removed before the
                    // new one is added.
                    MessageExchange.getInstance().removeMessageType(response.getResponseType(), peer);
                    MessageExchange.getInstance().addMessage(response);
                }
                // Updated for every parsed line, whether it was posted or not.
                this.lastRead = weight;
            } catch (final NumberFormatException ex) {
                MettlerToledoSTGS.LOG.severe(ex.getMessage());
            }
        }
    }
}
