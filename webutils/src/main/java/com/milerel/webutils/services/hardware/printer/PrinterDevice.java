/*
 * Common contract for printer devices: print handles a request and getProps reports page
 * properties, and either may throw any exception.
 */
package com.milerel.webutils.services.hardware.printer;

import com.milerel.webutils.request.PrinterServiceRequest;
import com.milerel.webutils.response.PrinterPropertiesResponse;

/**
 * Interface for printers.
 */
public interface PrinterDevice {
    public void print(PrinterServiceRequest request) throws Exception;
    
    public PrinterPropertiesResponse getProps() throws Exception;
}
