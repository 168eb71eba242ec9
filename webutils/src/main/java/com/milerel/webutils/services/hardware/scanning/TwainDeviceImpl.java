/*
 * Wraps a TWAIN source as a ScannerDevice and hands property queries, scans and resolution
 * matching to static TwainScanning methods. The device name is the source's toString(), which is
 * also the key readFromSettings uses to find stored configuration.
 */
package com.milerel.webutils.services.hardware.scanning;

import SK.gnome.twain.TwainSource;

import com.milerel.webutils.request.ScannerServiceRequest;
import com.milerel.webutils.response.ScannerPropertiesResponse;

/**
 * a TWAIN scanner implementation
 *
 */
public final class TwainDeviceImpl extends ScannerDevice<TwainSource> {

    private TwainSource scanner;
    /**
     * Stays null until setSupportedResolutions is called.
     */
    private double[] supportedResolutions;

    public TwainDeviceImpl(TwainSource source) {
        scanner = source;
        // The source must be assigned first, because readFromSettings looks up stored settings by
        // getName(), which reads the source.
        readFromSettings();
    }

    @Override
    public ScannerPropertiesResponse getProps(ScannerServiceRequest request)
            throws ScanException {
        return TwainScanning.getScannerProperties(request, this);
    }

    @Override
    public String getName() {
        return scanner.toString();
    }

    @Override
    public void doScan(ScannerServiceRequest request) throws ScanException {
        TwainScanning.scanTwain(request, this);
    }

    @Override
    public int getValidResolution(double requestedResolution) throws ScanException {
        return TwainScanning.getValidResolution(this, requestedResolution);
    }

    @Override
    public TwainSource getScanner() {
        return scanner;
    }

    public double[] getSupportedResolutions() {
        return supportedResolutions;
    }

    public void setScanner(TwainSource scanner) {
        this.scanner = scanner;
    }

    public void setSupportedResolutions(double[] supportedResolutions) {
        this.supportedResolutions = supportedResolutions;
    }
}
