/*
 * Reports scale failures with a ScaleExceptionCode as the only detail, and getMessage derives the
 * text from that code.
 */
package com.milerel.webutils.services.hardware.scale;

public final class ScaleException extends Exception {

    private final ScaleExceptionCode code;

    public enum ScaleExceptionCode {
        COULD_NOT_START_READING,
        COULD_NOT_STOP_READING,
        COULD_NOT_CONFIGURE,
        COULD_NOT_OPEN_PORT,
        COULD_NOT_CLOSE_PORT,
        COULD_NOT_COMMUNICATE_WITH_DEVICE
    }

    public ScaleException(ScaleExceptionCode code) {
        // No message is passed to Exception; getMessage supplies the text from code instead.
        super();
        this.code = code;
    }

    @Override
    public String getMessage() {
        switch (code) {
            case COULD_NOT_START_READING:
                return "Failed to begin reading scale";
            case COULD_NOT_STOP_READING:
                return "Failed to stop reading scale";
            case COULD_NOT_CONFIGURE:
                return "Failed to configure scale";
            case COULD_NOT_OPEN_PORT:
                return "Failed to open scale port";
            case COULD_NOT_CLOSE_PORT:
                return "Failed to close scale port";
            case COULD_NOT_COMMUNICATE_WITH_DEVICE:
                return "Failed to communicate with device";
            // The current constants never reach this branch. A constant added without its own case
            // falls back to this text.
            default:
                return "Unknown Error";
            
        }
    }
}
