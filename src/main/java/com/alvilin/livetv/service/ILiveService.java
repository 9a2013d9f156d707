/*
 * Defines a Binder contract with one call, execteTask, which sends a Bundle and gets a Bundle
 * back. On the service side, Stub is the base class, and asInterface returns the local object when
 * the caller shares its process or wraps the binder in Proxy otherwise. Proxy writes the interface
 * token, a presence flag and the bundle into a parcel and transacts. Stub.onTransact checks the
 * token, rebuilds the bundle, calls execteTask and writes back the same flag-then-bundle layout.
 * Both sides must keep this field order.
 */
package com.alvilin.livetv.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ILiveService extends IInterface {

	abstract class Stub extends Binder implements ILiveService {
		private static final String DESCRIPTOR = "com.alvilin.livetv.service.ILiveService";
		/**
		 * Transaction code shared by Proxy.execteTask and onTransact; the two must agree.
		 */
		static final int TRANSACTION_execteTask = 1;

		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object to
			// same-process callers without a parcel round trip.
			attachInterface(this, DESCRIPTOR);
		}

		public static ILiveService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && (iin instanceof ILiveService)) {
				return (ILiveService) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_execteTask:
				// Rejects a parcel whose interface token is not DESCRIPTOR by throwing
				// SecurityException.
				data.enforceInterface(DESCRIPTOR);
				Bundle src = null;
				// A flag of 0 means the caller sent null; 1 means a bundle follows.
				if (data.readInt() != 0) {
					src = Bundle.CREATOR.createFromParcel(data);
				}
				Bundle result = execteTask(src);
				// The exception header must come first because the proxy calls readException
				// before reading the flag.
				reply.writeNoException();
				if (result != null) {
					reply.writeInt(1);
					result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else {
					reply.writeInt(0);
				}
				return true;
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ILiveService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public Bundle execteTask(Bundle command) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Bundle _result = null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (command != null) {
						_data.writeInt(1);
						command.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_execteTask, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt()) {
						_result = Bundle.CREATOR.createFromParcel(_reply);
					}
				} finally {
					// Both parcels are recycled in finally, so they are returned even when
					// transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	public Bundle execteTask(Bundle command) throws RemoteException;
}
