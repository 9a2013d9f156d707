/*
 * Binder callback for chat events, with four notifications and one query whose boolean answer
 * comes back in the reply. Proxy writes the interface token and arguments into a Parcel and
 * transacts synchronously; Stub.onTransact checks the token, reads the arguments in the same
 * order, calls the abstract method and writes the reply. asInterface returns the Stub directly for
 * a binder in this process and wraps any other binder in a Proxy. Nullable Parcelable arguments
 * carry a 1 or 0 marker before the object.
 */
package com.alvilin.backend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alvilin.weixin.data.WeixinChat;
import com.alvilin.weixin.data.WeixinChatDatas;

/**
 * Transaction codes: 1 onStateChanged, 2 onChatReceived, 3 onChatDatasReceived, 4 onRefresh, 5
 * handleFavoriteChange. Only handleFavoriteChange returns a value.
 */
public interface WeixinPushCallback extends IInterface {

	public static abstract class Stub extends Binder implements WeixinPushCallback {

		private static final class Proxy implements WeixinPushCallback {
			private IBinder mRemote;

			Proxy(IBinder iBinder) {
				this.mRemote = iBinder;
			}

			public final IBinder asBinder() {
				return this.mRemote;
			}

			public final void onChatDatasReceived(WeixinChatDatas weixinChatDatas) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.alvilin.backend.IWeixinPushCallback");
					// The 1 or 0 marker lets a null WeixinChatDatas cross the boundary; case 3
					// reads it before deciding to build an object.
					if (weixinChatDatas != null) {
						data.writeInt(1);
						weixinChatDatas.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Flag 0 waits for the receiver, and readException rethrows any exception it
					// reported.
					this.mRemote.transact(3, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onChatReceived(WeixinChat weixinChat) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.alvilin.backend.IWeixinPushCallback");
					// Same presence marker as the other nullable arguments; case 2 decodes it.
					if (weixinChat != null) {
						data.writeInt(1);
						weixinChat.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.mRemote.transact(2, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onRefresh() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.alvilin.backend.IWeixinPushCallback");
					// Only the interface token is sent; case 4 reads nothing else.
					this.mRemote.transact(4, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onStateChanged(boolean exit) throws RemoteException {
				int value = 1;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.alvilin.backend.IWeixinPushCallback");
					// true is sent as 1 and false as 0; case 1 turns any non-zero value back into
					// true.
					if (!exit) {
						value = 0;
					}
					data.writeInt(value);
					this.mRemote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final boolean handleFavoriteChange(String programId, boolean favorite) throws RemoteException {
				boolean result = true;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.alvilin.backend.IWeixinPushCallback");
					data.writeString(programId);
					data.writeInt(favorite ? 1 : 0);
					this.mRemote.transact(5, data, reply, 0);
					// readException must come before readInt, because the receiver writes the
					// no-exception header ahead of the result.
					reply.readException();
					// Any non-zero reply means true, matching the 1 or 0 that case 5 writes.
					if (reply.readInt() == 0) {
						result = false;
					}
					return result;
				} finally {
					// Recycled in finally, after the result has been read, so the parcels are
					// released on both the return and the exception paths.
					reply.recycle();
					data.recycle();
				}
			}
		}

		public Stub() {
			attachInterface(this, "com.alvilin.backend.IWeixinPushCallback");
		}

		public static WeixinPushCallback asInterface(IBinder iBinder) {
			if (iBinder == null) {
				return null;
			}
			// A local match is returned directly, so calls in the same process skip parceling.
			IInterface queryLocalInterface = iBinder.queryLocalInterface("com.alvilin.backend.IWeixinPushCallback");
			return (queryLocalInterface == null || !(queryLocalInterface instanceof WeixinPushCallback))
					? new Proxy(iBinder)
					: (WeixinPushCallback) queryLocalInterface;
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean handled = true;
			switch (code) {
				case 1:
					// Each case first checks the interface token, so a parcel built for another
					// interface is rejected before its arguments are read.
					data.enforceInterface("com.alvilin.backend.IWeixinPushCallback");
					onStateChanged(data.readInt() != 0);
					reply.writeNoException();
					break;
				case 2:
					data.enforceInterface("com.alvilin.backend.IWeixinPushCallback");
					onChatReceived(data.readInt() != 0 ? WeixinChat.CREATOR.createFromParcel(data) : null);
					reply.writeNoException();
					break;
				case 3:
					data.enforceInterface("com.alvilin.backend.IWeixinPushCallback");
					// Builds the object only when the marker is non-zero, otherwise passes null.
					onChatDatasReceived(data.readInt() != 0 ? WeixinChatDatas.CREATOR.createFromParcel(data) : null);
					reply.writeNoException();
					break;
				case 4:
					data.enforceInterface("com.alvilin.backend.IWeixinPushCallback");
					onRefresh();
					reply.writeNoException();
					break;
				case 5: {
					data.enforceInterface("com.alvilin.backend.IWeixinPushCallback");
					// The string must be read before the int because Proxy.handleFavoriteChange writes them
					// in that order.
					String programId = data.readString();
					boolean changeHandled = handleFavoriteChange(programId, data.readInt() != 0);
					reply.writeNoException();
					// The result follows writeNoException, the order the Proxy reads it back.
					reply.writeInt(changeHandled ? 1 : 0);
					break;
				}
				// The reply carries only the descriptor string.
				case INTERFACE_TRANSACTION:
					reply.writeString("com.alvilin.backend.IWeixinPushCallback");
					break;
				default:
					// Codes outside 1 to 5 and the descriptor query are left to Binder's default
					// handling.
					handled = super.onTransact(code, data, reply, flags);
					break;
			}
			return handled;
		}
	}

	void onChatDatasReceived(WeixinChatDatas weixinChatDatas) throws RemoteException;

	void onChatReceived(WeixinChat weixinChat) throws RemoteException;

	void onRefresh() throws RemoteException;

	void onStateChanged(boolean exit) throws RemoteException;

	boolean handleFavoriteChange(String programId, boolean favorite) throws RemoteException;
}
