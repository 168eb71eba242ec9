/*
 * Adapts a WIA scanner to the ScannerDevice contract by handing property lookups, scans and
 * resolution choice to the static WIAScanning helpers, each given this object so they can read its
 * settings and scanner. The supportedResolutions field is the state shared with those helpers:
 * WIAScanning.getValidResolution fills it, and getSupportedResolutions reads it back.
 */
package com.milerel.webutils.services.hardware.scanning;

import com.milerel.webutils.request.ScannerServiceRequest;
import com.milerel.webutils.response.ScannerPropertiesResponse;

import eu.gnome.morena.wia.WIAScanner;

import java.util.List;
import java.util.logging.Logger;

final public class WiaDeviceImpl extends ScannerDevice<WIAScanner> {

    private final static Logger LOG = Logger.getLogger(WiaDeviceImpl.class.getName());
    private final WIAScanner scanner;
    private List<Integer> supportedResolutions;

    public WiaDeviceImpl(WIAScanner device) {
        super();
        // The scanner is stored before readFromSettings runs, so getScanner returns it during that
        // call.
        this.scanner = device;
        readFromSettings();
    }

    @Override
    public ScannerPropertiesResponse getProps(ScannerServiceRequest request) throws ScanException {
        return WIAScanning.getScannerProperties(this);
    }

    @Override
    public String getName() {
        // The device name is the scanner's toString result.
        return getScanner().toString();
    }

    @Override
    public void doScan(ScannerServiceRequest request) throws ScanException {
        WIAScanning.scanWia(request, this);
    }

    @Override
    public int getValidResolution(double requestedResolution) {
        // Each call refreshes supportedResolutions with the 600 DPI-capped list before picking a
        // value from it.
        return WIAScanning.getValidResolution(this, requestedResolution);
    }

    @Override
    public WIAScanner getScanner() {
        return scanner;
    }

    /**
     * Holds the list stored by the most recent getValidResolution call.
     */
    public List<Integer> getSupportedResolutions() {
        return supportedResolutions;
    }

    public void setSupportedResolutions(List<Integer> supportedResolutions) {
        this.supportedResolutions = supportedResolutions;
    }

}
