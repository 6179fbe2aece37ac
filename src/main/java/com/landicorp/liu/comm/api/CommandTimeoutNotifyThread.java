/*
 * When run, calls onTimeout on the manager's mCallback, reached through the session's owner, and
 * skips the call when that callback is null.
 */
package com.landicorp.liu.comm.api;

class CommandTimeoutNotifyThread extends  Thread {

    final CtrlHandler2 session;

    CommandTimeoutNotifyThread(CtrlHandler2 ctrlHandler2) {
        this.session = ctrlHandler2;
    }

    @Override
    public void run() {
        if (null != session.owner.manager.mCallback) {
            session.owner.manager.mCallback.onTimeout();
        }
    }
}
