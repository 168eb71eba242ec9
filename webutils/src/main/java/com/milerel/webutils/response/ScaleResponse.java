/*
 * Pollable response with a weight and its unit string, defaulting to 0.0 and "g", plus the peer
 * field inherited from ServiceResponse.
 */
package com.milerel.webutils.response;

public final class ScaleResponse extends ServiceResponse
{
    private Double weight = 0.0;
    private String unit = "g";

    public ScaleResponse(Double weight, String unit, Long peer)
    {
        this.weight = weight;
        this.unit = unit;
        this.peer = peer;
    }
    
    /**
     * Records -1 as the peer when none is given.
     */
    public ScaleResponse(Double weight, String unit)
    {
        this.weight = weight;
        this.unit = unit;
        this.peer = -1L;
    }

    @Override
    public String getResponseType()
    {
        return "scaleResponse";
    }

    @Override
    public boolean isPollable()
    {
        return true;
    }

    public Double getWeight()
    {
        return weight;
    }

    public String getUnit()
    {
        return unit;
    }

    public void setWeight(Double weight)
    {
        this.weight = weight;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }
    
    public ScaleResponse()
    {
    }
}
