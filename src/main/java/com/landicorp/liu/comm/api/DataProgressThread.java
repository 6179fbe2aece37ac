/*
 * Delivers a received byte array to the owning manager's mCallback.onProgress on a separate
 * thread, skipping it when no callback is set.
 */
package com.landicorp.liu.comm.api;

class DataProgressThread extends Thread {
    final CtrlHandler source;

    final private byte[] data;

    DataProgressThread(CtrlHandler source, byte[] data) {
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
