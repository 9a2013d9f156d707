/*
 * Binder callback that delivers live TV channel and category updates across processes. Proxy turns
 * each call into a Parcel with the interface token followed by the arguments and sends it
 * synchronously; Stub.onTransact reads them back in the same order and calls the abstract method
 * on the receiving object. asInterface returns the local Stub when the binder is in this process
 * and a Proxy otherwise.
 */
package com.alvilin.backend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.entity.livetv.ChannelCategory;

import java.util.List;

/**
 * Transaction codes: 1 onChannelChanged, 2 onOnlineChannelsChanged, 3 onCategoriesChanged, 4
 * onChannelsChanged. Proxy and onTransact must keep these codes and each call's field order
 * identical.
 */
public interface TvChannelCallback extends IInterface {

	public static abstract class Stub extends Binder implements TvChannelCallback {

		private static final class Proxy implements TvChannelCallback {
			private IBinder mRemote;

			Proxy(IBinder iBinder) {
				this.mRemote = iBinder;
			}

			public final IBinder asBinder() {
				return this.mRemote;
			}

			public final void onCategoriesChanged(List<ChannelCategory> list) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.alvilin.backend.ITvChannelCallback");
					// Writes the list as typed Parcelable entries; the receiver rebuilds it with
					// createTypedArrayList and ChannelCategory.CREATOR.
					data.writeTypedList(list);
					this.mRemote.transact(3, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onChannelChanged(Channel channel) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.alvilin.backend.ITvChannelCallback");
					// A leading 1 or 0 marks whether a Channel follows, so a null channel arrives
					// as null instead of a half-read object.
					if (channel != null) {
						data.writeInt(1);
						channel.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.mRemote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onChannelsChanged(List<Channel> channels, boolean done) throws RemoteException {
				int value = 0;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.alvilin.backend.ITvChannelCallback");
					// The list goes first and the done flag after it, the order case 4 reads them.
					data.writeTypedList(channels);
					if (done) {
						value = 1;
					}
					data.writeInt(value);
					this.mRemote.transact(4, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public final void onOnlineChannelsChanged(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.alvilin.backend.ITvChannelCallback");
					data.writeInt(code);
					// Code 2 carries only this int.
					this.mRemote.transact(2, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		public Stub() {
			attachInterface(this, "com.alvilin.backend.ITvChannelCallback");
		}

		public static TvChannelCallback asInterface(IBinder iBinder) {
			if (iBinder == null) {
				return null;
			}
			// A local Stub is returned as is, so calls go straight to its methods without
			// parceling.
			IInterface queryLocalInterface = iBinder.queryLocalInterface("com.alvilin.backend.ITvChannelCallback");
			return (queryLocalInterface == null || !(queryLocalInterface instanceof TvChannelCallback))
					? new Proxy(iBinder)
					: (TvChannelCallback) queryLocalInterface;
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean handled = true;
			switch (code) {
				case 1:
					data.enforceInterface("com.alvilin.backend.ITvChannelCallback");
					// Reads the presence marker first and only builds a Channel when it is
					// non-zero.
					onChannelChanged(data.readInt() != 0 ? Channel.CREATOR.createFromParcel(data) : null);
					reply.writeNoException();
					break;
				case 2:
					data.enforceInterface("com.alvilin.backend.ITvChannelCallback");
					onOnlineChannelsChanged(data.readInt());
					reply.writeNoException();
					break;
				case 3:
					data.enforceInterface("com.alvilin.backend.ITvChannelCallback");
					// Rebuilds the list in a fresh ArrayList from the typed entries the Proxy
					// wrote.
					onCategoriesChanged(data.createTypedArrayList(ChannelCategory.CREATOR));
					reply.writeNoException();
					break;
				case 4:
					data.enforceInterface("com.alvilin.backend.ITvChannelCallback");
					// The list must be read before the flag, since the flag's int follows the list
					// in the parcel.
					onChannelsChanged(data.createTypedArrayList(Channel.CREATOR), data.readInt() != 0);
					reply.writeNoException();
					break;
				// Answers the descriptor query with the same descriptor string that Stub passes to
				// attachInterface.
				case INTERFACE_TRANSACTION:
					reply.writeString("com.alvilin.backend.ITvChannelCallback");
					break;
				default:
					// Unknown codes go to Binder's default handling, which decides what the return
					// value is.
					handled = super.onTransact(code, data, reply, flags);
					break;
			}
			return handled;
		}
	}

	void onCategoriesChanged(List<ChannelCategory> list) throws RemoteException;

	void onChannelChanged(Channel channel) throws RemoteException;

	void onChannelsChanged(List<Channel> channels, boolean done) throws RemoteException;

	void onOnlineChannelsChanged(int code) throws RemoteException;
}
