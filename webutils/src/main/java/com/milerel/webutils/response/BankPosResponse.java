/*
 * Carries the outcome of a bank terminal operation as a transaction id, a result string and an
 * accepted flag, and is marked pollable. Both strings start empty and the flag starts false.
 */
package com.milerel.webutils.response;

public class BankPosResponse extends ServiceResponse
{
    private String transID = "";
    private String result = "";
    private boolean accepted;

    @Override
    public String getResponseType()
    {
        return "BankPosResponse";
    }

    @Override
    public boolean isPollable()
    {
        return true;
    }

    /**
     * Sets only the result, so transID stays "" and accepted stays false until set.
     */
    public BankPosResponse(String result)
    {
        this.result = result;
    }

    public String getTransID()
    {
        return transID;
    }

    public String getResult()
    {
        return result;
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    public void setTransID(String transID)
    {
        this.transID = transID;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public void setAccepted(boolean accepted)
    {
        this.accepted = accepted;
    }

    public BankPosResponse()
    {
    }

}
