/*
 * Pops a printer-driven cash drawer by submitting a fixed byte sequence as a print job to a
 * printer found by name. The printer lookup happens once in the constructor, and a missing printer
 * ends construction with CONFIGURE_FAILED. Each popDrawer builds and submits its own job, and only
 * PrintException is mapped to POP_FAILED.
 */
package com.milerel.webutils.services.hardware.cashdrawer;

import com.milerel.webutils.request.CashDrawerServiceRequest;
import com.milerel.webutils.services.hardware.PrinterService;
import com.milerel.webutils.services.hardware.printer.PrinterDeviceBaseImpl;

import java.util.logging.Logger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;

public final class EpsonCashDrawer implements CashDrawer {
    /**
     * These bytes are passed straight to the printer on every pop, with no per-call changes.
     */
    private static final byte[] OPEN_COMMAND = {0x1B, 0x70, 0x30, 0x37, 0x79};

    private final PrinterDeviceBaseImpl printer;

    private static final Logger LOG = Logger.getLogger(EpsonCashDrawer.class.getName());

    @Override
    public void popDrawer() throws CashDrawerException {
        PrintService pservice = this.printer.getPrintService();
        DocPrintJob job = pservice.createPrintJob();
        // AUTOSENSE on a byte array lets the print service work out the data format, and the null
        // attributes mean no extra document settings.
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
        Doc doc = new SimpleDoc(OPEN_COMMAND, flavor, null);
        try {
            job.print(doc, null);
        } catch (PrintException ex) {
            LOG.severe(ex.getMessage());
            throw new CashDrawerException(CashDrawerException.CashDrawerExceptionCode.POP_FAILED);
        }
    }

    public EpsonCashDrawer(final CashDrawerServiceRequest request) throws CashDrawerException {
        // The cast assumes the registered device is a PrinterDeviceBaseImpl; any other type fails
        // with ClassCastException.
        this.printer = (PrinterDeviceBaseImpl) PrinterService.getInstance().getPrinterDevice(request.getPrinterName());
        if (this.printer == null) {
            LOG.severe("Failed to configure Epson printer cash drawer");
            throw new CashDrawerException(CashDrawerException.CashDrawerExceptionCode.CONFIGURE_FAILED);
        }
    }
}
