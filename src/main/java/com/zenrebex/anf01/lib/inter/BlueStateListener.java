/*
 * Callbacks for Bluetooth scanning and connection changes, each with an integer state and a
 * device, plus a no-connection case.
 */
package com.zenrebex.anf01.lib.inter;

import com.zenrebex.anf01.lib.model.AFBleDevice;

/**
 * 蓝牙状态回调
 *
 */
public interface BlueStateListener {
    void scanDeviceState(int state, AFBleDevice device);

    void conDeviceState(int state, AFBleDevice device);

    void deviceNoConnect();
}
