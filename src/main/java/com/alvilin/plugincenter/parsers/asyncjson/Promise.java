/*
 * Holds one value once, using a single-count latch to mark completion. The first complete stores
 * the value and releases waiters. The latch's countdown makes the stored value visible to threads
 * returning from await.
 */
package com.alvilin.plugincenter.parsers.asyncjson;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Promise<T> {
    CountDownLatch latch = new CountDownLatch(1);
    private T value;

    // Completes only once; returns null if the value was already set
    public final Promise<T> complete(T value) {
        Promise<T> result = this;
        synchronized (this) {
            if (this.latch.getCount() > 0L) {
                this.value = value;
                this.latch.countDown();
            } else {
                result = null;
            }
        }
        return result;
    }

    public final T awaitValue()
            throws InterruptedException {
        this.latch.await();
        return this.value;
    }

    public final T awaitValueTimeout() throws InterruptedException {
        Log.i("AsyncJson", "promise time out  >>>>> 15000" + "  default val : " + null);
        // Waits at most 15000 milliseconds. A timeout returns null, which looks the same as a
        // completed null value.
        if (this.latch.await(15000, TimeUnit.MILLISECONDS)) {
            return this.value;
        }
        return null;
    }
}
