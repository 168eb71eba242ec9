/*
 * Stores a drawer id and printer name on top of the inherited serial port settings. It is built
 * from a cash drawer request and turned back into one by asRequest, so a request can be stored and
 * later rebuilt with the same values.
 */
package com.milerel.webutils.response;

import com.milerel.webutils.request.CashDrawerServiceRequest;

public final class CashDrawerConfiguration extends SerialPortConfiguration
{
    /**
     * Keeps -1 only when built through the no-argument constructor; the request constructor
     * overwrites it, even with null.
     */
    private Integer drawerId = -1;
    private String printerName = "";

    @Override
    public String getResponseType()
    {
        return "cashDrawerConfigurationResponse";
    }

    public CashDrawerConfiguration(CashDrawerServiceRequest request)
    {
        // The superclass takes the serial port settings from the request before the drawer fields
        // are copied.
        super(request);
        this.drawerId = request.getDrawerId();
        this.printerName = request.getPrinterName();
    }
    
    public CashDrawerServiceRequest asRequest()
    {
        // Argument order must match the request constructor: drawer id, printer name, then the six
        // serial settings.
        return new CashDrawerServiceRequest
        (
            this.drawerId, 
            this.printerName,
            this.getPort(), 
            this.getBaud(), 
            this.getDataBits(), 
            this.getParity(), 
            this.getStopBits(), 
            this.getFlowControl()
        );
    }

    public Integer getDrawerId()
    {
        return drawerId;
    }

    public String getPrinterName()
    {
        return printerName;
    }

    public void setDrawerId(Integer drawerId)
    {
        this.drawerId = drawerId;
    }

    public void setPrinterName(String printerName)
    {
        this.printerName = printerName;
    }
    
    public CashDrawerConfiguration()
    {
    }
}
