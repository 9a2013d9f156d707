/*
 * Defines the status callback that the upgrade side calls across processes, with binder plumbing
 * for both ends. Stub is the receiving base class: onTransact unpacks the arguments and calls
 * onUpgradeStatus, while the private proxy packs them on the calling side. asInterface picks
 * between them, returning the local object when the binder lives in this process and a new proxy
 * otherwise.
 */
package com.alvilin.upgrade;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UpgradeCallback extends IInterface {
    public void onUpgradeStatus(int requestId, String version, String updateLog, boolean notify, String md5)
            throws RemoteException;

    public abstract static class Stub extends Binder implements UpgradeCallback {
        /**
         * Must match on both ends; enforceInterface rejects a transaction whose token differs.
         */
        private static final String DESCRIPTOR = "com.alvilin.upgrade.IUpgradeCallback";
        static final int TRANSACTION_onUpgradeStatus = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static UpgradeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof UpgradeCallback) {
                return (UpgradeCallback) iin;
            }
            return new UpgradeCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_onUpgradeStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order the proxy writes them: int, string, string,
                    // an int for the boolean (non-zero is true), string.
                    this.onUpgradeStatus(data.readInt(), data.readString(), data.readString(),
                            data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    return true;
                }
                // Answers the framework's descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class UpgradeCallbackProxy implements UpgradeCallback {
            private IBinder remote;

            UpgradeCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void onUpgradeStatus(int requestId, String version, String updateLog,
                    boolean notify, String md5) throws RemoteException {
                // The call is synchronous (flags 0), readException rethrows an exception reported
                // by the receiving side, and the finally block recycles both parcels even when
                // transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(requestId);
                    _data.writeString(version);
                    _data.writeString(updateLog);
                    _data.writeInt(notify ? 1 : 0);
                    _data.writeString(md5);
                    remote.transact(Stub.TRANSACTION_onUpgradeStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
