/*
 * Reports error 20, "Remote device connection loss.", on a separate thread. The callback is weakly
 * held, so it is called only when both the reference and its target are non-null.
 */
package com.landicorp.liu.comm.api;

class RemoteConnectionLossNotifier extends Thread {

    final LEBluetoothManager.BluetoothGattCallback_0 gattCallback;

    RemoteConnectionLossNotifier(LEBluetoothManager.BluetoothGattCallback_0 gattCallback) {
        this.gattCallback = gattCallback;
    }

    @Override
    public void run() {
        if (gattCallback.this$0.mWeakRefCommCallback != null && gattCallback.this$0.mWeakRefCommCallback.get() != null)
            gattCallback.this$0.mWeakRefCommCallback.get().onError(20, "Remote device connection loss.");

    }
}
