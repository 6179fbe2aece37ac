/*
 * Reports error 11, asking for the command to be sent again, through the owning manager's
 * mCallback on a separate thread, skipping it when no callback is set.
 */
package com.landicorp.liu.comm.api;

class StateExchangeErrorThread extends Thread {
    final CtrlHandler source;

    StateExchangeErrorThread(CtrlHandler source) {
        this.source = source;
    }

    @Override
    public void run() {
        if (this.source.owner.manager.mCallback != null) {
            this.source.owner.manager.mCallback.onError(11, "Recving StateExchage state error,prompt send command again.");
        }


    }
}
