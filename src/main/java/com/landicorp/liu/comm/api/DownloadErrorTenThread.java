/*
 * Reports download error -10 to the owning manager's dlCallback on a separate thread, doing
 * nothing when no callback is set.
 */
package com.landicorp.liu.comm.api;

class DownloadErrorTenThread extends Thread {
    final CtrlHandler source;

    DownloadErrorTenThread(CtrlHandler source) {
        this.source = source;
    }

    @Override
    public void run() {
        if (this.source.owner.manager.dlCallback != null) {
            this.source.owner.manager.dlCallback.onDownloadError(-10);
        }


    }
}
