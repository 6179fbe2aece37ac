/*
 * A plain mutable bean whose getters and setters only read or assign their fields, with no checks.
 * The String fields start as null.
 */
package com.landicorp.android.mpos.newReader;

/** The connected reader as the app sees it: serial numbers, model, battery, versions and Bluetooth address. */
public class MposDeviceInfo {
    private String csn;
    /**
     * The name devTyoe is kept both in the field and in its accessors.
     */
    private String devTyoe;
    private String landiSn;
    private String pinpadSn;
    /**
     * An int defaulting to 0, so an unset battery level reads as 0 percent. No range is enforced.
     */
    private int batteryPercent;
    private String bootVer;
    private String ctrlVer;
    private String userVer;
    private String btMac;

    /**
     * The accessors for csn are named in upper case as getCSN and setCSN, unlike the lower-case
     * field.
     */
    public String getCSN() {
        return csn;
    }

    public void setCSN(String csn) {
        this.csn = csn;
    }

    public String getDevTyoe() {
        return devTyoe;
    }

    public void setDevTyoe(String devTyoe) {
        this.devTyoe = devTyoe;
    }

    public String getLandiSn() {
        return landiSn;
    }

    public void setLandiSn(String landiSn) {
        this.landiSn = landiSn;
    }

    public String getPinpadSn() {
        return pinpadSn;
    }

    public void setPinpadSn(String pinpadSn) {
        this.pinpadSn = pinpadSn;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public String getBootVer() {
        return bootVer;
    }

    public void setBootVer(String bootVer) {
        this.bootVer = bootVer;
    }

    public String getCtrlVer() {
        return ctrlVer;
    }

    public void setCtrlVer(String ctrlVer) {
        this.ctrlVer = ctrlVer;
    }

    public String getUserVer() {
        return userVer;
    }

    public void setUserVer(String userVer) {
        this.userVer = userVer;
    }

    public String getBtMac() {
        return btMac;
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }
}
