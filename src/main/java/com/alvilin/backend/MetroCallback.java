package com.alvilin.backend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.alvilin.launcher.model.Page;
import com.alvilin.launcher.model.Pages;
import java.util.List;

/**
 * Binder interface written by hand; transaction codes follow the order of the methods below.
 * Home (metro) or section pages from the backend.
 */
public interface MetroCallback extends IInterface {

    public static abstract class Stub extends Binder implements MetroCallback {

        private static final String DESCRIPTOR = "com.alvilin.backend.IMetroCallback";

        private static final class Proxy implements MetroCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public final IBinder asBinder() {
                return this.mRemote;
            }

            public final void onLoadFailed() throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 1);
            }

            public final void onBackgroundChanged(String background) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 2, background);
            }

            public final void onAllPagesRefreshed(Pages pages) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 3, pages);
            }

            public final void onLayoutChanged(Pages pages) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 4, pages);
            }

            public final void onPageReplaced(int index, Page page) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 5, index, page);
            }

            public final void onPageInserted(int index, Page page) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 6, index, page);
            }

            public final void onPageRemoved(int index, Page page) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 7, index, page);
            }

            public final void onImageUrls(List<String> urls) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 8, urls);
            }

            public final void onPageListChanged(List<Page> pages) throws RemoteException {
                BinderCall.call(mRemote, DESCRIPTOR, 9, pages);
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static MetroCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is used as it is; otherwise calls go through a Proxy.
            return local instanceof MetroCallback ? (MetroCallback) local : new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > 9) {
                return super.onTransact(code, data, reply, flags);
            }
            Object[] a = BinderCall.args(data, DESCRIPTOR);
            Object result = null;
            switch (code) {
                case 1:
                    onLoadFailed();
                    break;
                case 2:
                    onBackgroundChanged((String) a[0]);
                    break;
                case 3:
                    onAllPagesRefreshed((Pages) a[0]);
                    break;
                case 4:
                    onLayoutChanged((Pages) a[0]);
                    break;
                case 5:
                    onPageReplaced(BinderCall.toInt(a[0]), (Page) a[1]);
                    break;
                case 6:
                    onPageInserted(BinderCall.toInt(a[0]), (Page) a[1]);
                    break;
                case 7:
                    onPageRemoved(BinderCall.toInt(a[0]), (Page) a[1]);
                    break;
                case 8:
                    onImageUrls((List<String>) a[0]);
                    break;
                case 9:
                    onPageListChanged((List<Page>) a[0]);
                    break;
            }
            BinderCall.reply(reply, result);
            return true;
        }
    }

    void onLoadFailed() throws RemoteException;

    void onBackgroundChanged(String background) throws RemoteException;

    void onAllPagesRefreshed(Pages pages) throws RemoteException;

    void onLayoutChanged(Pages pages) throws RemoteException;

    void onPageReplaced(int index, Page page) throws RemoteException;

    void onPageInserted(int index, Page page) throws RemoteException;

    void onPageRemoved(int index, Page page) throws RemoteException;

    void onImageUrls(List<String> urls) throws RemoteException;

    void onPageListChanged(List<Page> pages) throws RemoteException;
}
