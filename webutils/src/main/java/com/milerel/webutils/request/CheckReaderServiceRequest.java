/*
 * Serial request for a check reader, adding a reader id, an IP address, print text and imaging,
 * printing and color options.
 */
package com.milerel.webutils.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class CheckReaderServiceRequest extends SerialServiceRequest {

    /**
     * Passes the six serial settings to the parent, then overwrites every reader default, so a
     * null argument leaves that field null instead of at its default.
     */
    public CheckReaderServiceRequest(Integer readerId, String ipAddress, String printData, Boolean imaging, Boolean printing, String color, String port, Integer baud, Integer dataBits, Integer parity, Integer stopBits, Integer flowControl) {
        super(port, baud, dataBits, parity, stopBits, flowControl);
        this.readerId=readerId;
        this.ipAddress=ipAddress;
        this.printData=printData;
        this.imaging=imaging;
        this.printing=printing;
        this.color=color;
    }

    private Integer readerId = -1; 
    private String ipAddress = "";
    private String printData = "";
    private Boolean imaging = true;
    private Boolean printing = false;
    private String color = "COL24";
}
