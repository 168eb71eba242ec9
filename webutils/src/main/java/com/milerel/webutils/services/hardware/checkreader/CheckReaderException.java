/*
 * A checked exception for check reader failures that holds one of four failure codes and builds
 * its message from that code rather than storing text.
 */
package com.milerel.webutils.services.hardware.checkreader;

public final class CheckReaderException extends Exception {

    private final CheckReaderExceptionCode code;

    public enum CheckReaderExceptionCode {
        FAILED_TO_COMMUNICATE_WITH_DEVICE,
        FAILED_TO_READ,
        FAILED_TO_CONFIGURE,
        IMAGE_IO_ERROR
    }

    public CheckReaderException(CheckReaderExceptionCode code) {
        super();
        this.code = code;
    }

    /**
     * The text comes from the code on every call, so a new constant needs its own case here; none
     * of the four current constants reaches the default branch.
     */
    @Override
    public String getMessage() {
        switch (code) {
            case FAILED_TO_COMMUNICATE_WITH_DEVICE:
                return "Failed to communicate with device";
            case FAILED_TO_READ:
                return "Failed to read check";
            case FAILED_TO_CONFIGURE:
                return "Failed to configure check reader";
            case IMAGE_IO_ERROR:
                return "Failed to write/read image";
            default:
                return "Unknown Error";
        }
    }
}
