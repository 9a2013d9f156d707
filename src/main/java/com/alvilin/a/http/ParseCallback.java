/*
 * Turns a response body into an object; returning null marks the parse as failed.
 */
package com.alvilin.a.http;

public interface ParseCallback {
    Object parse(String data);
}
