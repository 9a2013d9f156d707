/*
 * Checked base exception for API failures, holding one detail message.
 */
package com.alvilin.common.api.impl.error;

public class ApiException extends Exception {

    public ApiException(String detailMessage) {
        super(detailMessage);
    }
}
