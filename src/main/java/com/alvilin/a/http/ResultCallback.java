/*
 * Called on the worker thread with each finished request, its task name and its response.
 */
package com.alvilin.a.http;

public interface ResultCallback {
    void onResult(HttpRequest2 request, int taskName, HttpResponse2 response);
}
