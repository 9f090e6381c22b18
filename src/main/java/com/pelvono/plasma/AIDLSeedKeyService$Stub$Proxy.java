/*
 * Client-side binder proxy for the seed key service. Each call writes the interface token and its
 * arguments into a pooled Parcel, sends it with the matching code from AIDLSeedKeyService$Stub,
 * rethrows any exception the service reported, and then reads the result. The write order must
 * match the read order in the stub's onTransact, or the service reads mismatched fields. Both
 * parcels are recycled in finally, so they return to the pool even when transact throws.
 */
package com.pelvono.plasma;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class AIDLSeedKeyService$Stub$Proxy implements AIDLSeedKeyService {
    private IBinder mRemote;

    AIDLSeedKeyService$Stub$Proxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }

    public String getInterfaceDescriptor() {
        return "com.pelvono.plasma.AIDLSeedKeyService";
    }

    @Override
    public byte[] getKey(int id, byte[] seed)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The stub's enforceInterface checks this token and rejects the call if it names
            // another interface.
            data.writeInterfaceToken("com.pelvono.plasma.AIDLSeedKeyService");
            data.writeInt(id);
            data.writeByteArray(seed);
            this.mRemote.transact(AIDLSeedKeyService$Stub.TRANSACTION_getKey, data, reply, 0);
            // This must run before the result is read: it consumes the header written by
            // writeNoException and rethrows a failure reported by the service.
            reply.readException();
            // This is null when the service sent a null array, as AbstractSeedKeyService does for
            // an id that was never loaded.
            byte[] key = reply.createByteArray();
            return key;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void loadLevel(int id, String libname, int level,
            byte[] extraBytes) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.pelvono.plasma.AIDLSeedKeyService");
            data.writeInt(id);
            data.writeString(libname);
            data.writeInt(level);
            data.writeByteArray(extraBytes);
            this.mRemote.transact(AIDLSeedKeyService$Stub.TRANSACTION_loadLevel, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean needLevelLoad(long id) throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.pelvono.plasma.AIDLSeedKeyService");
            // The id is sent as a long to match the stub's readLong; the other two calls send an
            // int id.
            data.writeLong(id);
            this.mRemote.transact(AIDLSeedKeyService$Stub.TRANSACTION_needLevelLoad, data, reply, 0);
            reply.readException();
            // Booleans cross as ints. The stub writes 1 or 0, and any nonzero value counts as true
            // here.
            int value = reply.readInt();
            if (0 != value) {
                result = true;
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
