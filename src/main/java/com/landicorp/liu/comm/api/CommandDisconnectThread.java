/*
 * When run, reports code 20, "Bluetooth channel disconnected", through onError on the manager
 * callback behind the session's owner, if one is set.
 */
package com.landicorp.liu.comm.api;

class CommandDisconnectThread extends Thread {

    final CtrlHandler2 session;

    CommandDisconnectThread(CtrlHandler2  ctrlHandler2) {
        this.session = ctrlHandler2;

    }

    @Override
    public void run() {
        if (null != session.owner.manager.mCallback) {
            session.owner.manager.mCallback
                    .onError(20, "Bluetooth channel disconnected");
        }
    }
}
