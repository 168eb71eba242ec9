/*
 * Checked exception whose message is fixed by its code rather than passed in, so callers tell a
 * configuration failure from a pop failure by code.
 */
package com.milerel.webutils.services.hardware.cashdrawer;

public final class CashDrawerException extends Exception {
    private final CashDrawerExceptionCode code;

    public enum CashDrawerExceptionCode {
        POP_FAILED,
        CONFIGURE_FAILED
    }

    public CashDrawerException(final CashDrawerExceptionCode code) {
        this.code = code;
    }

    @Override
    public String getMessage() {
        // Each code maps to fixed text; default is reached only by a constant without its own
        // case.
        switch (code) {
            case POP_FAILED:
                return "Failed to pop drawer";
            case CONFIGURE_FAILED:
                return "Failed to configure drawer";
            default:
                return "Unknown Error";
        }
    }
}
