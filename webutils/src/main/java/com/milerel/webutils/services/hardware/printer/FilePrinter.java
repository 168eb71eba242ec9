package com.milerel.webutils.services.hardware.printer;

import com.milerel.webutils.request.PrinterServiceRequest;
import com.milerel.webutils.response.PrinterPropertiesResponse;

import java.util.logging.Logger;

/**
 * This class is a Wrapper for the FilePrinterStrategy, it contains a printer strategy
 * and delegates printing to it.
 */
public final class FilePrinter implements PrinterDevice{

    private static final Logger LOG = Logger.getLogger(FilePrinter.class.getName());

    private final FilePrinterStrategy strategy;

    /**
     * The strategy is the only behaviour that varies; page properties below are fixed whichever
     * strategy is used.
     */
    public FilePrinter(FilePrinterStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public void print(PrinterServiceRequest request) throws Exception {
        strategy.printToFile(request);
    }

    /**
     * Every file printer reports the same page: 8.5 x 11.5 inches, with a printable area 0.2
     * inches smaller in each dimension.
     */
    @Override
    public PrinterPropertiesResponse getProps() throws Exception {
        // Fixed page properties, in inches
        PrinterPropertiesResponse resp = new PrinterPropertiesResponse();
        resp.setPaperWidth(8.5);
        resp.setPaperHeight(11.5);
        resp.setOrientation(0);
        resp.setPrintableHeight(11.3);
        resp.setPrintableWidth(8.3);
        return resp;
    }
}
