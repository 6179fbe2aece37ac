package com.cylalix.audio.manage.model;

/**
 * One entry of the SDK list: the driver classes for a reader PN, and the baudrate code it talks
 * at (0 for 3675, 3 for 14700). The entry without a PN is the default SDK.
 */
public class SdkBean {
    /**
     * An absent deviceType attribute reads as "", and "" marks the default entry.
     */
    public String deviceType;
    public int baudrate;
    public String targetClass;
    public String configClass;
    public String mobileConfigClass;
}
