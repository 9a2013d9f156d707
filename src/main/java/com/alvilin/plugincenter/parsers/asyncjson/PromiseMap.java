/*
 * Maps string keys to promises, creating one on first use by either a writer or a reader.
 * Whichever side arrives first sets up the promise the other side shares. Subclasses may return
 * null from getOrCreate, and the public methods here treat null as an absent key.
 */
package com.alvilin.plugincenter.parsers.asyncjson;

import java.util.HashMap;
import java.util.Map;

public class PromiseMap {
    protected Map<String, Promise<Object>> promises = new HashMap(8);

    protected Promise<Object> getOrCreate(String key) {
        // Locking on the map makes check-then-insert atomic, so two threads asking for the same
        // new key get the same promise.
        synchronized (this.promises) {
            Promise<Object> promise = this.promises.get(key);
            if (promise == null) {
                promise = new Promise();
                this.promises.put(key, promise);
            }
            return promise;
        }
    }

    public final boolean contains(String key) {
        return this.promises.containsKey(key);
    }

    public final Promise<Object> resolve(String key, Object value) {
        Promise promise = getOrCreate(key);
        if (promise != null) {
            promise.complete(value);
        }
        return promise;
    }

    public final boolean isResolved(String key) {
        Promise promise = getOrCreate(key);
        // A missing promise counts as resolved, so nothing waits on it.
        return (promise == null) || (promise.latch.getCount() == 0L);
    }

    public final Object awaitValue(String key)
            throws InterruptedException {
        Promise promise = getOrCreate(key);
        return promise != null ? promise.awaitValue() : null;
    }

    public final Object awaitValueTimeout(String key) throws InterruptedException {
        Promise promise = getOrCreate(key);
        return promise != null ? promise.awaitValueTimeout() : null;
    }
}
