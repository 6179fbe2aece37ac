/*
 * Plain holder of the reader's serial, model, firmware version and battery level.
 */
package com.mf.mpos.zfzf.entity;

public class DeviceInfoEntity {
    public String sn;
    public String model;
    public String firmwareVersion;
    /** 0 to 5. */
    public int battery;
}
