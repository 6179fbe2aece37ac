/*
 * Feeds byte chunks sent with message what 2 into the noAck manager's frame parser,
 * UnPackBluetoothFrame. If parsing throws FrameParseException, a message with arg1 7 is sent to
 * the static mCtrlHandler. If that handler is null, the error is only logged.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.Message;

class UnpackHandler
        extends Handler {
    final BluetoothManager_noAck.UnpackHolder owner;

    UnpackHandler(BluetoothManager_noAck.UnpackHolder unpackHolder) {
        this.owner = unpackHolder;
    }

    @Override
    public void handleMessage(Message message) {
        BluetoothLog.w("BluetoothCommManager_noAck", "UnpackDataThread handleMessage data len=:" + message.arg1);
        // Messages with any other what value are ignored, apart from the log line above.
        if (message.what == 2) {
            byte[] oriData = ((byte[]) message.obj);
            BluetoothLog.w("BluetoothCommManager_noAck", "data len=" + oriData.length);
            try {
                this.owner.manager.UnPackBluetoothFrame(oriData, oriData.length);
                return;
            } catch (FrameParseException e) {
                BluetoothLog.e("BluetoothCommManager_noAck", e.toString());
                if (BluetoothManager_noAck.mCtrlHandler != null) {
                    Message ctrlMessage = BluetoothManager_noAck.mCtrlHandler.obtainMessage();
                    ctrlMessage.arg1 = 7;
                    // obj is left null; the control message carries only the error code in arg1.
                    ctrlMessage.obj = null;
                    ctrlMessage.sendToTarget();
                    return;
                }
                return;
            }
        }
    }
}
