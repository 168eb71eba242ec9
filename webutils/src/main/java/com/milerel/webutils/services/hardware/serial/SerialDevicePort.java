/*
 * Wraps one jssc SerialPort for a fixed port name and keeps its baud, data bits, parity, stop bits
 * and flow control, which openPort applies each time it opens the port. Both constructors and
 * configure open and close the port once, so a port that cannot be opened fails there with
 * SerialPortException. Callers open the port before reading, writing or subscribing, and closePort
 * removes the event listener before closing. The read and write methods pass straight through to
 * the SerialPort.
 */
package com.milerel.webutils.services.hardware.serial;

import com.milerel.webutils.request.SerialServiceRequest;
import com.milerel.webutils.response.SerialServiceResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public final class SerialDevicePort {

    private final static Logger LOG = Logger.getLogger(SerialDevicePort.class.getName());

    /**
     * Created once for the port name given at construction; configure changes only the settings,
     * never the port.
     */
    private final SerialPort serialPort;
    private final String port;
    private int baud;
    private int dataBits;
    private int parity;
    private int stopBits;
    private int flowControl;

    public SerialDevicePort(final String port, int baud, int dataBits, int parity, int stopBits, int flowControl) throws SerialPortException {
        this.port = port;
        this.baud = baud;
        this.dataBits = dataBits;
        this.parity = parity;
        this.stopBits = stopBits;
        this.flowControl = flowControl;
        this.serialPort = new SerialPort(this.port);
        // Opening and then closing at once checks that the port opens with these settings and
        // leaves it closed.
        openPort();
        closePort();
    }

    /**
     * Closes the port if it is open, stores the new settings, then opens and closes the raw port.
     * The settings reach the hardware only on the next openPort call, and request.getPort() is not
     * read.
     */
    public void configure(final SerialServiceRequest request) throws SerialPortException {
        if (serialPort.isOpened()) {
            serialPort.closePort();
        }
        this.baud = request.getBaud();
        this.dataBits = request.getDataBits();
        this.parity = request.getParity();
        this.stopBits = request.getStopBits();
        this.flowControl = request.getFlowControl();
        serialPort.openPort();
        serialPort.closePort();
    }

    public SerialDevicePort(final SerialServiceRequest request) throws SerialPortException {
        this.port = request.getPort();
        this.baud = request.getBaud();
        this.dataBits = request.getDataBits();
        this.parity = request.getParity();
        this.stopBits = request.getStopBits();
        this.flowControl = request.getFlowControl();
        this.serialPort = new SerialPort(this.port);
        openPort();
        closePort();
    }

    public void openPort() throws SerialPortException {
        if (!serialPort.isOpened()) {
            LOG.log(Level.INFO, "Attempting to open port {0}", port);
            serialPort.openPort();
            // jssc's setParams takes stop bits before parity. The values come from the fields, so
            // settings stored by configure apply on every open.
            serialPort.setParams(baud, dataBits, stopBits, parity);
            serialPort.setFlowControlMode(flowControl);
            LOG.log(Level.INFO, "Port {0} has been opened", port);
        } else {
            // A second open is only logged and keeps the settings already in force, so changes
            // from configure wait until the port has been closed.
            LOG.log(Level.INFO, "Attempting to open {0} while it is already open", port);
        }
    }

    public void subscribePort(final SerialPortEventListener listener) {
        try {
            // MASK_RXCHAR requests events when characters arrive; a failure is logged and not
            // thrown.
            serialPort.addEventListener(listener, SerialPort.MASK_RXCHAR);
        } catch (SerialPortException ex) {
            LOG.log(Level.SEVERE, "Failed to add event listener to port {0} because : {1}", new Object[]{port, ex.getMessage()});
        }
    }

    private void unsubscribePort() {
        try {
            serialPort.removeEventListener();
        } catch (SerialPortException ex) {
            // closePort always unsubscribes, so the error for removing a listener that was never
            // added is expected and silenced; other failures are logged.
            if (!ex.getExceptionType().equals("Can't remove event listener, because listener not added")) {
                LOG.log(Level.SEVERE, "Failed to remove event listeners from port {0} because : {1}", new Object[]{port, ex.getMessage()});
            }
        }
    }

    /**
     * Gives direct access to the SerialPort, outside the open and close logging done here.
     */
    public SerialPort getPort() {
        return serialPort;
    }

    public SerialServiceResponse readString() throws SerialPortException {
        final SerialServiceResponse response = new SerialServiceResponse();
        response.setMessage(serialPort.readString());
        return response;
    }

    public byte[] readBytes() throws SerialPortException {
        return serialPort.readBytes();
    }

    public byte[] readBytes(final int count) throws SerialPortException {
        return serialPort.readBytes(count);
    }

    public String readHexString() throws SerialPortException {
        return serialPort.readHexString();
    }

    public void writeString(String string) throws SerialPortException {
        serialPort.writeString(string);
    }

    public void writeByte(byte singleByte) throws SerialPortException {
        serialPort.writeByte(singleByte);
    }

    public void writeBytes(byte[] bytes) throws SerialPortException {
        serialPort.writeBytes(bytes);
    }

    public void closePort() throws SerialPortException {
        if (serialPort.isOpened()) {
            LOG.log(Level.INFO, "Attempting to close port {0}", port);
            // The listener is dropped before closing, so a later open starts with no old
            // subscription.
            unsubscribePort();
            serialPort.closePort();
            LOG.log(Level.INFO, "Successfully closed port {0}", port);
        } else {
            LOG.log(Level.INFO, "Attempting to close {0} while it is already closed", port);
        }
    }

}
