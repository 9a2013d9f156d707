/*
 * Defines the binder contract for driving the upgrade service from another process: callback
 * registration, start, pause, resume, cancel, status queries and stopping the service. Stub is the
 * service-side base class whose onTransact maps each transaction code to a method, and the private
 * proxy is the client side that writes the same code and arguments into a parcel and reads the
 * reply. A client gets its object from Stub.asInterface on the binder received when binding. The
 * descriptor and the code table must stay identical on both ends for calls to reach the right
 * method.
 */
package com.alvilin.upgrade;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface UpgradeServiceInterface extends IInterface {
    public int registerCallback(UpgradeCallback callback) throws RemoteException;

    public void unregisterCallback(UpgradeCallback callback) throws RemoteException;

    public void checkUpgrade() throws RemoteException;

    public void startUpgrade() throws RemoteException;

    public void pauseUpgrade() throws RemoteException;

    public void resumeUpgrade() throws RemoteException;

    public void cancelUpgrade() throws RemoteException;

    public boolean isUpgrading() throws RemoteException;

    public boolean hasNewVersion() throws RemoteException;

    /**
     * Raw Map: the stub writes it with writeMap and the proxy reads it back as a HashMap, so its
     * values must be types a Parcel can write.
     */
    public Map getUpgradeInfo() throws RemoteException;

    public void stopService() throws RemoteException;

    public abstract static class Stub extends Binder implements UpgradeServiceInterface {
        private static final String DESCRIPTOR = "com.alvilin.upgrade.IUpgradeService";

        /**
         * Codes are FIRST_CALL_TRANSACTION plus the method's index, 0 to 10; stub and proxy both
         * use these constants, so renumbering one side alone would send calls to the wrong method.
         */
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_checkUpgrade = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_startUpgrade = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_pauseUpgrade = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_resumeUpgrade = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_cancelUpgrade = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_isUpgrading = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_hasNewVersion = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getUpgradeInfo = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_stopService = (IBinder.FIRST_CALL_TRANSACTION + 10);

        /**
         * Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers in
         * the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same-process callers get this Stub back directly and skip parceling; a remote binder is
         * wrapped in a new proxy, and a null binder yields null.
         */
        public static UpgradeServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof UpgradeServiceInterface) {
                return (UpgradeServiceInterface) iin;
            }
            return new UpgradeServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Each case checks the interface token written by the proxy, calls the method, then
            // writes writeNoException before any result, the order in which the proxy reads them
            // back.
            switch (code) {
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder and becomes an UpgradeCallback again; for a
                    // caller in another process each call makes a new UpgradeCallbackProxy, so
                    // unregisterCallback receives a different instance from the one registered,
                    // wrapping the received binder, and a null callback from the proxy arrives as
                    // null.
                    int result = this.registerCallback(UpgradeCallback.Stub.asInterface(data
                            .readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(UpgradeCallback.Stub.asInterface(data
                            .readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkUpgrade: {
                    data.enforceInterface(DESCRIPTOR);
                    this.checkUpgrade();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startUpgrade: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startUpgrade();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pauseUpgrade: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pauseUpgrade();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resumeUpgrade: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resumeUpgrade();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelUpgrade: {
                    data.enforceInterface(DESCRIPTOR);
                    this.cancelUpgrade();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isUpgrading: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isUpgrading();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false, and the proxy reads any
                    // non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasNewVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.hasNewVersion();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getUpgradeInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    Map result = this.getUpgradeInfo();
                    reply.writeNoException();
                    // A value that a Parcel cannot write makes writeMap fail here, on the service
                    // side.
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_stopService: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopService();
                    reply.writeNoException();
                    return true;
                }
                // Descriptor query from the framework; codes not handled above fall through to
                // Binder.onTransact.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class UpgradeServiceProxy implements UpgradeServiceInterface {
            /**
             * Binder of the remote service; every call is a synchronous transaction on it.
             */
            private IBinder remote;

            UpgradeServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final int registerCallback(UpgradeCallback cb) throws RemoteException {
                // Each proxy method follows this pattern: obtain request and reply parcels, write
                // the interface token and arguments, transact with flags 0 so the call blocks
                // until the service replies, let readException rethrow any error the service
                // wrote, read the result, and recycle both parcels in finally even when transact
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    remote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                    // The int the service returned from registerCallback, passed through
                    // unchanged.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final void unregisterCallback(UpgradeCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    remote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void checkUpgrade() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_checkUpgrade, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void startUpgrade() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_startUpgrade, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void pauseUpgrade() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_pauseUpgrade, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void resumeUpgrade() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_resumeUpgrade, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void cancelUpgrade() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_cancelUpgrade, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isUpgrading() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isUpgrading, _data, _reply, 0);
                    _reply.readException();
                    // A non-zero int from the stub means true.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final boolean hasNewVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_hasNewVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final Map getUpgradeInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getUpgradeInfo, _data, _reply, 0);
                    _reply.readException();
                    // readHashMap uses this proxy class's loader to rebuild the values.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final void stopService() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // In UpgradeService the stub calls stopSelf before writing the reply, so this
                    // returns after the stop has been requested.
                    remote.transact(Stub.TRANSACTION_stopService, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
