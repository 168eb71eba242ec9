/*
 * Reads check MICR text from a serial port using jSSC and never returns images. The constructor
 * copies the port settings from the request, opens and configures the port, and then registers
 * this object as a listener for received-character events. Data reaches the MessageExchange in two
 * ways: read posts whatever is already buffered, and serialEvent posts each later chunk that
 * arrives. Both tag their responses with the peer stored by the most recent read, and dispose
 * closes the port.
 */
package com.milerel.webutils.services.hardware.checkreader;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.CheckReaderServiceRequest;
import com.milerel.webutils.response.CheckReaderResponse;

import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 *
 * Reads check MICR data from a serial port; no images are returned.
 */
public final class SerialReader implements CheckReader, SerialPortEventListener {

    /**
     * The constructor always overwrites this with the port named in the request.
     */
    private String port = "COM1";
    private final SerialPort serialPort;

    private final int baud;
    private final int dataBits;
    private final int parity;
    private final int stopBits;
    private final int flowControl;
    /**
     * Shared by read and serialEvent; data that arrives before the first read is posted with a
     * null peer.
     */
    private Long peer;
    private final static Logger LOG = Logger.getLogger(SerialReader.class.getName());

    public SerialReader(CheckReaderServiceRequest request) throws CheckReaderException {
        this.port = request.getPort();
        this.baud = request.getBaud();
        this.dataBits = request.getDataBits();
        this.parity = request.getParity();
        this.stopBits = request.getStopBits();
        this.flowControl = request.getFlowControl();
        // The port must be open and assigned before subscribePort adds the listener; either
        // failure closes the port and throws FAILED_TO_CONFIGURE.
        this.serialPort = initPort();
        subscribePort();

    }

    @Override
    public void read(CheckReaderServiceRequest request) throws CheckReaderException {
        // Stored so that serialEvent can tag data that arrives after this call returns.
        this.peer = request.getPeer();
        CheckReaderResponse response = null;
        String receivedData;
        try {
            receivedData = serialPort.readString();
            response = new CheckReaderResponse(receivedData, null, null, null);
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_READ);
        }
        // Dispatched only when readString did not throw and found data; it gives null for an
        // empty buffer, and the listener then posts the check when it arrives.
        if (receivedData != null) {
            response.setPeer(peer);
            MessageExchange.getInstance().addMessage(response);
        }
    }

    @Override
    public void dispose() {

        // A failure to close is only logged, so dispose never throws.
        try {
            this.serialPort.closePort();
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
        }
    }

    @Override
    public String getImageFormat() {
        // No images exist for this reader, so a format is never available.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        String receivedData;
        // Only RXCHAR events with a positive byte count are handled, and exactly that many bytes
        // are read; a check line split across several events is posted as several responses.
        if (event.isRXCHAR() && event.getEventValue() > 0) {
            try {
                receivedData = serialPort.readString(event.getEventValue());
                CheckReaderResponse response = new CheckReaderResponse(receivedData, null, null, null);
                response.setPeer(peer);
                MessageExchange.getInstance().addMessage(response);
            } catch (SerialPortException ex) {
                // Errors are only logged, so no exception leaves the listener thread.
                LOG.severe(ex.getMessage());
            }
        }
    }

    /**
     * Opens the port and then sets its line parameters and flow control; any failure becomes
     * FAILED_TO_CONFIGURE.
     */
    private SerialPort initPort() throws CheckReaderException {
        SerialPort serial = new SerialPort(port);
        try {
            serial.openPort();
            // jSSC expects the order baud, data bits, stop bits, parity, which differs from the
            // field order above.
            serial.setParams(baud, dataBits, stopBits, parity);
            serial.setFlowControlMode(flowControl);
            return serial;
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            // A port opened before the failure is closed again, so it can be reopened.
            if (serial.isOpened()) {
                try {
                    serial.closePort();
                } catch (SerialPortException closeEx) {
                    LOG.severe(closeEx.getMessage());
                }
            }
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_CONFIGURE);
        }
    }

    private void subscribePort() throws CheckReaderException {

        try {
            // Subscribes only to received-character events, which is the only kind serialEvent
            // handles.
            this.serialPort.addEventListener(this, SerialPort.MASK_RXCHAR);
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            // Closes the already opened port before failing, so it can be opened again.
            dispose();
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_CONFIGURE);
        }

    }

}
