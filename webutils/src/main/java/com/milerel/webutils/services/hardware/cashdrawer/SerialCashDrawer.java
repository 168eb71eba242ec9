/*
 * Opens a cash drawer on a serial port by writing a single byte to it. The constructor fetches and
 * configures the port from the request and maps port errors to CONFIGURE_FAILED. popDrawer opens
 * the port, writes the byte and closes the port again, so the port is held only while a pop runs.
 */
package com.milerel.webutils.services.hardware.cashdrawer;

import com.milerel.webutils.request.CashDrawerServiceRequest;
import com.milerel.webutils.services.hardware.SerialService;
import com.milerel.webutils.services.hardware.serial.SerialDevicePort;

import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPortException;

public final class SerialCashDrawer implements CashDrawer {
    private static final byte BELL = 0x07;
    private static final Logger LOG = Logger.getLogger(SerialCashDrawer.class.getName());
    /**
     * Not final, but it is assigned once in the constructor and reused by every pop.
     */
    private SerialDevicePort sdp;

    public SerialCashDrawer(final CashDrawerServiceRequest request) throws CashDrawerException {
        try {
            this.sdp = SerialService.getInstance().getPort(request);
            this.sdp.configure(request);
        } catch (SerialPortException ex) {
            LOG.log(Level.SEVERE, ex.getMessage());
            LOG.log(Level.SEVERE, "Failed to configure serial cash drawer");
            throw new CashDrawerException(CashDrawerException.CashDrawerExceptionCode.CONFIGURE_FAILED);
        }
    }

    @Override
    public void popDrawer() throws CashDrawerException {
        try {
            this.sdp.openPort();
            try {
                this.sdp.writeByte(BELL);
            } finally {
                this.sdp.closePort();
            }
        } catch (SerialPortException | NullPointerException ex) {
            LOG.log(Level.SEVERE, ex.getMessage());
            throw new CashDrawerException(CashDrawerException.CashDrawerExceptionCode.POP_FAILED);
        }
    }
}
