package com.alvilin.common.api.impl.error;

public final class EmptyResponseException extends ApiException {

    // Hide for instantiation outside package.
    protected EmptyResponseException() {
        // Always built with a null detail message, so getMessage() returns null.
        super(null);
    }
}
