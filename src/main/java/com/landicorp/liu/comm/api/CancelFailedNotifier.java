/*
 * Reports error code 13, "Cancel failed.", to the outer manager's mCallback on a separate thread,
 * and only when a callback is set.
 */
package com.landicorp.liu.comm.api;

class CancelFailedNotifier extends Thread {

    final CtrlHandler holder;

    CancelFailedNotifier(CtrlHandler holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (holder.owner.outer.mCallback != null)
            holder.owner.outer.mCallback.onError(13, "Cancel failed.");
    }
}
