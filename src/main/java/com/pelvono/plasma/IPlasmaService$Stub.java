/*
 * Abstract Binder base for the plasma service, whose implementation supplies the six interface
 * methods. onTransact matches each transaction code, checks the interface token, reads any
 * arguments, calls the method, and writes a no-exception header followed by the result.
 * asInterface returns the same-process object directly, or wraps a remote binder in
 * IPlasmaService$Stub$Proxy, so callers use one interface either way.
 */
package com.pelvono.plasma;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IPlasmaService$Stub extends Binder implements
        IPlasmaService {
    private static final String DESCRIPTOR = "com.pelvono.plasma.IPlasmaService";
    /**
     * Each code must equal the one the proxy sends; for example, pendantIsOpen travels as 2 on
     * both sides.
     */
    static final int TRANSACTION_getPendantPressedState = 3;
    static final int TRANSACTION_getPlasmaSerialNumber = 1;
    static final int TRANSACTION_pendantAudioIsRecording = 6;
    static final int TRANSACTION_pendantIsOpen = 2;
    static final int TRANSACTION_startPendantAudioRecord = 4;
    static final int TRANSACTION_stopPendantAudioRecord = 5;

    public IPlasmaService$Stub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static IPlasmaService asInterface(IBinder binder) {
        IPlasmaService service;
        if (binder == null)
            service = null;
        else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds this object only within its own process, where calls then
            // skip parceling.
            if ((localInterface != null) && ((localInterface instanceof IPlasmaService)))
                service = (IPlasmaService) localInterface;
            else
                service = new IPlasmaService$Stub$Proxy(binder);
        }
        return service;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data,
            Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        switch (code) {
            default:
                // Codes not listed here fall through to Binder, and its result becomes the return
                // value.
                handled = super.onTransact(code, data, reply, flags);
                break;
            // The request for the interface descriptor.
            case INTERFACE_TRANSACTION:
                // This replies with the descriptor string only, with no exception header.
                reply.writeString(DESCRIPTOR);
                break;
            case TRANSACTION_getPlasmaSerialNumber:
                // A parcel whose token names another interface is rejected before any method is
                // called.
                data.enforceInterface(DESCRIPTOR);
                int serialNumber = getPlasmaSerialNumber();
                reply.writeNoException();
                reply.writeInt(serialNumber);
                break;
            case TRANSACTION_pendantIsOpen:
                data.enforceInterface(DESCRIPTOR);
                boolean isOpen = pendantIsOpen();
                reply.writeNoException();
                reply.writeInt((isOpen) ? 1 : 0);
                break;
            case TRANSACTION_getPendantPressedState:
                data.enforceInterface(DESCRIPTOR);
                boolean pressed = getPendantPressedState();
                reply.writeNoException();
                reply.writeInt((pressed) ? 1 : 0);
                break;
            case TRANSACTION_startPendantAudioRecord:
                data.enforceInterface(DESCRIPTOR);
                // Read in the proxy's write order, string then int.
                String fileName = data.readString();
                int mode = data.readInt();
                boolean started = startPendantAudioRecord(fileName, mode);
                // Written before the result so that the proxy's readException consumes it first.
                reply.writeNoException();
                reply.writeInt((started) ? 1 : 0);
                break;
            case TRANSACTION_stopPendantAudioRecord:
                data.enforceInterface(DESCRIPTOR);
                boolean stopped = stopPendantAudioRecord();
                reply.writeNoException();
                reply.writeInt((stopped) ? 1 : 0);
                break;
            case TRANSACTION_pendantAudioIsRecording:
                data.enforceInterface(DESCRIPTOR);
                boolean recording = pendantAudioIsRecording();
                reply.writeNoException();
                // Last case, so control leaves the switch with handled still true.
                reply.writeInt((recording) ? 1 : 0);
        }
        return handled;
    }
}
