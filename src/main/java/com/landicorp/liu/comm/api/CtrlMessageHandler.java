/*
 * Handles results posted by the raw manager's control thread, choosing a path from arg1 and the
 * manager's device state while mSendingLock is held. Received data in state 4 is copied and
 * forwarded to mCallbackHandler. A disconnect starts a download-error or disconnected notifier
 * thread and closes resources. Other codes become a ResultCode and, in states 3 and 4, may start
 * timeout or error callback threads. The paths that start callback threads release the lock first,
 * so callbacks run outside it.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class CtrlMessageHandler extends Handler {
    /**
     * Route to the raw manager whose lock, state, timer and callbacks are used here.
     */
    final BluetoothManager_raw.RawSessionRef rawRef;

    CtrlMessageHandler(BluetoothManager_raw.RawSessionRef rawRef) {
        this.rawRef = rawRef;
    }

    // arg1: 0 = data received, 20 = disconnected, anything else = error code
    @Override
    public void handleMessage(Message message) {
        BluetoothLog.e("BluetoothCommManager_raw", "CtrlThread handleMessage result:" + message.arg1);
        // Taken before the device state is read; the data and error paths unlock after their state
        // switch, the disconnect path unlocks at once.
        this.rawRef.manager.mSendingLock.lock();
        BluetoothLog.e("BluetoothCommManager_raw", "CtrlThread  lock 1");
        if (message.arg1 == 0) {
            byte[] data = (byte[]) message.obj;
            // A null payload is only logged here; the state 4 case checks again and skips
            // delivery.
            if (data == null) {
                BluetoothLog.e("BluetoothCommManager_raw", "recvCommData==null");
            }

            BluetoothLog.e("BluetoothCommManager_raw", "Device state:" + this.rawRef.manager.getDeviceState());
            switch (this.rawRef.manager.getDeviceState()) {
                case 0:
                case 1:
                case 2:
                case 3:
                    break;
                case 4:
                    if (data == null) {
                        BluetoothLog.w("BluetoothCommManager_raw", "recvCommData==null in ctrl thread");
                        break;
                    }
                    Log.d("BluetoothCommManager_raw", "SUCCESS STATE_RECVING");
                    // The reply carries this separate array rather than the received buffer.
                    byte[] copy = new byte[data.length];

                    for (int i = 0; i < data.length; ++i) {
                        copy[i] = data[i];
                    }

                    // Send variables and the wait-data timer are cleared before the reply is
                    // posted, so a cancelled timer cannot later report a timeout for data that
                    // already arrived.
                    this.rawRef.manager.resetSendVar();
                    if (this.rawRef.manager.mWaitDataTimeoutTimer != null) {
                        this.rawRef.manager.mWaitDataTimeoutTimer.cancel();
                        this.rawRef.manager.mWaitDataTimeoutTimer = null;
                    }

                    if (this.rawRef.manager.mCallbackHandler != null) {
                        // Message what=1, arg1=payload length, arg2=-1, obj=copy; a 5-byte reply
                        // gives arg1 5.
                        Message reply = this.rawRef.manager.mCallbackHandler.obtainMessage(1, data.length, -1, copy);
                        reply.sendToTarget();
                    }
                    break;
                case 5:
                case 6:
                    break;
                default:
                    return;
            }

            this.rawRef.manager.mSendingLock.unlock();
        } else if (message.arg1 == 20) {
            Log.e("BluetoothCommManager_raw", "ctrl thread--disconnect");
            // Lock is released before the notifier thread starts and before closeResource runs.
            this.rawRef.manager.mSendingLock.unlock();
            Object notifyThread;
            // downloadFlag picks the notifier: a download error report while downloading,
            // otherwise a disconnected report.
            if (this.rawRef.manager.downloadFlag) {
                BluetoothLog.e("BluetoothCommManager_raw", "ctrl thread--disconnect,is download");
                notifyThread = new ChannelDownloadErrorMinus11Thread(this);
            } else {
                BluetoothLog.e("BluetoothCommManager_raw", "ctrl thread--disconnect,is not download");
                notifyThread = new ChannelDisconnectedThread(this);
            }

            ((Thread) notifyThread).start();
            this.rawRef.manager.closeResource();
        } else {
            // Code 8 and its text are only defaults: setCode replaces the code with arg1 and
            // autoDespriction derives the description from it.
            ResultCode resultCode = new ResultCode(8, "Unknown Error, call closeResource and open device again.");
            resultCode.setCode(message.arg1);
            resultCode.autoDespriction(message.arg1);
            Log.w("BluetoothCommManager_raw", "DeviceState=" + this.rawRef.manager.getDeviceState());
            String s;
            switch (this.rawRef.manager.getDeviceState()) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    // Per the log, 14 is a wait-data timeout seen while still sending; only
                    // commMode 0 with an exchange in progress reports it.
                    if (message.arg1 == 14) {
                        Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_SENDING");
                        if (this.rawRef.manager.commMode == 0 && this.rawRef.manager.isExchanging) {
                            // Clearing isExchanging before starting the thread means a second
                            // timeout for the same exchange finds it false and reports nothing.
                            this.rawRef.manager.isExchanging = false;
                            new SessionTimeoutThread(this).start();
                        }
                    }
                    break;
                case 4:
                    this.rawRef.manager.resetSendVar();
                    if (this.rawRef.manager.mWaitDataTimeoutTimer != null) {
                        this.rawRef.manager.mWaitDataTimeoutTimer.cancel();
                        this.rawRef.manager.mWaitDataTimeoutTimer = null;
                    }

                    // Unlocked before either callback thread starts; both paths below return
                    // without reaching the final unlock.
                    this.rawRef.manager.mSendingLock.unlock();
                    Object callbackThread;
                    if (message.arg1 == 14) {
                        Log.d("BluetoothCommManager_raw", "wait data timeout--state=STATE_RECVING");
                        Log.d("BluetoothCommManager_raw", "ctrlThead:timeout,commMode=" + this.rawRef.manager.commMode + ",isExchanging=" + this.rawRef.manager.isExchanging);
                        // Example: commMode 1, or no exchange in progress, means the timeout is
                        // dropped after cleanup and no callback runs.
                        if (this.rawRef.manager.commMode != 0 || !this.rawRef.manager.isExchanging) {
                            return;
                        }

                        this.rawRef.manager.isExchanging = false;
                        callbackThread = new ReceiveTimeoutThread(this);
                    } else {
                        // Any other error ends the current exchange before onError is reported.
                        if (this.rawRef.manager.isExchanging) {
                            this.rawRef.manager.isExchanging = false;
                        }

                        callbackThread = new ResultErrorThread(this, resultCode);
                    }

                    ((Thread) callbackThread).start();
                    return;
                case 5:
                    s = "cancel failed!";
                    Log.e("BluetoothCommManager_raw", s);
                    break;
                case 6:
                    s = "shutdown failed!";
                    Log.e("BluetoothCommManager_raw", s);
                    break;
                default:
                    return;
            }

            this.rawRef.manager.mSendingLock.unlock();
        }

    }
}
