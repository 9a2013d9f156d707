package com.alvilin.backend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with a single call. Proxy and Stub must agree on the descriptor string and on
 * transaction code 1 for onStateChanged.
 */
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

			public final void onStateChanged(boolean z) throws RemoteException {
				int i = 1;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.alvilin.backend.ISystemCallback");
					// The boolean travels as an int, 1 or 0. The receiving side treats any nonzero
					// value as true.
					if (!z) {
						i = 0;
					}
					obtain.writeInt(i);
					// Flags 0 make this a blocking two-way call. readException rethrows any
					// exception that the remote onTransact reported.
					this.mRemote.transact(1, obtain, obtain2, 0);
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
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
			IInterface queryLocalInterface = iBinder.queryLocalInterface("com.alvilin.backend.ISystemCallback");
			// In the same process this returns the local object and skips marshalling. Otherwise
			// the binder is wrapped in a Proxy.
			return (queryLocalInterface == null || !(queryLocalInterface instanceof SystemCallback))
					? new Proxy(iBinder)
					: (SystemCallback) queryLocalInterface;
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
			boolean z = true;
			switch (i) {
				case 1:
					parcel.enforceInterface("com.alvilin.backend.ISystemCallback");
					onStateChanged(parcel.readInt() != 0);
					parcel2.writeNoException();
					break;
				// IBinder.INTERFACE_TRANSACTION. The reply carries only the descriptor string.
				case 1598968902:
					parcel2.writeString("com.alvilin.backend.ISystemCallback");
					break;
				default:
					z = super.onTransact(i, parcel, parcel2, i2);
					break;
			}
			return z;
		}
	}

	void onStateChanged(boolean z) throws RemoteException;
}
