/*
 * Checked API failure raised with a caller-supplied detail message.
 */
package com.alvilin.common.api.impl.error;

public final class ResponseException extends ApiException {

    public ResponseException(String detailMessage) {
        super(detailMessage);
    }
}
