package com.milerel.webutils.services.hardware.checkreader;

import com.milerel.webutils.request.CheckReaderServiceRequest;

/**
 * Contract for check readers. Each implementation is built from a configure request; read scans
 * one check and posts its CheckReaderResponse, with the request's peer, to MessageExchange.
 */
public interface CheckReader {

    /**
     * Reads a check. The result is not returned here; it is pushed to MessageExchange, either
     * before read returns or later from the device's own thread.
     */
    public void read(CheckReaderServiceRequest request) throws CheckReaderException;

    /**
     * Releases the device; CheckReaderService calls it before every configure.
     */
    public void dispose() throws CheckReaderException;

    /**
     * @return the format of the images the reader sends, e.g. "jpeg"
     */
    public String getImageFormat();
}
