/*
 * Holds what is known of one reader as plain mutable fields with no checks; each field keeps its
 * language default (null, 0 or false) until its setter runs, so callers must allow for a null
 * channel, name, identifier or scan record.
 */
package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

/** A reader: its link, name and address, and what a search saw of it. */
public class DeviceInfo {
    private DeviceCommunicationChannel devChannel;
    private String name;
    private String identifier;
    private int rssi;
    private byte[] scanRecord;
    private boolean btPairedStatus;

    public DeviceCommunicationChannel getDevChannel() {
        return devChannel;
    }

    public void setDevChannel(DeviceCommunicationChannel devChannel) {
        this.devChannel = devChannel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The address the link opens, e.g. a Bluetooth MAC address. */
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getRSSI() {
        return rssi;
    }

    public void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    /**
     * The array is kept and returned as the same reference, never copied, so a change made through
     * the setter's argument or this result shows in both.
     */
    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public boolean getBtPairedStatus() {
        return btPairedStatus;
    }

    public void setBtPairedStatus(boolean btPairedStatus) {
        this.btPairedStatus = btPairedStatus;
    }
}
