/*
 * Declares the command set DeviceService answers and a Stub base that registers itself under a
 * fixed descriptor string. A client passes the IBinder it gets from binding to Stub.asInterface
 * and calls the returned object directly.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The commands DeviceService takes over its binder; results come back as DeviceService's
 * broadcasts. The service runs in the caller's process, so the binder is used locally.
 */
public interface IDeviceCommand extends IInterface {

    int getConnectionState(String address) throws RemoteException;

    void connectDevice(String address, long timeout) throws RemoteException;

    void disconnectDevice(String address) throws RemoteException;

    void readRemoteRSSI(String address) throws RemoteException;

    void scanDevices(String[] serviceUuids, int timeout) throws RemoteException;

    void stopDeviceScan() throws RemoteException;

    void discoverServices(String address) throws RemoteException;

    void writeCharacteristicByteArray(String address, String serviceUuid, String characteristicUuid,
                                      byte[] value) throws RemoteException;

    void setCharacteristicNotification(String address, String serviceUuid, String characteristicUuid,
                                       boolean enable) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceCommand {
        private static final String DESCRIPTOR = "com.zaldalia.p27.lib.bluetooth4.IDeviceCommand";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on the same
            // binder returns it.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceCommand asInterface(IBinder binder) {
            // Returns the stub only when the binder is local and was registered under this
            // descriptor. A null binder gives null, and so does a binder from another process,
            // since queryLocalInterface finds nothing there.
            return binder == null ? null : (IDeviceCommand) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
