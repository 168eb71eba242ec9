/*
 * Non-pollable response reporting paper height and width, orientation, and printable height and
 * width, with an optional peer inherited from ServiceResponse. Every value starts at zero for the
 * no-argument constructor. The other constructors overwrite all of them with the arguments as
 * given.
 */
package com.milerel.webutils.response;

public final class PrinterPropertiesResponse extends ServiceResponse
{
    private Double paperHeight = 0.0;
    private Double paperWidth = 0.0;
    private Integer orientation = 0;
    private Double printableHeight = 0.0;
    private Double printableWidth = 0.0;

    /**
     * Stores the peer as given, null included.
     */
    public PrinterPropertiesResponse(Double paperHeight, Double paperWidth, Integer orientation, Double printableHeight, Double printableWidth, Long peer)
    {
        this.paperHeight = paperHeight;
        this.paperWidth = paperWidth;
        this.orientation = orientation;
        this.printableHeight = printableHeight;
        this.printableWidth = printableWidth;
        this.peer = peer;
    }
    
    /**
     * Delegates to the six-argument constructor with -1 as the peer, so both paths share one list
     * of assignments.
     */
    public PrinterPropertiesResponse(Double paperHeight, Double paperWidth, Integer orientation, Double printableHeight, Double printableWidth)
    {
        this(paperHeight, paperWidth, orientation, printableHeight, printableWidth, -1L);
    }

    @Override
    public String getResponseType()
    {
        return "printerPropertiesResponse";
    }

    @Override
    public boolean isPollable()
    {
        return false;
    }

    public Double getPaperHeight()
    {
        return paperHeight;
    }

    public Double getPaperWidth()
    {
        return paperWidth;
    }

    public Integer getOrientation()
    {
        return orientation;
    }

    public Double getPrintableHeight()
    {
        return printableHeight;
    }

    public Double getPrintableWidth()
    {
        return printableWidth;
    }

    public void setPaperHeight(Double paperHeight)
    {
        this.paperHeight = paperHeight;
    }

    public void setPaperWidth(Double paperWidth)
    {
        this.paperWidth = paperWidth;
    }

    public void setOrientation(Integer orientation)
    {
        this.orientation = orientation;
    }

    public void setPrintableHeight(Double printableHeight)
    {
        this.printableHeight = printableHeight;
    }

    public void setPrintableWidth(Double printableWidth)
    {
        this.printableWidth = printableWidth;
    }
    
    public PrinterPropertiesResponse()
    {
    }
}
