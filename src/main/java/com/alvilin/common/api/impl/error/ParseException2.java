package com.alvilin.common.api.impl.error;

/**
 * Thrown when input cannot be read as the expected JSON shape.
 */
public final class ParseException2 extends ApiException {
    public ParseException2(String detailMessage) {
        super(detailMessage);
    }
}
