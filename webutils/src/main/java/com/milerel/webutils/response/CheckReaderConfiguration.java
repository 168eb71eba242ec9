/*
 * Configuration for a check reader: reader id, IP address, print text, imaging and printing flags
 * and a color string, plus inherited serial port settings. It can be built from explicit values or
 * from a request, and asRequest turns the stored values back into a request. The field defaults
 * apply only to the no-argument constructor; both other constructors overwrite every field, nulls
 * included.
 */
package com.milerel.webutils.response;

import com.milerel.webutils.request.CheckReaderServiceRequest;

public final class CheckReaderConfiguration extends SerialPortConfiguration
{
    private Integer readerId = -1;
    private String ipAddress = "";
    private String printData = "";
    /**
     * Boolean wrappers are used here, so getImaging and getPrinting can return null when a request
     * held null.
     */
    private Boolean imaging = true;
    private Boolean printing = false;
    private String color = "COL24";

    @Override
    public String getResponseType()
    {
        return "checkReaderConfiguration";
    }

    /**
     * printString is stored in printData, and color comes last, after the serial settings.
     */
    public CheckReaderConfiguration
    (
        Integer readerId, 
        String ipAddress, 
        String printString, 
        Boolean imaging, 
        Boolean printing, 
        String port, 
        Integer baud, 
        Integer dataBits, 
        Integer parity, 
        Integer stopBits, 
        Integer flowControl,
        String color
    )
    {
        // Serial settings go to the superclass before the reader-specific fields are assigned.
        super(port, baud, dataBits, parity, stopBits, flowControl);
        this.readerId = readerId;
        this.ipAddress = ipAddress;
        this.printData = printString;
        this.imaging = imaging;
        this.printing = printing;   
        this.color = color;
    }
    
    public CheckReaderConfiguration(CheckReaderServiceRequest request)
    {
        super(request);
        this.readerId = request.getReaderId();
        this.ipAddress = request.getIpAddress();
        this.printData = request.getPrintData();
        this.imaging = request.getImaging();
        this.printing = request.getPrinting();
        this.color = request.getColor();
    }
    
    public CheckReaderServiceRequest asRequest()
    {
        // Unlike the explicit-value constructor, the request constructor takes color before the
        // serial settings, so keep each call in its own argument order when either list changes.
        return new CheckReaderServiceRequest
        (
            this.readerId, 
            this.ipAddress, 
            this.printData, 
            this.imaging, 
            this.printing, 
            this.color,
            this.getPort(), 
            this.getBaud(), 
            this.getDataBits(), 
            this.getParity(), 
            this.getStopBits(), 
            this.getFlowControl()
        );
    }

    public Integer getReaderId()
    {
        return readerId;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public String getPrintData()
    {
        return printData;
    }

    public Boolean getImaging()
    {
        return imaging;
    }

    public Boolean getPrinting()
    {
        return printing;
    }
    
    public String getColor()
    {
        return color;
    }

    public void setReaderId(Integer readerId)
    {
        this.readerId = readerId;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public void setPrintData(String printData)
    {
        this.printData = printData;
    }

    public void setImaging(Boolean imaging)
    {
        this.imaging = imaging;
    }

    public void setPrinting(Boolean printing)
    {
        this.printing = printing;
    }

    public void setColor(String color)
    {
        this.color = color;
    }
    
    public CheckReaderConfiguration()
    {
    }
}
