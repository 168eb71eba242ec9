/*
 * Carries a scanner failure reason as an enum code instead of a message string. The constructor
 * stores only the code, and getMessage builds the text from it on each call, so callers read the
 * reason through the message or the stored code.
 */
package com.milerel.webutils.services.hardware.scanning;

/**
 * operating system/driver/etc. exceptions
 * 
 */
public final class ScanException extends Exception {

    /**
     * Holds the reason for the failure; the message is derived from this value rather than passed
     * to the superclass.
     */
    private final ScanExceptionCode code;

    public static enum ScanExceptionCode {

        TWAIN_SCAN_FAILED,
        MORENA_CLOSE_FAILED,
        TWAIN_DRIVER_FAILED,
        WIA_DRIVER_FAILED,
        WIA_SCAN_FAILED,
        SOURCE_NOT_FOUND,
        DEVICE_NOT_FOUND,
        IMAGE_IO_ERROR,
        FORMAT_NOT_SUPPORTED,
        FEEDER_EMPTY,
        SCAN_TIMEOUT,
        SCANNER_DISABLED,
        SCAN_OK,
        FAILED_TO_COMMMUNICATE_WITH_DEVICE
    }

    public ScanException(ScanExceptionCode code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        // Each code has its own text; the default branch returns generic text for any value
        // without a case.
        switch (code) {
            case TWAIN_SCAN_FAILED:
                return "Failed to scan using TWAIN driver";

            case WIA_SCAN_FAILED:
                return "Failed to scan using WIA driver";

            case TWAIN_DRIVER_FAILED:
                return "Failed to use TWAIN driver";

            case WIA_DRIVER_FAILED:
                return "Failed to use WIA driver";
            case MORENA_CLOSE_FAILED:
                return "Failed to close morena instance";
            case SOURCE_NOT_FOUND:
                return "Failed to find TWAIN source";
            case DEVICE_NOT_FOUND:
                return "Failed to find WIA device";
            case IMAGE_IO_ERROR:
                return "Failed to write/read image";
            case FORMAT_NOT_SUPPORTED:
                return "File format not supported";
            case FEEDER_EMPTY:
                return "Feeder was selected but is empty";
            case SCAN_TIMEOUT:
                return "Scanning has timed out";
            case SCANNER_DISABLED:
                return "Selected scanner is disabled";
            case SCAN_OK:
                return "Scanning was OK";
            case FAILED_TO_COMMMUNICATE_WITH_DEVICE:
                return "Failed to communicate with device";
            default:
                return "Unknown Error Type";
        }
    }
}
