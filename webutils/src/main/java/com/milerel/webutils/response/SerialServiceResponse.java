/*
 * Carries the text read from a serial port as a pollable ServiceResponse of type serialResponse.
 * The message stays null until setMessage is called.
 */
package com.milerel.webutils.response;

/**
 * The text read from a serial port.
 */
public final class SerialServiceResponse extends ServiceResponse
{
    private String message;

    @Override
    public String getResponseType()
    {
        return "serialResponse";
    }

    @Override
    public boolean isPollable()
    {
        return true;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
}
