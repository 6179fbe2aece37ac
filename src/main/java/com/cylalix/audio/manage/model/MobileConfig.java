/*
 * Settings for one reader PN on one phone, kept Serializable with a fixed serialVersionUID of 1.
 * The public tuning fields have the same names as driver D's config fields, but here they start as
 * null, not "n". The private fields hold the baudrate code, the default-SDK flag and three driver
 * class names, and they are reached only through getters and setters. AudioAgent reads the target
 * class and the baudrate code.
 */
package com.cylalix.audio.manage.model;

import java.io.Serializable;

/**
 * The connection settings for one reader PN on one phone: the driver classes, the baudrate code
 * and the tuning values ("n" or null leaves a value to the driver).
 */
public class MobileConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String deviceType;
    public String factory;
    /**
     * Null until set, like every tuning string here.
     */
    public String model;
    public String MinAmplitude;
    public String PCMBuffer;
    public String SampleRate;
    public String ResponseDelayFir;
    public String Timeout;
    public String PlayDelay;
    public String InitTrackArgs;
    public String _support_3675_only;
    public String MaxAmplitude;
    public String ResponseDelay;
    public String ResponsePreLength;
    public String PreLength;
    public String EndLength;
    public String immediate;

    /**
     * The code SdkBean describes: 0 for 3675 and 3 for 14700. AudioAgent passes it unchanged to
     * the driver's initSDK.
     */
    private int baudrate;
    private boolean defaultSDK;
    /**
     * Must be a fully qualified name for Class.forName, such as that of DovilaSDKInterface.
     */
    private String targetClass;
    private String configClass;
    private String mobileConfigClass;

    public String getDeviceType() {
        return deviceType;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public boolean isDefaultSDK() {
        return defaultSDK;
    }

    public void setDefaultSDK(boolean defaultSDK) {
        this.defaultSDK = defaultSDK;
    }

    public String getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(String targetClass) {
        this.targetClass = targetClass;
    }

    public String getConfigClass() {
        return configClass;
    }

    public void setConfigClass(String configClass) {
        this.configClass = configClass;
    }

    public String getMobileConfigClass() {
        return mobileConfigClass;
    }

    public void setMobileConfigClass(String mobileConfigClass) {
        this.mobileConfigClass = mobileConfigClass;
    }
}
