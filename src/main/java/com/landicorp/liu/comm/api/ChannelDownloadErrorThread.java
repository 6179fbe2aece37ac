/*
 * When run, passes error -11 to dlCallback on the manager behind the channel's owner, skipping the
 * call when dlCallback is null.
 */
package com.landicorp.liu.comm.api;

class  ChannelDownloadErrorThread extends  Thread {

    final CtrlHandler channel;

    ChannelDownloadErrorThread(CtrlHandler ctrlHandler) {
        this.channel = ctrlHandler;
    }

    @Override
    public void run() {
        if (null != channel.owner.manager.dlCallback) {
            channel.owner.manager.dlCallback.onDownloadError(-11);
        }
    }
}
