/*
 * When run, reports a successful cancel as code 12, "Cancel success.", through onError on the
 * manager callback reached via the session's owner.
 */
package com.landicorp.liu.comm.api;

class CommandCancelSuccessThread extends Thread {

    final CtrlHandler2 session;


    CommandCancelSuccessThread(CtrlHandler2  ctrlHandler2) {
        this.session = ctrlHandler2;
    }

    @Override
    public void run() {
        if (null != session.owner.manager.mCallback) {
            session.owner.manager.mCallback.onError(12, "Cancel success.");
        }
    }
}
