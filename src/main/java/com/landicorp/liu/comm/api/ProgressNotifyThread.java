/*
 * Delivers a byte array to the owning manager's mCallback.onProgress on a separate thread, doing
 * nothing when no callback is set.
 */
package com.landicorp.liu.comm.api;

class ProgressNotifyThread extends Thread {

    final CtrlHandler source;
    final private byte[] data;

    ProgressNotifyThread(CtrlHandler source, byte[] data) {
        this.source = source;
        this.data = data;
    }

    @Override
    public void run() {
        if (this.source.owner.manager.mCallback != null) {
            this.source.owner.manager.mCallback.onProgress(this.data);
        }

    }
}
