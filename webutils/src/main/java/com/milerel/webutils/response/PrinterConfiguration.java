/*
 * Non-pollable response that carries nothing but its type string.
 */
package com.milerel.webutils.response;

public final class PrinterConfiguration extends ServiceResponse
{
    @Override
    public String getResponseType()
    {
        return "printerConfiguration";
    }

    @Override
    public boolean isPollable()
    {
        return false;
    }
}
