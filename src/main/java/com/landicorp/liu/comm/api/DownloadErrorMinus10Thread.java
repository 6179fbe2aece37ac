/*
 * Reports download error -10 to the outer manager's dlCallback on a separate thread, skipping the
 * call when none is set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorMinus10Thread extends Thread {

    final CtrlHandler holder;

    DownloadErrorMinus10Thread(CtrlHandler holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        if (holder.owner.outer.dlCallback != null)
            holder.owner.outer.dlCallback.onDownloadError(-10);
    }
}
