/*
 * When run, reports code 13 with "Cancel failed." through onError on the manager callback behind
 * the session's owner, if that callback is set.
 */
package com.landicorp.liu.comm.api;

class CommandCancelFailedThread extends  Thread {

    final CtrlHandler2 session;

    CommandCancelFailedThread(CtrlHandler2  ctrlHandler2) {
        this.session = ctrlHandler2;
    }

    @Override
    public void run() {
        if (null != session.owner.manager.mCallback) {
            session.owner.manager.mCallback.onError(13, "Cancel failed.");
        }
    }
}
