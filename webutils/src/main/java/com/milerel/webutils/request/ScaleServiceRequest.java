/*
 * Serial request that adds a scale id, which stays -1 unless a constructor or setter supplies one.
 */
package com.milerel.webutils.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ScaleServiceRequest extends SerialServiceRequest {
    /**
     * Serial settings go to the parent constructor before scaleId is set.
     */
    public ScaleServiceRequest(Integer scaleId,String port, Integer baud,Integer dataBits, Integer parity, Integer stopBits, Integer flowControl) {
        super(port, baud, dataBits, parity, stopBits, flowControl);
        this.scaleId=scaleId;
    }
    
    private Integer scaleId=-1;
}
