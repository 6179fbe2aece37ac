/*
 * When run, hands the byte array given at construction to mCallback.onReceive on the manager
 * reached through the channel's owner; a null callback skips delivery.
 */
package com.landicorp.liu.comm.api;

class ChannelReceiveThread  extends Thread {

    final CtrlHandler channel;
    private final byte[] data;

    ChannelReceiveThread(CtrlHandler channel, byte[] data) {
        this.channel = channel;
        this.data = data;
    }

    @Override
    public void run() {
        if (null != channel.owner.manager.mCallback) {
            channel.owner.manager.mCallback.onReceive(data);
        }
    }
}
