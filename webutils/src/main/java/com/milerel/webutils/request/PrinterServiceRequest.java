/*
 * Printer request carrying HTML, CSS, margins, a PDF string and a logo.
 */
package com.milerel.webutils.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PrinterServiceRequest extends ServiceRequest {

    /**
     * Sets the five print fields only, so pdf keeps its empty default and logo stays null.
     */
    public PrinterServiceRequest(String printerName, String html, String css, Double marginx, Double marginy) {
        this.printerName=printerName;
        this.html=html;
        this.css=css;
        this.marginx=marginx;
        this.marginy=marginy;
    }

    private String printerName = "";
    private String html = "<html></html>";
    private String css = "";
    private Double marginx = 0.0;
    private Double marginy = 0.0;
    private String pdf = "";
    private String logo;
}
