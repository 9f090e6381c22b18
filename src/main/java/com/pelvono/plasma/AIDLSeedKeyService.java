package com.pelvono.plasma;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The interface that defines a Seed Key Service.
 */
public interface AIDLSeedKeyService extends IInterface {

    /**
     * Loads the given security level from the named seed key library.
     */
    public void loadLevel( int flags, String libname, int security_level, byte[] secOrpin)  throws RemoteException;

    /**
     * Gets the key for the given seed.
     */
    public byte[] getKey(int actualKeyLength, byte[] seedBuffer) throws RemoteException;

    /**
     * Returns whether a level load is needed.
     */
    public boolean needLevelLoad(long id) throws RemoteException;
}
