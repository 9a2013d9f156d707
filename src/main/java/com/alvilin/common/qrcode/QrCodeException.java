package com.alvilin.common.qrcode;

public final class QrCodeException extends Exception {
    public QrCodeException(Throwable cause) {
        super(cause);
    }
}
