package com.zaldalia.p27.lib.bluetooth4;

import java.util.List;

/**
 * The BLE reader link: scan, connect, and one request frame out with its reply frame back.
 */
public interface DcBleAPI {
    void connect(String mac);

    void disConnect(String mac);

    void setDcBleListener(DcBleListener dcBleListener);

    /**
     * scanTime bounds the scan unless stopScan ends it first.
     */
    void startScan(List<String> list, long scanTime);

    void stopScan();

    /** Writes vals and waits up to delay seconds for the reply frame; null without one. */
    byte[] writeCharacteristic(byte[] vals, int delay);
}
