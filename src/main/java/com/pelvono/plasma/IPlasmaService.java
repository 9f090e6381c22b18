/*
 * Six-method binder contract for the plasma service. IPlasmaService$Stub implements the receiving
 * side and IPlasmaService$Stub$Proxy the calling side, and each method becomes one transaction
 * that can throw RemoteException.
 */
package com.pelvono.plasma;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPlasmaService extends IInterface {
    boolean getPendantPressedState() throws RemoteException;

    int getPlasmaSerialNumber() throws RemoteException;

    boolean pendantAudioIsRecording() throws RemoteException;

    boolean pendantIsOpen() throws RemoteException;

    boolean startPendantAudioRecord(String fileName, int mode)
            throws RemoteException;

    boolean stopPendantAudioRecord() throws RemoteException;
}
