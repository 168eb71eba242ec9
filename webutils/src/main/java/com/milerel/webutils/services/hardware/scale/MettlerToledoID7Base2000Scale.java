/*
 * Reads weights from a serial scale and posts them to MessageExchange in grams. The constructor
 * fetches and configures the port. beginRead opens the port, attaches a PortListener and sends the
 * start command, and stopRead sends the stop command before closePort closes the port. The
 * listener collects bytes into lines in the shared message buffer and matches each line against
 * REGEX_STRING. It then converts the weight to grams and queues a ScaleResponse for the peer saved
 * by beginRead.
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

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public final class MettlerToledoID7Base2000Scale implements Scale {

    private static final Logger LOG = Logger.getLogger(MettlerToledoID7Base2000Scale.class.getName());

    /**
     * Group 1 takes up to two characters after S as the status, group 2 the number and group 3 the
     * optional unit, and matches() needs the whole trimmed line. For "S     12.5 g", group 1 is
     * two spaces, which is STABLE_WEIGHT.
     */
    private static final String REGEX_STRING = "^S(.?.?)\\s*(\\d*.?\\d*)\\s?(g|kg|lb|oz|ozt|dwt)?";

    private static final String STOP_READ = "S\r\n";
    private static final String BEGIN_READ = "SIR\r\n";
    private static final String DYNAMIC_WEIGHT = "D ";
    private static final String STABLE_WEIGHT = "  ";
    private static final String INVALID_WEIGHT = "I ";
    private static final String TOO_HEAVY = "I+";
    private static final String TOO_LIGHT = "I-";

    private SerialDevicePort sdp;
    private Long peer;
    private StringBuilder message = new StringBuilder();
    /**
     * Volatile because the start and stop calls write it, and the serial event callback reads it.
     */
    private volatile boolean receiving = false;


    /**
     * Only fetches and configures the port; opening it waits for beginRead.
     */
    public MettlerToledoID7Base2000Scale(ScaleServiceRequest request) throws ScaleException {
        try {
            sdp = SerialService.getInstance().getPort(request);
            sdp.configure(request);
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleException.ScaleExceptionCode.COULD_NOT_CONFIGURE);
        }
    }

    @Override
    public void beginRead(ScaleServiceRequest request) throws ScaleException {
        //Ask the scale to send weights continuously
        if (!receiving) {
            // Reached only when not yet reading, so a repeat call keeps the earlier peer.
            peer = request.getPeer();
            try {
                sdp.openPort();
                sdp.subscribePort(new PortListener());
                sdp.writeString(BEGIN_READ);
                // Set last, so a failure in any earlier step leaves it false and a later beginRead
                // tries again.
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
            try {
                // The stop command goes out while the port is still open.
                sdp.writeString(STOP_READ);
                this.closePort();
            } catch (SerialPortException ex) {
                LOG.severe(ex.getMessage());
                throw new ScaleException(ScaleException.ScaleExceptionCode.COULD_NOT_STOP_READING);
            }
        }
    }

    @Override
    public void closePort() throws ScaleException {
        try {
            sdp.closePort();
            // Cleared only after a successful close; if closing throws, receiving stays true.
            receiving = false;
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleException.ScaleExceptionCode.COULD_NOT_CLOSE_PORT);
        }
    }

    private final class PortListener implements SerialPortEventListener {

        private static final String GRAMME = "g";
        private static final String KILOGRAMME = "kg";
        /**
         * Each beginRead creates a new listener, so this restarts at zero and a first reading of
         * exactly 0 is not posted.
         */
        private double lastRead = 0;

        private PortListener() {
            this.lastRead = 0;
        }

        public void serialEvent(SerialPortEvent event) {
            if (event.isRXCHAR() && event.getEventValue() > 0) {
                try {
                    byte buffer[] = sdp.readBytes();
                    for (byte b : buffer) {
                        // A terminator that arrives with an empty buffer falls to the else branch
                        // and is appended. So after CRLF the LF starts the next line, and trim()
                        // strips it off.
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
            Pattern pattern = Pattern.compile(REGEX_STRING);
            Matcher matcher = pattern.matcher(toProcess);
            if (matcher.matches()) {
                try {
                    // Group 1 always takes part in the match, sometimes empty, so the switch never
                    // gets null.
                    switch (matcher.group(1)) {
                        case DYNAMIC_WEIGHT:
                            sendWeight(matcher.group(2), matcher.group(3));
                            break;
                        case STABLE_WEIGHT:
                            sendWeight(matcher.group(2), matcher.group(3));
                            break;
                        // These statuses are recognised but post nothing.
                        case INVALID_WEIGHT:
                            break;
                        case TOO_HEAVY:
                            break;
                        case TOO_LIGHT:
                            break;
                        default:
                            LOG.log(Level.INFO, "Unknown Error Message : {0}", toProcess);
                    }
                } catch (IllegalStateException | IndexOutOfBoundsException ex) {
                    LOG.severe(ex.getMessage());
                }
            }
        }

        private void sendWeight(String weightString, String unitString) {
            try {
                double weight = Double.parseDouble(weightString);
                // A line without a unit keeps its number, as an unknown unit does.
                switch (String.valueOf(unitString)) {
                    case GRAMME:
                        break;
                    case KILOGRAMME:
                        // Kilograms become grams, so 1.25 kg gives 1250; so do the units below.
                        weight *= 1000;
                        break;
                    case "lb":
                        weight *= 453.59237;
                        break;
                    case "oz":
                        weight *= 28.349523125;
                        break;
                    case "ozt":
                        weight *= 31.1034768;
                        break;
                    case "dwt":
                        weight *= 1.55517384;
                        break;
                    // A missing unit arrives here as "null", because String.valueOf turns the
                    // absent group into that text instead of letting the switch throw.
                    default:
                        LOG.log(Level.INFO, "Unknown unit : {0}", unitString);
                        break;
                }
                // A weight equal to the previous one is skipped but still recorded.
                if (lastRead != weight) {
                    ScaleResponse response = new ScaleResponse(weight, GRAMME);
                    response.setPeer(peer);
                    // Removal runs before adding, so the new response is not caught by
                    // removeMessageType for this peer.
                    MessageExchange.getInstance().removeMessageType(response.getResponseType(), peer);
                    MessageExchange.getInstance().addMessage(response);
                }
                lastRead = weight;
            } catch (NumberFormatException ex) {
                LOG.severe(ex.getMessage());
            }
        }
    }
}
