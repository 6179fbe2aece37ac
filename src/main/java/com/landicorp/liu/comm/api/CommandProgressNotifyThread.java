/*
 * When run, passes the byte array given at construction to onProgress on the manager callback
 * behind the session's owner, skipping it if no callback is set.
 */
package com.landicorp.liu.comm.api;

class CommandProgressNotifyThread extends  Thread {

    final CtrlHandler2 session;
    private final byte[] data;

    CommandProgressNotifyThread(CtrlHandler2 ctrlHandler2, byte[] data) {
        this.session = ctrlHandler2;
        this.data = data;
    }

    @Override
    public void run() {
        if (null != session.owner.manager.mCallback) {
            session.owner.manager.mCallback.onProgress(data);
        }
    }
}
