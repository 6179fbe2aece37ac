/*
 * When run, signals onTimeout to the manager callback behind the session's owner; nothing is
 * called if mCallback is null.
 */
package com.landicorp.liu.comm.api;

class CommandTimeoutThread extends  Thread {

    final CtrlHandler2 session;

    CommandTimeoutThread(CtrlHandler2 session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (null != session.owner.manager.mCallback) {
            session.owner.manager.mCallback.onTimeout();
        }
    }
}
