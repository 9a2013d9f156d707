/*
 * Checked API failure for input that could not be parsed.
 */
package com.alvilin.common.api.impl.error;

public final class ParseException extends ApiException {
    public ParseException(String detailMessage) {
        super(detailMessage);
    }
}
