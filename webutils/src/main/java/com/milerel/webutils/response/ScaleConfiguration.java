/*
 * Scale settings made of a scale id plus inherited serial port settings. They are built from a
 * scale request and rebuilt into one by asRequest with the same values.
 */
package com.milerel.webutils.response;

import com.milerel.webutils.request.ScaleServiceRequest;

public final class ScaleConfiguration extends SerialPortConfiguration
{
    /**
     * Keeps -1 only with the no-argument constructor; the request constructor overwrites it, null
     * included.
     */
    private Integer scaleId = -1;

    public ScaleConfiguration(ScaleServiceRequest request)
    {
        super(request);
        this.scaleId = request.getScaleId();
    }

    public ScaleServiceRequest asRequest()
    {
        // Argument order is the scale id first, then the six serial settings, matching the request
        // constructor.
        return new ScaleServiceRequest
        (
            this.scaleId,
            this.getPort(), 
            this.getBaud(), 
            this.getDataBits(), 
            this.getParity(), 
            this.getStopBits(), 
            this.getFlowControl()
        );
    }
    
    @Override
    public String getResponseType()
    {
        return "scaleConfiguration";
    }

    public Integer getScaleId()
    {
        return scaleId;
    }

    public void setScaleId(Integer scaleId)
    {
        this.scaleId = scaleId;
    }
    
    public ScaleConfiguration()
    {
    }
    
}
