/*
 * Calls onTimeout on the raw manager's mCallback, reached through the given handler, on a separate
 * thread; it is skipped when no callback is set.
 */
package com.landicorp.liu.comm.api;

class SessionTimeoutThread extends Thread {
    final CtrlMessageHandler session;

    SessionTimeoutThread(CtrlMessageHandler session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (this.session.rawRef.manager.mCallback != null) {
            this.session.rawRef.manager.mCallback.onTimeout();
        }


    }
}
