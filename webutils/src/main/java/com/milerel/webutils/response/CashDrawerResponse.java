/*
 * A pollable response with no data of its own, identified only by its type string.
 */
package com.milerel.webutils.response;

public final class CashDrawerResponse extends ServiceResponse
{
    @Override
    public String getResponseType()
    {
        return "cashDrawerResponse";
    }

    @Override
    public boolean isPollable()
    {
        return true;
    }
}
