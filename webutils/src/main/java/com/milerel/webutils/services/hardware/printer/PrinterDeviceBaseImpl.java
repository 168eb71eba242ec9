package com.milerel.webutils.services.hardware.printer;

import com.milerel.webutils.request.PrinterServiceRequest;
import com.milerel.webutils.response.PrinterPropertiesResponse;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;

/**
 * This class is here so you can make a printer device without hard coding logical
 * implementation i.e getProps and print, and only override when neccesary
 */
public class PrinterDeviceBaseImpl implements PrinterDevice {
    /**
     * Placeholder that HTMLPrinterDevice replaces with the logo URL before rendering.
     */
    protected static final String IMAGE_LOGO = "$IMAGE_LOGO";
    private PrintService printService;
    /**
     * Does nothing by default; a subclass that actually prints must override this.
     */
    @Override
    public void print(PrinterServiceRequest request) throws Exception {
    }

    /**
     * Using the Printer Device, this method populates a PrinterPropertiesResponse containing
     * the default page properties of its PrintService, in inches
     *
     * @return - A PrinterPropertiesResponse containtaining page height and width.
     * @throws PrinterException
     */
    @Override
    public final PrinterPropertiesResponse getProps() throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(this.getPrintService());
        // The job is only used to query the service's default page and is never printed.
        job.cancel();
        // Divides points by 72 to get inches. For example, a 612 x 792 point page gives 8.5 x 11.
        // The constructor takes height before width.
        return new PrinterPropertiesResponse(job.defaultPage().getHeight() / 72, job.defaultPage().getWidth() / 72, job.defaultPage().getOrientation(), job.defaultPage().getImageableHeight() / 72, job.defaultPage().getImageableWidth() / 72);
    }

    /**
     * Returns the Printer Device's PrintService
     *
     * @return A javax.print.PrintService which represents The Devices Printer Service
     */
    public PrintService getPrintService() {
        return printService;
    }

    /**
     * Sets the printer devices underlying PrintService
     *
     * @param printService The PrintService to be used by this printer
     */
    public void setPrintService(PrintService printService) {
        this.printService = printService;
    }
}
