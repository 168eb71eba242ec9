/*
 * Polls a Shekel scale over a serial port by writing "w" and posts each changed reading to
 * MessageExchange, converted from kilograms to grams. beginRead opens the port, subscribes a
 * PortListener and sends the first "w". Every later receive event sends another "w", so polling
 * goes on while the port is open. The volatile reading flag is set on the calling thread and
 * checked on the listener thread before posting.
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

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public final class ShekelScale implements Scale {

    private static final Logger LOG = Logger.getLogger(ShekelScale.class.getName());

    private SerialDevicePort sdp;
    private Long peer;
    private volatile boolean reading = false;
    private static final String GRAMME = "g";

    public ShekelScale(final ScaleServiceRequest request) throws ScaleException {
        try {
            this.sdp = SerialService.getInstance().getPort(request);
            this.sdp.configure(request);
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleExceptionCode.COULD_NOT_CONFIGURE);
        }
    }

    @Override
    public void beginRead(ScaleServiceRequest request) throws ScaleException {
        if (!this.reading) {
            try {
                // Set before the port opens, so it is already true when the first reply arrives.
                // The catch resets it so beginRead can be retried.
                this.reading = true;
                this.peer = request.getPeer();
                this.sdp.openPort();
                this.sdp.subscribePort(new PortListener());
                // Sends the first poll; the listener sends the rest.
                this.sdp.writeString("w");
            } catch (SerialPortException ex) {
                LOG.severe(ex.getMessage());
                this.reading = false;
                throw new ScaleException(ScaleExceptionCode.COULD_NOT_START_READING);
            }
        }
    }

    @Override
    public void stopRead() throws ScaleException {
        if (this.reading) {
            this.closePort();
        }
    }

    @Override
    public void closePort() throws ScaleException {
        try {
            // Cleared before closing, so the listener stops posting even if closing throws.
            this.reading = false;
            this.sdp.closePort();
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new ScaleException(ScaleExceptionCode.COULD_NOT_CLOSE_PORT);
        }
    }

    private final class PortListener implements SerialPortEventListener {

        /**
         * Starts at 0.0 on each beginRead, because each call subscribes a new listener.
         */
        private double lastRead = 0.0;

        private PortListener() {
            this.lastRead = 0.0;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            if (event.isRXCHAR()) {
                if (event.getEventType() > 0) {
                    String receivedData = "";
                    // Defaults to the last reading, so a reply that is too short or fails to parse
                    // changes nothing.
                    double read = lastRead;
                    try {
                        // A reply is read only once at least 9 bytes are buffered; shorter data
                        // waits for a later event.
                        if (ShekelScale.this.sdp.getPort().getInputBufferBytesCount() > 8) {
                            receivedData = ShekelScale.this.sdp.getPort().readString();
                            try {
                                receivedData = receivedData.trim();
                                // Only the first 9 characters after trimming are parsed as
                                // kilograms. For example, "0001.25000" becomes "0001.2500", which
                                // is 1.25 kg or 1250.0 g.
                                if (receivedData.length() > 9) {
                                    receivedData = receivedData.substring(0, 9);
                                }
                                read = Double.parseDouble(receivedData);
                                // convert kg to gram
                                read = read * 1000d;
                            } catch (NumberFormatException e) {
                                LOG.log(Level.INFO, "Skip receivedData, = [{0}], Unable to parse to Double", receivedData);
                                read = lastRead;
                            }

                            // Posts only a changed weight, and only while reading is true. The
                            // previous message of this type for the peer is removed first.
                            if ((read != this.lastRead) && ShekelScale.this.reading) {
                                LOG.log(Level.INFO, "Sending Weight GRAM, Weight =[{0}] g", read);
                                ScaleResponse response = new ScaleResponse(read, GRAMME);
                                response.setPeer(ShekelScale.this.peer);
                                MessageExchange.getInstance().removeMessageType(response.getResponseType(), peer);
                                MessageExchange.getInstance().addMessage(response);
                            }
                        }

                        // request the next weight reading
                        ShekelScale.this.sdp.writeString("w");
                    } catch (SerialPortException ex) {
                        LOG.severe(ex.getMessage());
                    } finally {
                        // Runs after a port error too, so lastRead always ends up as the value
                        // read here or the one kept from before.
                        this.lastRead = read;
                    }

                }
            }
        }
    }

}
