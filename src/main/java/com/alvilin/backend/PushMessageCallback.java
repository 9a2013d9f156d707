package com.alvilin.backend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface written by hand; transaction codes follow the order of the methods below.
 * Push messages and connection state of PushMessageManager.
 */
public interface PushMessageCallback extends IInterface {

    public static abstract class Stub extends Binder implements PushMessageCallback {

        private static final String DESCRIPTOR = "com.alvilin.backend.IPushMessageCallback";

        private static final class Proxy implements PushMessageCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return this.mRemote;
            }

            public final void onMessage(String data) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 1, data);
            }

            public final void onPushMessage(int type, String message) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 2, type, message);
            }

            public final void onConnected() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 3);
            }

            public final void onDisconnected() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 4);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PushMessageCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is used as it is; otherwise calls go through a Proxy.
            return local instanceof PushMessageCallback ? (PushMessageCallback) local : new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > 4) {
                return super.onTransact(code, data, reply, flags);
            }
            Object[] a = BinderCall.args(data, DESCRIPTOR);
            Object result = null;
            switch (code) {
                case 1:
                    onMessage((String) a[0]);
                    break;
                case 2:
                    onPushMessage(BinderCall.toInt(a[0]), (String) a[1]);
                    break;
                case 3:
                    onConnected();
                    break;
                case 4:
                    onDisconnected();
                    break;
            }
            BinderCall.reply(reply, result);
            return true;
        }
    }

    void onMessage(String data) throws RemoteException;

    void onPushMessage(int type, String message) throws RemoteException;

    void onConnected() throws RemoteException;

    void onDisconnected() throws RemoteException;
}
