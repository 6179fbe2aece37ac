/*
 * Calls onTimeout on the raw manager's mCallback, reached through the handler, on a separate
 * thread; it is skipped when no callback is set.
 */
package com.landicorp.liu.comm.api;

class ReceiveTimeoutThread extends Thread {
    final CtrlMessageHandler handler;

    ReceiveTimeoutThread(CtrlMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (this.handler.rawRef.manager.mCallback != null) {
            this.handler.rawRef.manager.mCallback.onTimeout();
        }


    }
}
