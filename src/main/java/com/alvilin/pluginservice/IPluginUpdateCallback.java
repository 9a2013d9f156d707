package com.alvilin.pluginservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.alvilin.backend.BinderCall;

/**
 * Told when a plugin of the registered package was updated.
 */
public interface IPluginUpdateCallback extends IInterface {

    public static abstract class Stub extends Binder implements IPluginUpdateCallback {

        private static final String DESCRIPTOR = "com.alvilin.pluginservice.IPluginUpdateCallback";

        private static final class Proxy implements IPluginUpdateCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return this.mRemote;
            }

            public final void onUpdate() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 1);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPluginUpdateCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is used as it is; otherwise calls go through a Proxy.
            return local instanceof IPluginUpdateCallback ? (IPluginUpdateCallback) local : new Proxy(iBinder);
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
                    onUpdate();
                    break;
            }
            BinderCall.reply(reply, result);
            return true;
        }
    }

    void onUpdate() throws RemoteException;
}
