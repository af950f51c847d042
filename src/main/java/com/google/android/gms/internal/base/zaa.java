/*
 * Helper for binder proxies that stamps request parcels with the interface name and sends them
 * through the held IBinder as synchronous transactions, recycling the request parcels.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zaa implements IInterface {
    protected final IBinder a;
    private final String a_4;

    protected zaa(IBinder remote, String interfaceName) {
        a = remote;
        a_4 = interfaceName;
    }

    /**
     * Callers write their arguments after this token and pass the parcel to one of the send
     * methods, which recycle it.
     */
    protected final Parcel a() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(a_4);
        return parcel;
    }

    protected final Parcel a(Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Code 2 is fixed here; the returned reply belongs to the caller, who must recycle it.
            a.transact(2, request, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }

    protected final void a(int code, Parcel parcel) throws RemoteException {
        Parcel out = Parcel.obtain();
        try {
            a.transact(code, parcel, out, 0);
            out.readException();
        } finally {
            parcel.recycle();
            out.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return a;
    }
}
