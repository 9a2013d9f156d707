package com.alvilin.backend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface written by hand; transaction codes follow the order of the methods below.
 * Progress of LogcatManager: messages, the screen state (1-6), the elapsed time text and a flagged result.
 */
public interface CatchLogcatCallback extends IInterface {

    public static abstract class Stub extends Binder implements CatchLogcatCallback {

        private static final String DESCRIPTOR = "com.alvilin.backend.ICatchLogcatCallback";

        private static final class Proxy implements CatchLogcatCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return this.mRemote;
            }

            public final void onMessage(String message) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 1, message);
            }

            public final void onLevel(int level) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 2, level);
            }

            public final void onRecordingTime(String elapsedTime) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 3, elapsedTime);
            }

            public final void onMessageFlagged(String message, boolean success) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 4, message, success);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CatchLogcatCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is used as it is; otherwise calls go through a Proxy.
            return local instanceof CatchLogcatCallback ? (CatchLogcatCallback) local : new Proxy(iBinder);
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
                    onLevel(BinderCall.toInt(a[0]));
                    break;
                case 3:
                    onRecordingTime((String) a[0]);
                    break;
                case 4:
                    onMessageFlagged((String) a[0], BinderCall.toBoolean(a[1]));
                    break;
            }
            BinderCall.reply(reply, result);
            return true;
        }
    }

    void onMessage(String message) throws RemoteException;

    void onLevel(int level) throws RemoteException;

    void onRecordingTime(String elapsedTime) throws RemoteException;

    void onMessageFlagged(String message, boolean success) throws RemoteException;
}
