/*
 * Non-pollable response listing printer names.
 */
package com.milerel.webutils.response;

import java.util.ArrayList;
import java.util.Collection;

public final class PrinterListResponse extends ServiceResponse
{
    private ArrayList<String> printers;

    @Override
    public String getResponseType()
    {
        return "printerListResponse";
    }

    /**
     * Creates the list on first use, so adding works after the no-argument constructor.
     */
    public void addPrinter(String printer)
    {
        if (printers == null)
        {
            printers = new ArrayList<>();
        }
        printers.add(printer);
    }

    /**
     * Copies the given collection into a new list, so later changes to the source do not show
     * here; a null collection throws NullPointerException.
     */
    public PrinterListResponse(Collection<String> printers)
    {
        this.printers = new ArrayList<>(printers);
    }

    @Override
    public boolean isPollable()
    {
        return false;
    }

    /**
     * Returns the stored list itself, which is null if nothing was added or set.
     */
    public ArrayList<String> getPrinters()
    {
        return printers;
    }

    public void setPrinters(ArrayList<String> printers)
    {
        this.printers = printers;
    }
    
    public PrinterListResponse()
    {
    }
}
