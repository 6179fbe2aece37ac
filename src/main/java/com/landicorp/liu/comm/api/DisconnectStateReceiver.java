/*
 * Watches connection-state and ACL-disconnect broadcasts for the device stored in
 * BluetoothManager_noAck.btDeviceCmp. A disconnected state or an ACL disconnect posts a message
 * with arg1 20 and no payload to the static mCtrlHandler. An ACL disconnect while closeDevice is
 * set also opens mCloseDeviceCondition, releasing a thread waiting for the close to finish. Other
 * connection states are only logged.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

class DisconnectStateReceiver extends BroadcastReceiver {
    DisconnectStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothLog.e("BluetoothCommManager_noAck", "receive disconnect state change broadcast:" + intent.getAction());
        // A broadcast without a device extra is logged and otherwise ignored.
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (device == null) {
            BluetoothLog.w("BluetoothCommManager_noAck", "device is null");
        } else {
            BluetoothLog.e("BluetoothCommManager_noAck", "BluetoothDevice=" + device);
            BluetoothLog.e("BluetoothCommManager_noAck", "btDeviceCmp=" + BluetoothManager_noAck.btDeviceCmp);
            // Only react to broadcasts for the device this manager connected to
            if (!BluetoothManager_noAck.btDeviceCmp.equals(device)) {
                BluetoothLog.e("BluetoothCommManager_noAck", "BluetoothDevice is not equal last,exit");
            } else {
                BluetoothLog.w("BluetoothCommManager_noAck", "BluetoothDevice equal last,coutinue...");
                if (intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
                    // Integer.MIN_VALUE is the default when the extra is missing; it matches no
                    // case, so only the state log line runs.
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", -2147483648);
                    String stateName;
                    BluetoothLog.w("BluetoothCommManager_noAck", "ACTION_CONNECTION_STATE_CHANGED state =" + state);
                    switch (state) {
                        case 0:
                            BluetoothLog.e("BluetoothCommManager_noAck", "disconnect state change--STATE_DISCONNECTED");
                            if (BluetoothManager_noAck.mCtrlHandler != null) {
                                // Posted only when a control handler exists; arg1 20 with null obj
                                // is the disconnect message.
                                Message message = BluetoothManager_noAck.mCtrlHandler.obtainMessage();
                                message.arg1 = 20;
                                message.obj = null;
                                message.sendToTarget();
                            }
                            break;
                        case 1:
                            stateName = "STATE_CONNECTING";
                            BluetoothLog.e("BluetoothCommManager_noAck", stateName);
                            break;
                        case 2:
                            stateName = "STATE_CONNECTED";
                            BluetoothLog.e("BluetoothCommManager_noAck", stateName);
                            break;
                        case 3:
                            stateName = "STATE_DISCONNECTING";
                            BluetoothLog.e("BluetoothCommManager_noAck", stateName);
                    }
                }

                // Checked separately from the connection-state action; one intent has one action,
                // so at most one of the two blocks runs.
                if (intent.getAction().equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                    BluetoothLog.w("BluetoothCommManager_noAck", "receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");
                    if (BluetoothManager_noAck.mCtrlHandler != null) {
                        Message message = BluetoothManager_noAck.mCtrlHandler.obtainMessage();
                        message.arg1 = 20;
                        message.obj = null;
                        message.sendToTarget();
                    }

                    // The close waiter is released only when a close was requested and its
                    // condition exists, after the disconnect message has been posted.
                    if (BluetoothManager_noAck.closeDevice && BluetoothManager_noAck.mCloseDeviceCondition != null) {
                        BluetoothLog.w("BluetoothCommManager_noAck", "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
                        BluetoothManager_noAck.mCloseDeviceCondition.open();
                    }
                }

            }
        }
    }
}
