/*
 * IOException carrying an HTTP status code, which also forms its message.
 */
package com.alvilin.a.http;

import java.io.IOException;

public final class HttpException2 extends IOException {
    private int code;

    public HttpException2(int code) {
        super("" + code);
        this.code = code;
    }
    public final int getCode() {
        return code;
    }
}
