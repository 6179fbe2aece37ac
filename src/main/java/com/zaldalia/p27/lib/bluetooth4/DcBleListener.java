package com.zaldalia.p27.lib.bluetooth4;

/**
 * Receives every BLE event as a DcBle whose action code tells them apart.
 */
public interface DcBleListener {
    /**
     * All events share this one callback, so implementations must check the action code and ignore
     * codes they don't handle.
     */
    void onComplete(DcBle dcBle);
}
