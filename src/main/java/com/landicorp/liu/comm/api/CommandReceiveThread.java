/*
 * When run, delivers the stored byte array to mCallback.onReceive on the manager reached through
 * the session's owner; a null mCallback skips the call.
 */
package com.landicorp.liu.comm.api;

class CommandReceiveThread  extends Thread{

    final CtrlHandler2 session;
    private final byte[] data;

    CommandReceiveThread(CtrlHandler2  ctrlHandler2, byte[] data) {
        this.session = ctrlHandler2;
        this.data = data;
    }

    @Override
    public void run() {
        if (null != session.owner.manager.mCallback) {
            session.owner.manager.mCallback.onReceive(data);
        }

    }
}
