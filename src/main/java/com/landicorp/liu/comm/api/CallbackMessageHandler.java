/*
 * Hands received byte buffers from the message queue to the raw manager's data callback. A message
 * with what equal to 1 carries a byte array in obj, which goes to mCallback.onReceive when a
 * callback is set; other values are only logged.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class CallbackMessageHandler extends Handler {
    final BluetoothManager_raw.RawCallbackHolder callbackHolder;

    /**
     * The implicit super() binds this handler to the Looper of the constructing thread, so
     * handleMessage runs on that thread.
     */
    CallbackMessageHandler(BluetoothManager_raw.RawCallbackHolder outer) {
        callbackHolder = outer;
    }

    public void handleMessage(Message msg) {
        Log.d("BluetoothCommManager_raw", "CallbackThread handleMessage msg.what=:" + msg.what);
        if (msg.what == 1) {
            byte[] buffer = (byte[]) msg.obj;
            Log.d("BluetoothCommManager_raw", "Callback data len=" + buffer.length);
            if (callbackHolder.rawManager.mCallback != null) {
                callbackHolder.rawManager.mCallback.onReceive(buffer);
            }
        }
    }
}
