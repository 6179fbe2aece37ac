/*
 * Reports code 12, "Cancel success.", through the outer manager's mCallback on a separate thread,
 * and only if a callback is set.
 */
package com.landicorp.liu.comm.api;

class CancelSuccessNotifier extends Thread {

    final CtrlHandler holder;

    CancelSuccessNotifier(CtrlHandler holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (holder.owner.outer.mCallback != null)
            holder.owner.outer.mCallback.onError(12, "Cancel success.");
    }
}
