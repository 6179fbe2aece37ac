package com.landicorp.liu.comm.api;

/**
 * Reports a download that a cancel stopped: -14 (the code the readers' callers call SUSPEND_OK)
 * through the manager's dlCallback, if set.
 */
class CancelSuccessDownloadErrorThread extends Thread {
    final CtrlHandler source;

    CancelSuccessDownloadErrorThread(CtrlHandler source) {
        this.source = source;
    }

    @Override
    public void run() {
        // When no dlCallback is set, nothing is reported.
        if (this.source.owner.manager.dlCallback != null) {
            this.source.owner.manager.dlCallback.onDownloadError(-14);
        }
    }
}
