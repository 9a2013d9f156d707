/*
 * Binder callback with a single call, onStateChanged, sent as transaction code 1 with the boolean
 * encoded as int 1 or 0. Stub is the receiving side, and asInterface hands callers either that
 * Stub or a Proxy that marshals the call.
 */
package com.alvilin.backend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SystemCallback extends IInterface {

	public static abstract class Stub extends Binder implements SystemCallback {

		private static final class Proxy implements SystemCallback {
			private IBinder mRemote;

			Proxy(IBinder iBinder) {
				this.mRemote = iBinder;
			}

			public final IBinder asBinder() {
				return this.mRemote;
			}

			public final void onStateChanged(boolean isConnected) throws RemoteException {
				int value = 1;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.alvilin.backend.ISystemCallback");
					if (!isConnected) {
						value = 0;
					}
					data.writeInt(value);
					// Flag 0 makes the call synchronous, so it waits for onTransact; readException
					// then rethrows any exception written by the remote side.
					this.mRemote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels are recycled in finally, so they return to the pool even when
					// transact throws.
					reply.recycle();
					data.recycle();
				}
			}
		}

		public Stub() {
			attachInterface(this, "com.alvilin.backend.ISystemCallback");
		}

		public static SystemCallback asInterface(IBinder iBinder) {
			if (iBinder == null) {
				return null;
			}
			// In the same process this returns the Stub itself, so calls skip parceling; otherwise
			// a Proxy wraps the remote binder.
			IInterface queryLocalInterface = iBinder.queryLocalInterface("com.alvilin.backend.ISystemCallback");
			return (queryLocalInterface == null || !(queryLocalInterface instanceof SystemCallback))
					? new Proxy(iBinder)
					: (SystemCallback) queryLocalInterface;
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean handled = true;
			switch (code) {
				case 1:
					// Rejects a parcel whose interface token differs from the descriptor the Proxy
					// writes.
					data.enforceInterface("com.alvilin.backend.ISystemCallback");
					onStateChanged(data.readInt() != 0);
					reply.writeNoException();
					break;
				// The reply carries only the descriptor string.
				case INTERFACE_TRANSACTION:
					reply.writeString("com.alvilin.backend.ISystemCallback");
					break;
				default:
					handled = super.onTransact(code, data, reply, flags);
					break;
			}
			return handled;
		}
	}

	void onStateChanged(boolean isConnected) throws RemoteException;
}
