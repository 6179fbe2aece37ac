/*
 * When run, reports download error -11 to the manager's dlCallback, reached through the channel's
 * owner, and does nothing if no callback is set.
 */
package com.landicorp.liu.comm.api;

class ChannelDownloadErrorNotifyThread  extends  Thread{

    final CtrlHandler channel;

    ChannelDownloadErrorNotifyThread(CtrlHandler ctrlHandler) {
        this.channel = ctrlHandler;
    }

    @Override
    public void run() {
        if (null != channel.owner.manager.dlCallback) {
            channel.owner.manager.dlCallback.onDownloadError(-11);
        }
    }
}
