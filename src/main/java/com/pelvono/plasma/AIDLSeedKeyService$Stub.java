/*
 * Abstract Binder base for the seed key service. onTransact picks a case by transaction code,
 * checks the token, reads the arguments, calls the abstract method, and writes a no-exception
 * header followed by the result. asInterface gives callers either the same-process object or an
 * AIDLSeedKeyService$Stub$Proxy wrapping a remote binder, so callers see the same interface either
 * way.
 */
package com.pelvono.plasma;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AIDLSeedKeyService$Stub extends Binder implements AIDLSeedKeyService {
    private static final String DESCRIPTOR = "com.pelvono.plasma.AIDLSeedKeyService";
    /**
     * These codes are shared with the proxy, so changing one side alone routes calls to the wrong
     * method.
     */
    static final int TRANSACTION_getKey = 2;
    static final int TRANSACTION_loadLevel = 1;
    static final int TRANSACTION_needLevelLoad = 3;

    public AIDLSeedKeyService$Stub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static AIDLSeedKeyService asInterface(IBinder binder) {
        AIDLSeedKeyService service;
        if (binder == null)
            service = null;
        else {
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A local object is returned as is, so same-process calls skip parceling. A null
            // binder yields null.
            if ((localInterface != null) && ((localInterface instanceof AIDLSeedKeyService)))
                service = (AIDLSeedKeyService) localInterface;
            else
                service = new AIDLSeedKeyService$Stub$Proxy(binder);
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
            // Codes not listed here go to Binder, and its result decides whether the transaction
            // counts as handled.
            default:
                handled = super.onTransact(code, data, reply, flags);
                break;
            // The request for the interface descriptor.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                break;
            case TRANSACTION_loadLevel:
                // This throws SecurityException when the caller's token names another interface,
                // before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                int loadId = data.readInt();
                String libname = data.readString();
                int level = data.readInt();
                // Fields are read in the order the proxy wrote them: int, string, int, then byte
                // array.
                byte[] extraBytes = data.createByteArray();
                loadLevel(loadId, libname, level, extraBytes);
                reply.writeNoException();
                break;
            case TRANSACTION_getKey:
                data.enforceInterface(DESCRIPTOR);
                int keyId = data.readInt();
                byte[] seed = data.createByteArray();
                byte[] key = getKey(keyId, seed);
                reply.writeNoException();
                reply.writeByteArray(key);
                break;
            case TRANSACTION_needLevelLoad:
                data.enforceInterface(DESCRIPTOR);
                long id = data.readLong();
                boolean needLoad = needLevelLoad(id);
                reply.writeNoException();
                // The boolean is encoded as 1 or 0 for the proxy's readInt.
                reply.writeInt((needLoad) ? 1 : 0);
        }
        return handled;
    }
}
