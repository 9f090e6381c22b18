/*
 * Client-side proxy for IPlasmaService that turns each call into one binder transaction. It writes
 * the interface token and any arguments into a pooled Parcel, calls transact with the matching
 * code from IPlasmaService$Stub, rethrows any exception the service reported, and reads the result
 * from the reply. Boolean results travel as ints, and only a nonzero int maps to true. Parcels are
 * recycled in finally, so a failing transact still returns them to the pool.
 */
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
            // The service's enforceInterface checks this token, and a different token makes the
            // call fail there with SecurityException.
            data.writeInterfaceToken("com.pelvono.plasma.IPlasmaService");
            // Flag 0 makes this a two-way call, so the reply is filled before transact returns.
            this.mRemote.transact(IPlasmaService$Stub.TRANSACTION_getPendantPressedState, data, reply, 0);
            // This must come before readInt: it consumes the header the stub writes first and
            // rethrows a failure reported by the service.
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
    public int getPlasmaSerialNumber() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.pelvono.plasma.IPlasmaService");
            // The reply is a single int.
            this.mRemote.transact(IPlasmaService$Stub.TRANSACTION_getPlasmaSerialNumber, data, reply, 0);
            reply.readException();
            // The int is returned as the stub wrote it, with no boolean conversion.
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
            // Same pattern as the other boolean queries: no arguments out and one int back.
            this.mRemote.transact(IPlasmaService$Stub.TRANSACTION_pendantAudioIsRecording, data, reply, 0);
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
            this.mRemote.transact(IPlasmaService$Stub.TRANSACTION_pendantIsOpen, data, reply, 0);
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
            // Arguments go in the order the stub reads them, file name first and then mode;
            // swapping them would misparse the parcel on the other side.
            data.writeString(fileName);
            data.writeInt(mode);
            this.mRemote.transact(IPlasmaService$Stub.TRANSACTION_startPendantAudioRecord, data, reply, 0);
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
            this.mRemote.transact(IPlasmaService$Stub.TRANSACTION_stopPendantAudioRecord, data, reply, 0);
            reply.readException();
            // This is the service's own success flag; the proxy adds no check of recording state.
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
