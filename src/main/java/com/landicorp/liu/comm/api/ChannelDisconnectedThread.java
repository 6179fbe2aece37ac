/*
 * Reports a lost Bluetooth channel as error 20 to the raw manager's callback, reached through the
 * handler's rawRef, on a new thread; with no callback set nothing is reported.
 */
package com.landicorp.liu.comm.api;

class ChannelDisconnectedThread extends Thread {
    final CtrlMessageHandler channelHolder;

    ChannelDisconnectedThread(CtrlMessageHandler outer) {
        channelHolder = outer;
    }

    public void run() {
        if (channelHolder.rawRef.rawManager.mCallback != null) {
            channelHolder.rawRef.rawManager.mCallback.onError(20, "Bluetooth channel disconnected");
        }
    }
}
