package com.alvilin.backend;

import android.os.IBinder;
import android.os.IInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remote callbacks keyed by their binder, so that two proxies of one remote object count once. A
 * callback whose process dies is dropped.
 */
public final class CallbackList {

    private final Map<IBinder, IInterface> callbacks = new LinkedHashMap<IBinder, IInterface>();

    private final Map<IBinder, IBinder.DeathRecipient> recipients =
            new LinkedHashMap<IBinder, IBinder.DeathRecipient>();

    /** Returns false when the callback is null, already registered or its process is dead. */
    public synchronized boolean register(final IInterface callback) {
        if (callback == null || callbacks.containsKey(callback.asBinder())) {
            return false;
        }
        final IBinder binder = callback.asBinder();
        final IBinder.DeathRecipient recipient = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                unregister(callback);
            }
        };
        try {
            binder.linkToDeath(recipient, 0);
        } catch (Exception e) {
            return false;
        }
        callbacks.put(binder, callback);
        recipients.put(binder, recipient);
        return true;
    }

    public synchronized boolean unregister(IInterface callback) {
        if (callback == null || callbacks.remove(callback.asBinder()) == null) {
            return false;
        }
        callback.asBinder().unlinkToDeath(recipients.remove(callback.asBinder()), 0);
        return true;
    }

    public synchronized boolean contains(IInterface callback) {
        return callback != null && callbacks.containsKey(callback.asBinder());
    }

    public synchronized int size() {
        return callbacks.size();
    }

    public synchronized boolean isEmpty() {
        return callbacks.isEmpty();
    }

    /** A copy, so that a callback may unregister while the list is walked. */
    public synchronized ArrayList<IInterface> getCallbacks() {
        return new ArrayList<IInterface>(callbacks.values());
    }
}
