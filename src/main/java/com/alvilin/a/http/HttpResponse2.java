/*
 * Outcome passed to a ResultCallback. It holds the result code (0 failure, 1 success, 2 I/O error,
 * 3 no network, 4 not modified), data from the parser or the raw body, the request's tag and the
 * elapsed time.
 */
package com.alvilin.a.http;

public final class HttpResponse2 {
    private int code;
    private Object data;
    private long time;
    private String tag;
    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final Object getData() {
        return data;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final String getTag() {
        return tag;
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final void setTime(long time) {
        this.time = time;
    }
}
