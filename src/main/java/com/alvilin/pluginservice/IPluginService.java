package com.alvilin.pluginservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.alvilin.backend.BinderCall;

/**
 * Binder interface of PluginService, written by hand; transaction codes follow the order of the methods below.
 */
public interface IPluginService extends IInterface {

    public static abstract class Stub extends Binder implements IPluginService {

        private static final String DESCRIPTOR = "com.alvilin.pluginservice.IPluginService";

        private static final class Proxy implements IPluginService {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return this.mRemote;
            }

            public final void refresh() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 1);
            }

            public final void registerCallback(String pkgName, IPluginUpdateCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 2, pkgName, callback);
            }

            public final void unregisterCallback(String pkgName, IPluginUpdateCallback callback) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 3, pkgName, callback);
            }

            public final void pauseUpdate() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 4);
            }

            public final void resumeUpdate() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 5);
            }

            public final void uninstall(String pluginName) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 6, pluginName);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPluginService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is used as it is; otherwise calls go through a Proxy.
            return local instanceof IPluginService ? (IPluginService) local : new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > 6) {
                return super.onTransact(code, data, reply, flags);
            }
            Object[] a = BinderCall.args(data, DESCRIPTOR);
            Object result = null;
            switch (code) {
                case 1:
                    refresh();
                    break;
                case 2:
                    registerCallback((String) a[0], IPluginUpdateCallback.Stub.asInterface((IBinder) a[1]));
                    break;
                case 3:
                    unregisterCallback((String) a[0], IPluginUpdateCallback.Stub.asInterface((IBinder) a[1]));
                    break;
                case 4:
                    pauseUpdate();
                    break;
                case 5:
                    resumeUpdate();
                    break;
                case 6:
                    uninstall((String) a[0]);
                    break;
            }
            BinderCall.reply(reply, result);
            return true;
        }
    }

    void refresh() throws RemoteException;

    void registerCallback(String pkgName, IPluginUpdateCallback callback) throws RemoteException;

    void unregisterCallback(String pkgName, IPluginUpdateCallback callback) throws RemoteException;

    void pauseUpdate() throws RemoteException;

    void resumeUpdate() throws RemoteException;

    void uninstall(String pluginName) throws RemoteException;
}
