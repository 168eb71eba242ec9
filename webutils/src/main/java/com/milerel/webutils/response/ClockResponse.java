package com.milerel.webutils.response;

/**
 * The clock's transactions as JSON text: a list of records with employeeNumber, date, time and
 * attendanceAction.
 */
public final class ClockResponse extends ServiceResponse
{
    private String data;

    public ClockResponse(String data)
    {
        this.data = data;
    }

    @Override
    public String getResponseType()
    {
        return "clockResponse";
    }

    @Override
    public boolean isPollable()
    {
        return true;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }
}
