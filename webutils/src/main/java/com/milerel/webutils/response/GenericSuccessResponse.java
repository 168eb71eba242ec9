/*
 * Pollable success response holding one text that defaults to "ok"; Jackson reads and writes it
 * through the annotated field and setter.
 */
package com.milerel.webutils.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class GenericSuccessResponse extends ServiceResponse
{
    @JsonProperty
    private String success = "ok";

    @Override
    public String getResponseType()
    {
        return "successResponse";
    }

    @Override
    public boolean isPollable()
    {
        return true;
    }

    public String getSuccess()
    {
        return success;
    }

    @JsonProperty
    public void setSuccess(String success)
    {
        this.success = success;
    }
}
