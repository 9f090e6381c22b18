package com.pelvono.plasma;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IPlasmaService$Stub$Proxy implements IPlasmaService {
    private IBinder mRemote;

    IPlasmaService$Stub$Proxy(IBinder remote) {
        this.mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.mRemote;
    }

    public String getInterfaceDescriptor() {
        return "com.pelvono.plasma.IPlasmaService";
    }

    @Override
    public boolean getPendantPressedState() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The Stub calls enforceInterface and rejects the call if this token differs from its
            // descriptor.
            data.writeInterfaceToken("com.pelvono.plasma.IPlasmaService");
            // Code 3 must match TRANSACTION_getPendantPressedState in IPlasmaService$Stub. A
            // mismatch calls a different method on the remote side.
            this.mRemote.transact(3, data, reply, 0);
            // Throws any exception reported by the remote side, before any reply data is read.
            reply.readException();
            // Booleans travel as ints; any non-zero value is read as true.
            int value = reply.readInt();
            if (0 != value)
                result = true;
            return result;
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public int getPlasmaSerialNumber() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.pelvono.plasma.IPlasmaService");
            // Code 1 must match TRANSACTION_getPlasmaSerialNumber; the reply is a single int.
            this.mRemote.transact(1, data, reply, 0);
            reply.readException();
            int serialNumber = reply.readInt();
            return serialNumber;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean pendantAudioIsRecording() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.pelvono.plasma.IPlasmaService");
            this.mRemote.transact(6, data, reply, 0);
            reply.readException();
            int value = reply.readInt();
            if (0 != value)
                result = true;
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean pendantIsOpen() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.pelvono.plasma.IPlasmaService");
            this.mRemote.transact(2, data, reply, 0);
            reply.readException();
            int value = reply.readInt();
            if (0 != value)
                result = true;
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean startPendantAudioRecord(String fileName, int mode)
            throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.pelvono.plasma.IPlasmaService");
            // The Stub reads the string and then the int in this same order. Swapping them breaks
            // the call.
            data.writeString(fileName);
            data.writeInt(mode);
            // Code 4 must match TRANSACTION_startPendantAudioRecord in IPlasmaService$Stub.
            this.mRemote.transact(4, data, reply, 0);
            reply.readException();
            int value = reply.readInt();
            if (0 != value)
                result = true;
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean stopPendantAudioRecord() throws RemoteException {
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.pelvono.plasma.IPlasmaService");
            this.mRemote.transact(5, data, reply, 0);
            reply.readException();
            int value = reply.readInt();
            if (0 != value)
                result = true;
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
