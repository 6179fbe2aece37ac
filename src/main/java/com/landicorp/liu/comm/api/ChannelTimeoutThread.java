/*
 * When run, calls onTimeout on the manager's mCallback, reached through the channel's owner, and
 * does nothing if that callback is null.
 */
package com.landicorp.liu.comm.api;

class ChannelTimeoutThread   extends Thread{

    final CtrlHandler channel;

    ChannelTimeoutThread(CtrlHandler ctrlHandler) {
        this.channel = ctrlHandler;
    }

    @Override
    public void run() {
        if (null != channel.owner.manager.mCallback) {
            channel.owner.manager.mCallback.onTimeout();
        }
    }
}
