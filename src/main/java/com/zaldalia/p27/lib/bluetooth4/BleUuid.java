package com.zaldalia.p27.lib.bluetooth4;

/**
 * The reader's serial-over-GATT service: requests are written to SPP_WRITE_SERVICE and replies
 * come as notifications of SPP_READ_SERVICE. The commit holds none of the UUIDs; these are chosen.
 */
public class BleUuid {
    /**
     * DeviceService finds characteristics by these exact strings. A reader exposing other UUIDs
     * yields no characteristic, and writes to it are skipped.
     */
    public static final String SPP_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String SPP_READ_SERVICE = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String SPP_WRITE_SERVICE = "0000fff2-0000-1000-8000-00805f9b34fb";
}
