/*
 * Reports download error -9 to the owning manager's dlCallback on a separate thread, doing nothing
 * when no callback is set.
 */
package com.landicorp.liu.comm.api;

class CallbackDownloadErrorThread extends Thread {
    final CtrlHandler source;

    CallbackDownloadErrorThread(CtrlHandler source) {
        this.source = source;
    }

    @Override
    public void run() {
        if (this.source.owner.manager.dlCallback != null) {
            this.source.owner.manager.dlCallback.onDownloadError(-9);
        }


    }
}
