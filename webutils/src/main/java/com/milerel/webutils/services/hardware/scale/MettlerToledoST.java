/*
 * Reads weights from a serial scale by listening only, and posts them to MessageExchange in grams.
 * The constructor forces fixed line settings and configures the port. beginRead opens the port and
 * attaches a PortListener, and stopRead or closePort closes it. The listener splits incoming bytes
 * into lines in the shared message buffer. It keeps only lines that match CONS_PATTERN, converts
 * the A012 weight to grams and queues a ScaleResponse for the peer saved by beginRead.
 */
package com.milerel.webutils.services.hardware.scale;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.ScaleServiceRequest;
import com.milerel.webutils.response.ScaleResponse;
import com.milerel.webutils.services.hardware.SerialService;
import com.milerel.webutils.services.hardware.serial.SerialDevicePort;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * Reads weights from the MettlerToledoST Scale's output. Only lines matching the
 * CONS regex filter are used.
 */
public final class MettlerToledoST implements Scale {

    /**
     * Needs ST followed by the fields A011, A012 and A013, each a number and a unit, and captures
     * only the A012 number and unit. For "ST  A011 5.0 kg A012 1.25 KG A013 0.1 kg" the groups are
     * "1.25" and "KG", which is posted as 1250 g.
     */
    private static final String CONS_REGEX_STRING = "^ST\\s\\sA011\\s+\\d+\\.?\\d*\\s[a-zA-Z]+\\s+A012\\s+(\\d+\\.?\\d*)\\s([a-zA-Z]+)\\s+A013\\s+\\d+\\.?\\d*\\s[a-zA-Z]+$";
    private static final Pattern CONS_PATTERN = Pattern.compile(CONS_REGEX_STRING);
    private static final String UNIT_GRAM = "g";
    private static final String UNIT_KILOGRAM = "kg";
    private static final Logger LOG = Logger.getLogger(MettlerToledoST.class.getName());
    private SerialDevicePort sdp;
    private Long peer;
    private StringBuilder message = new StringBuilder();
    private volatile boolean receiving = false;

    public MettlerToledoST(ScaleServiceRequest request) throws ScaleException{
        try {
            // These replace whatever line settings the caller put in the request, before the port
            // is fetched and configured with them.
            request.setBaud(9600);
            request.setDataBits(7);
            request.setParity(SerialPort.PARITY_EVEN);
            request.setStopBits(SerialPort.STOPBITS_1);
            this.sdp = SerialService.getInstance().getPort(request);
            this.sdp.configure(request);
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleException.ScaleExceptionCode.COULD_NOT_CONFIGURE);
        }

    }

    @Override
    public void beginRead(ScaleServiceRequest request) throws ScaleException {
        if (!receiving) {
            // Reached only when not already reading, so a repeat call keeps the first peer.
            this.peer = request.getPeer();
            try {
                sdp.openPort();
                // No command is written; the listener only takes what the scale sends by itself.
                sdp.subscribePort(new PortListener());
                // Set after opening and subscribing succeed, so a failure leaves it false and a
                // later beginRead tries again.
                receiving = true;
            } catch (SerialPortException ex) {
                LOG.severe(ex.getMessage());
                throw new ScaleException(ScaleException.ScaleExceptionCode.COULD_NOT_START_READING);
            }
        }
    }

    @Override
    public void stopRead() throws ScaleException {
        if (receiving) {
            this.closePort();
        }
    }

    @Override
    public void closePort() throws ScaleException {
        try {
            // Cleared before closing, so the listener stops processing lines even if closing then
            // throws.
            receiving = false;
            sdp.closePort();
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleException.ScaleExceptionCode.COULD_NOT_CLOSE_PORT);
        }
    }

    /**
     * Collects incoming lines and sends the weight parsed from each matching one.
     */
    private final class PortListener implements SerialPortEventListener {

        private final boolean continuesReading = false;
        private double lastRead = 0;

        private PortListener() {
            lastRead = 0;
        }

        public void serialEvent(SerialPortEvent event) {
            if (event.isRXCHAR() && event.getEventValue() > 0) {
                try {
                    byte buffer[] = sdp.getPort().readBytes();
                    for (byte b : buffer) {
                        // A terminator that arrives with an empty buffer is appended instead, so
                        // after CRLF the LF starts the next line and trim() strips it.
                        if ((b == '\r' || b == '\n') && message.length() > 0) {
                            //Process any non-empty line we get
                            if (receiving) {
                                String toProcess = message.toString();
                                processMessage(toProcess.trim());
                            }
                            // Reset even when not receiving, so lines that end after a stop are
                            // dropped.
                            message = new StringBuilder();
                        } else {
                            message.append((char) b);
                        }
                    }
                } catch (SerialPortException ex) {
                    LOG.severe(ex.getMessage());
                }
            }
        }

        private void processMessage(String toProcess) {
            Matcher matcher = MettlerToledoST.CONS_PATTERN.matcher(toProcess);

            if (matcher.matches()) {
                try {
                    // Lowercasing lets KG or G select the same cases as kg and g.
                    sendWeight(matcher.group(1), matcher.group(2).toLowerCase());
                } catch (IllegalStateException | IndexOutOfBoundsException ex) {
                    LOG.severe(ex.getMessage());
                }
            }
        }

        private void sendWeight(String weightString, String unitString) {
            try {
                double weight = Double.parseDouble(weightString);
                switch (unitString) {
                    case MettlerToledoST.UNIT_GRAM:
                        break;
                    case MettlerToledoST.UNIT_KILOGRAM:
                        weight *= 1000;
                        break;
                    default:
                        // Any other unit keeps its number and is still posted as grams.
                        LOG.log(Level.INFO, "Unknown unit : {0}", unitString);
                        break;
                }

                LOG.log(Level.INFO, "Sending Weight GRAM, Weight =[{0}] g", weight);
                // Every matching line is posted, even when its weight equals the previous one.
                ScaleResponse response = new ScaleResponse(weight, UNIT_GRAM);
                response.setPeer(peer);
                // Removal runs before adding, so the new response is not caught by
                // removeMessageType for this peer.
                MessageExchange.getInstance().removeMessageType(response.getResponseType(), peer);
                MessageExchange.getInstance().addMessage(response);

                lastRead = weight;
            } catch (NumberFormatException ex) {
                LOG.severe(ex.getMessage());
            }
        }
    }

}
