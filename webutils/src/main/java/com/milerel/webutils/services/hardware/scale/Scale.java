package com.milerel.webutils.services.hardware.scale;

import com.milerel.webutils.request.ScaleServiceRequest;

/**
 * Each implementation posts its weights to MessageExchange for the request's peer, replacing the
 * earlier one.
 */
public interface Scale {

    /**
     * Starts reading the scale device. Weights arrive asynchronously and are
     * stored in MessageExchange for later retrieval.
     */
    void beginRead(ScaleServiceRequest request) throws ScaleException;

    /**
     * Stops reading weights from the scale device.
     */
    void stopRead() throws ScaleException;

    /**
     * Closes the underlying serial port.
     */
    void closePort() throws ScaleException;

}
