package com.alvilin.backend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface written by hand; transaction codes follow the order of the methods below.
 * Told the current API and EPG domains whenever the server list changes.
 */
public interface ServerCallback extends IInterface {

    public static abstract class Stub extends Binder implements ServerCallback {

        private static final String DESCRIPTOR = "com.alvilin.backend.IServerCallback";

        private static final class Proxy implements ServerCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return this.mRemote;
            }

            public final void onServerEvent(String apiDomain, String epgDomain) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 1, apiDomain, epgDomain);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ServerCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is used as it is; otherwise calls go through a Proxy.
            return local instanceof ServerCallback ? (ServerCallback) local : new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > 1) {
                return super.onTransact(code, data, reply, flags);
            }
            Object[] a = BinderCall.args(data, DESCRIPTOR);
            Object result = null;
            switch (code) {
                case 1:
                    onServerEvent((String) a[0], (String) a[1]);
                    break;
            }
            BinderCall.reply(reply, result);
            return true;
        }
    }

    void onServerEvent(String apiDomain, String epgDomain) throws RemoteException;
}
