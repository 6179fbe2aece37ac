package com.landicorp.robert.comm.setting;

/** Settings of the classic Bluetooth link: how long a frame waits for its ACK. */
public class BluetoothCommParam {
    private final long mAckTimeout;

    /** @param ackTimeout milliseconds a frame waits for its ACK before it is sent again */
    public BluetoothCommParam(long ackTimeout) {
        mAckTimeout = ackTimeout;
    }

    /**
     * The ACK wait in milliseconds, unchanged from the constructor.
     */
    public long getAckTimeout() {
        return mAckTimeout;
    }
}
