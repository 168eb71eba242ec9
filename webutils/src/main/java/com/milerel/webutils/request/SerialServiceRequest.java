/*
 * Base for serial-port requests: port, baud, data bits, parity, stop bits, flow control and a text
 * payload, defaulting to COM1, 9600 baud, 8 data bits, parity 0, 1 stop bit and flow 0.
 */
package com.milerel.webutils.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SerialServiceRequest extends ServiceRequest {

    /**
     * Restates the field defaults, so only the port differs from a request made with no arguments.
     */
    public SerialServiceRequest(String port) {
        this.port=port;
        this.baud=9600;
        this.dataBits=8;
        this.parity=0;
        this.stopBits=1;
        this.flowControl=0;
    }
    
    /**
     * Stores each value as given, so a null argument replaces the matching default.
     */
    public SerialServiceRequest(String port, Integer baud,Integer dataBits, Integer parity, Integer stopBits, Integer flowControl) {
        this.port=port;
        this.baud=baud;
        this.dataBits=dataBits;
        this.parity=parity;
        this.stopBits=stopBits;
        this.flowControl=flowControl;
    }

    private String port = "COM1";
    private Integer baud = 9600;
    private Integer dataBits = 8;
    private Integer parity =0;
    private Integer stopBits = 1;
    private Integer flowControl =0;
    private String payload = "";
}
