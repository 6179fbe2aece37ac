/*
 * When run, reports code 11 through onError on the manager callback behind the session's owner,
 * with a message asking for the command to be sent again.
 */
package com.landicorp.liu.comm.api;

class CommandStateErrorThread  extends  Thread {

    final CtrlHandler2 session;


    CommandStateErrorThread(CtrlHandler2  ctrlHandler2) {
        this.session = ctrlHandler2;
    }

    @Override
    public void run() {
        if (null != session.owner.manager.mCallback) {
            session.owner.manager.mCallback.onError(
                    11,
                    "Recving StateExchage state error,prompt send command again.");
        }
    }
}
