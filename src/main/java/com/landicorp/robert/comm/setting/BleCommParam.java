package com.landicorp.robert.comm.setting;

/** Settings of the BLE link: how many times opening tries to connect, and how long each try waits. */
public class BleCommParam {
    private final int mConnectNum;
    private final int mConnectOutTime;

    /**
     * @param connectNum     connection tries of one open
     * @param connectOutTime seconds one try waits for the link to come up
     */
    public BleCommParam(int connectNum, int connectOutTime) {
        // Stored as given, without range checks, and final, so the settings cannot change after
        // construction.
        mConnectNum = connectNum;
        mConnectOutTime = connectOutTime;
    }

    public int XCP_getConnectNum() {
        return mConnectNum;
    }

    public int XCP_getConnectOutTime() {
        return mConnectOutTime;
    }
}
