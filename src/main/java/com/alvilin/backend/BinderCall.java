package com.alvilin.backend;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Marshalling shared by the hand-written binder interfaces of the backend and the plugin service:
 * a call's arguments travel as one Parcel value array (callbacks as their binders) and its result
 * as one Parcel value. Each interface keeps its own descriptor and transaction codes.
 */
public final class BinderCall {

    private static final ClassLoader LOADER = BinderCall.class.getClassLoader();

    private BinderCall() {
    }

    /** Proxy side: a blocking two-way call; rethrows what the remote onTransact reported. */
    public static Object call(IBinder remote, String descriptor, int code, Object... args)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = args[i] instanceof IInterface ? ((IInterface) args[i]).asBinder() : args[i];
            }
            data.writeArray(values);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply.readValue(LOADER);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** Stub side: the arguments of an incoming call. */
    public static Object[] args(Parcel data, String descriptor) {
        data.enforceInterface(descriptor);
        return data.readArray(LOADER);
    }

    /** Stub side: the result of a call that returned normally. */
    public static void reply(Parcel reply, Object result) {
        reply.writeNoException();
        reply.writeValue(result instanceof IInterface ? ((IInterface) result).asBinder() : result);
    }

    public static int toInt(Object value) {
        return value == null ? 0 : (Integer) value;
    }

    public static boolean toBoolean(Object value) {
        return value != null && (Boolean) value;
    }
}
