package com.landicorp.liu.comm.api;

/** Shows the passkey a pairing request carries under the passkey extra to the caller's PasskeyCallback. */
class PasskeyConfirmThread extends Thread {
    final PairingReceiver receiver;

    PasskeyConfirmThread(PairingReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        // The callback is read once so a reset between the check and the call can't make it null.
        BluetoothManager.PasskeyCallback callback = BluetoothManager.passkeyCb;
        if (callback != null) {
            callback.onPasskey(BluetoothManager.mPassKey);
        }
    }
}
