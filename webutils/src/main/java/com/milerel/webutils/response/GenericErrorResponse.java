/*
 * Pollable error response holding one failure text; the JsonProperty annotations let Jackson read
 * and write the private field and its setter.
 */
package com.milerel.webutils.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class GenericErrorResponse extends ServiceResponse
{
    @JsonProperty
    private String failure = "not ok";

    /**
     * Replaces the "not ok" default with the exception message, which is null for a Throwable
     * created without one.
     */
    public GenericErrorResponse(Throwable ex)
    {
        this.failure = ex.getMessage();
    }

    @Override
    public String getResponseType()
    {
        return "errorResponse";
    }

    @Override
    public boolean isPollable()
    {
        return true;
    }

    public String getFailure()
    {
        return failure;
    }

    @JsonProperty
    public void setFailure(String failure)
    {
        this.failure = failure;
    }
    
    public GenericErrorResponse()
    {
    }
}
