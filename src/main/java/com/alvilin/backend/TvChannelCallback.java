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
 * Transaction codes: 1 onChannelChanged, 2 onIndexChanged, 3 onCategoriesChanged, 4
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
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.alvilin.backend.ITvChannelCallback");
					// A null list is written as length -1. On the receiving side
					// createTypedArrayList turns that back into null, so null and empty lists stay
					// distinct.
					obtain.writeTypedList(list);
					this.mRemote.transact(3, obtain, obtain2, 0);
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			public final void onChannelChanged(Channel channel) throws RemoteException {
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.alvilin.backend.ITvChannelCallback");
					// A 1/0 presence flag comes before the channel so that null can be sent. The
					// receiver reads this flag before calling Channel.CREATOR.
					if (channel != null) {
						obtain.writeInt(1);
						channel.writeToParcel(obtain, 0);
					} else {
						obtain.writeInt(0);
					}
					this.mRemote.transact(1, obtain, obtain2, 0);
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			public final void onChannelsChanged(List<Channel> list, boolean z) throws RemoteException {
				int i = 0;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.alvilin.backend.ITvChannelCallback");
					// The list goes first and the flag second. Case 4 in onTransact reads them in
					// this same order.
					obtain.writeTypedList(list);
					if (z) {
						i = 1;
					}
					obtain.writeInt(i);
					this.mRemote.transact(4, obtain, obtain2, 0);
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			public final void onIndexChanged(int i) throws RemoteException {
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.alvilin.backend.ITvChannelCallback");
					obtain.writeInt(i);
					this.mRemote.transact(2, obtain, obtain2, 0);
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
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
			IInterface queryLocalInterface = iBinder.queryLocalInterface("com.alvilin.backend.ITvChannelCallback");
			return (queryLocalInterface == null || !(queryLocalInterface instanceof TvChannelCallback))
					? new Proxy(iBinder)
					: (TvChannelCallback) queryLocalInterface;
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
			boolean z = true;
			switch (i) {
				case 1:
					parcel.enforceInterface("com.alvilin.backend.ITvChannelCallback");
					// The flag must be read before CREATOR is used. A 0 means the sender passed
					// null and no channel data follows.
					onChannelChanged(parcel.readInt() != 0 ? Channel.CREATOR.createFromParcel(parcel) : null);
					parcel2.writeNoException();
					break;
				case 2:
					parcel.enforceInterface("com.alvilin.backend.ITvChannelCallback");
					onIndexChanged(parcel.readInt());
					parcel2.writeNoException();
					break;
				case 3:
					parcel.enforceInterface("com.alvilin.backend.ITvChannelCallback");
					onCategoriesChanged(parcel.createTypedArrayList(ChannelCategory.CREATOR));
					parcel2.writeNoException();
					break;
				case 4:
					parcel.enforceInterface("com.alvilin.backend.ITvChannelCallback");
					// Java evaluates arguments left to right, so the list is read before the
					// trailing int, matching the write order.
					onChannelsChanged(parcel.createTypedArrayList(Channel.CREATOR), parcel.readInt() != 0);
					parcel2.writeNoException();
					break;
				case 1598968902:
					parcel2.writeString("com.alvilin.backend.ITvChannelCallback");
					break;
				default:
					z = super.onTransact(i, parcel, parcel2, i2);
					break;
			}
			return z;
		}
	}

	void onCategoriesChanged(List<ChannelCategory> list) throws RemoteException;

	void onChannelChanged(Channel channel) throws RemoteException;

	void onChannelsChanged(List<Channel> list, boolean z) throws RemoteException;

	void onIndexChanged(int i) throws RemoteException;
}
