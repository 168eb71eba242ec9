package com.milerel.webutils.services.hardware.checkreader;

import com.milerel.webutils.request.CheckReaderServiceRequest;

/**
 * Base of the readers that keep their read settings between reads: the configure request gives
 * the first values, and each read request changes those it names.
 */
abstract class SettingsCheckReader implements CheckReader {

    protected boolean imaging;
    protected boolean printing;
    protected String printText;
    protected String color;

    protected SettingsCheckReader(CheckReaderServiceRequest request) {
        // Null flags from a saved configuration count as false.
        this.imaging = Boolean.TRUE.equals(request.getImaging());
        this.printing = Boolean.TRUE.equals(request.getPrinting());
        this.printText = request.getPrintData();
        this.color = request.getColor();
    }

    /**
     * A null value in the request keeps the value from the constructor or an earlier read.
     */
    protected void updateSettings(CheckReaderServiceRequest request) {
        this.imaging = request.getImaging() != null ? request.getImaging() : this.imaging;
        this.printing = request.getPrinting() != null ? request.getPrinting() : this.printing;
        this.printText = request.getPrintData() != null ? request.getPrintData() : this.printText;
        this.color = request.getColor() != null ? request.getColor() : this.color;
    }
}
