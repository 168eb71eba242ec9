package com.milerel.webutils.services.hardware.printer;

import com.milerel.webutils.request.PrinterServiceRequest;

/**
 * Printer interface for printing to different types of files.
 * The Printer will use a printerstrategy to determine how to write 
 * the content contained in the request to the file.
 */
public interface FilePrinterStrategy {
    /**
     * Implementations choose the file name, format and location; any failure propagates to the
     * caller.
     */
    public void printToFile(PrinterServiceRequest request) throws Exception;
}
