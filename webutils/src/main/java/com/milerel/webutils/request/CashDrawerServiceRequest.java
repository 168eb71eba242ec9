/*
 * Serial request that also names a drawer id and a printer name.
 */
package com.milerel.webutils.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CashDrawerServiceRequest extends SerialServiceRequest {

    /**
     * Field initializers run after the super call, so the given drawerId and printerName replace
     * the -1 and empty-string defaults; the no-arg constructor keeps those defaults.
     */
    public CashDrawerServiceRequest(Integer drawerId, String printerName, String port, Integer baud, Integer dataBits, Integer parity, Integer stopBits, Integer flowControl) {
        super(port, baud, dataBits, parity, stopBits, flowControl);
        this.drawerId=drawerId;
        this.printerName=printerName;
    }

    private Integer drawerId = -1; 
    private String printerName = "";
}
