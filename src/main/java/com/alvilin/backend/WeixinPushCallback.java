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
 * shouldPush. Only shouldPush returns a value.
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
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.alvilin.backend.IWeixinPushCallback");
					// A 1/0 presence flag lets null be sent. With 0, no object data follows.
					if (weixinChatDatas != null) {
						obtain.writeInt(1);
						weixinChatDatas.writeToParcel(obtain, 0);
					} else {
						obtain.writeInt(0);
					}
					this.mRemote.transact(3, obtain, obtain2, 0);
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			public final void onChatReceived(WeixinChat weixinChat) throws RemoteException {
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.alvilin.backend.IWeixinPushCallback");
					if (weixinChat != null) {
						obtain.writeInt(1);
						weixinChat.writeToParcel(obtain, 0);
					} else {
						obtain.writeInt(0);
					}
					this.mRemote.transact(2, obtain, obtain2, 0);
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			/**
			 * Only the interface token is sent. The empty reply is still checked for a remote
			 * exception.
			 */
			public final void onRefresh() throws RemoteException {
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.alvilin.backend.IWeixinPushCallback");
					this.mRemote.transact(4, obtain, obtain2, 0);
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			public final void onStateChanged(boolean z) throws RemoteException {
				int i = 1;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.alvilin.backend.IWeixinPushCallback");
					if (!z) {
						i = 0;
					}
					obtain.writeInt(i);
					this.mRemote.transact(1, obtain, obtain2, 0);
					obtain2.readException();
				} finally {
					obtain2.recycle();
					obtain.recycle();
				}
			}

			/**
			 * Blocking call that returns a result. The reply holds the exception header first and
			 * the int result after it.
			 */
			public final boolean shouldPush(String str, boolean z) throws RemoteException {
				boolean z2 = true;
				Parcel obtain = Parcel.obtain();
				Parcel obtain2 = Parcel.obtain();
				try {
					obtain.writeInterfaceToken("com.alvilin.backend.IWeixinPushCallback");
					obtain.writeString(str);
					obtain.writeInt(z ? 1 : 0);
					this.mRemote.transact(5, obtain, obtain2, 0);
					obtain2.readException();
					// Any nonzero reply counts as true, mirroring how case 5 writes 1 or 0.
					if (obtain2.readInt() == 0) {
						z2 = false;
					}
					return z2;
				} finally {
					obtain2.recycle();
					obtain.recycle();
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
			IInterface queryLocalInterface = iBinder.queryLocalInterface("com.alvilin.backend.IWeixinPushCallback");
			return (queryLocalInterface == null || !(queryLocalInterface instanceof WeixinPushCallback))
					? new Proxy(iBinder)
					: (WeixinPushCallback) queryLocalInterface;
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
			boolean z = true;
			switch (i) {
				case 1:
					parcel.enforceInterface("com.alvilin.backend.IWeixinPushCallback");
					onStateChanged(parcel.readInt() != 0);
					parcel2.writeNoException();
					break;
				case 2:
					parcel.enforceInterface("com.alvilin.backend.IWeixinPushCallback");
					// Reads the presence flag first. A 0 passes null to onChatReceived without
					// touching WeixinChat.CREATOR.
					onChatReceived(parcel.readInt() != 0 ? WeixinChat.CREATOR.createFromParcel(parcel) : null);
					parcel2.writeNoException();
					break;
				case 3:
					parcel.enforceInterface("com.alvilin.backend.IWeixinPushCallback");
					onChatDatasReceived(parcel.readInt() != 0 ? WeixinChatDatas.CREATOR.createFromParcel(parcel) : null);
					parcel2.writeNoException();
					break;
				case 4:
					parcel.enforceInterface("com.alvilin.backend.IWeixinPushCallback");
					onRefresh();
					parcel2.writeNoException();
					break;
				case 5: {
					parcel.enforceInterface("com.alvilin.backend.IWeixinPushCallback");
					// The string must be read before the int because Proxy.shouldPush writes them
					// in that order.
					String readString = parcel.readString();
					boolean shouldPush = shouldPush(readString, parcel.readInt() != 0);
					// The exception header must come before the result. Proxy calls readException
					// before readInt, so reversing these would misread the reply.
					parcel2.writeNoException();
					parcel2.writeInt(shouldPush ? 1 : 0);
					break;
				}
				// IBinder.INTERFACE_TRANSACTION. The reply carries only the descriptor string.
				case 1598968902:
					parcel2.writeString("com.alvilin.backend.IWeixinPushCallback");
					break;
				default:
					z = super.onTransact(i, parcel, parcel2, i2);
					break;
			}
			return z;
		}
	}

	void onChatDatasReceived(WeixinChatDatas weixinChatDatas) throws RemoteException;

	void onChatReceived(WeixinChat weixinChat) throws RemoteException;

	void onRefresh() throws RemoteException;

	void onStateChanged(boolean z) throws RemoteException;

	boolean shouldPush(String str, boolean z) throws RemoteException;
}
