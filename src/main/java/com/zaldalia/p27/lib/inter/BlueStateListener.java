package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

/**
 * BlueManager's link events: a scan state of 1 hands on a found device and 0 ends the scan; a
 * connect state of 1 is connected, 0 a failed connect and 2 a lost link.
 */
public interface BlueStateListener {
    /**
     * Each found device comes in a call of its own, and a code of 0 means no more follow.
     */
    void scanDeviceState(int stateCode, DcBleDevice dcBleDevice);

    void deviceNoConnect();

    void conDeviceState(int state, DcBleDevice dcBleDevice);
}
