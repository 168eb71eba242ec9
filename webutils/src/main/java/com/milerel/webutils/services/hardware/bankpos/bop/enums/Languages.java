/*
 * Request languages, each sent to the terminal as its integer code.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.enums;

public enum Languages {
    ENGLISH(0),
    ARABIC(1);

    private final int code;

    Languages(int code) {
        this.code = code;
    }

    public int getCode() { return this.code; }
}
