package com.milerel.webutils.common;

import com.fasterxml.jackson.databind.util.StdConverter;

/**
 * Turns the peer a client sends, a number or numeric text, into a Long. Anything else is null.
 */
public final class ObjectsToPeerConverter extends StdConverter<Object, Long> {

    @Override
    public Long convert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
