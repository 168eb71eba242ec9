package com.milerel.webutils.common;

import com.fasterxml.jackson.databind.util.StdConverter;

/**
 * Turns the scanner's color, scanDuplex and autoScan values into the codes the scanning classes
 * compare against: 0 leaves the device default, 10 is off (grayscale), 20 is on (color). Numbers
 * pass as they are; true, "true" and "color" give 20; false, "false", "gray" and "grayscale"
 * give 10.
 */
public final class ScannerValuesConverter extends StdConverter<Object, Integer> {

    public static final int DEFAULT = 0;
    public static final int OFF = 10;
    public static final int ON = 20;

    @Override
    public Integer convert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = String.valueOf(value).trim().toLowerCase();
        switch (text) {
            case "true":
            case "color":
            case "colour":
                return ON;
            case "false":
            case "gray":
            case "grey":
            case "grayscale":
            case "greyscale":
                return OFF;
            default:
                try {
                    return Integer.valueOf(text);
                } catch (NumberFormatException ex) {
                    return DEFAULT;
                }
        }
    }
}
