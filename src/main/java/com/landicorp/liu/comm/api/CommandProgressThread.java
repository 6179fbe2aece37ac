/*
 * When run, delivers the constructor's byte array to mCallback.onProgress on the manager reached
 * through the session's owner; a null callback means nothing is sent.
 */
package com.landicorp.liu.comm.api;

class CommandProgressThread extends Thread {

    final CtrlHandler2 session;
    private final byte[] data;

    CommandProgressThread(CtrlHandler2 ctrlHandler2, byte[] data) {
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
