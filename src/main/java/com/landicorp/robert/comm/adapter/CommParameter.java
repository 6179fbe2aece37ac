package com.landicorp.robert.comm.adapter;

import com.landicorp.robert.comm.setting.BleCommParam;
import com.landicorp.robert.comm.setting.BluetoothCommParam;

/** The settings of one link, as loaded or calibrated, with the kind of link they belong to. */
public class CommParameter {

    public enum CommParamType {
        TYPE_BLUETOOTH
    }

    /**
     * Held as Object. The getters choose by runtime class, so mType does not affect what they
     * return.
     */
    private final Object mParam;
    private final CommParamType mType;

    public CommParameter(Object param, CommParamType type) {
        mParam = param;
        mType = type;
    }

    /** The BLE settings held, or null when the parameter holds another link's settings. */
    public BleCommParam getBleCommParam() {
        // instanceof is false for null, so a parameter built with null gives null from both
        // getters.
        return mParam instanceof BleCommParam ? (BleCommParam) mParam : null;
    }

    /** The classic Bluetooth settings held, or null when the parameter holds another link's settings. */
    public BluetoothCommParam getBluetoothCommParam() {
        return mParam instanceof BluetoothCommParam ? (BluetoothCommParam) mParam : null;
    }
}
