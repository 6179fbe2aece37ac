package com.landicorp.mpos.commonClass;

/** What the reader reports about itself (GetDeviceInfo); the fields are read directly. */
public class MPosDeviceInfo {
    /** The client serial number, which is also the reader's KSN. */
    public String clientSN;
    /**
     * Each field stays null when the reader didn't report it.
     */
    public String productModel;
    public String deviceSN;
    public String pinpadSN;
    /** Battery charge in percent, as decimal text (e.g. "85"). */
    public String electPercent;
    public String bootSoftVer;
    public String ctrlSoftVer;
    public String userSoftVer;
    public String macAddress;
    public String terminalSn;
}
