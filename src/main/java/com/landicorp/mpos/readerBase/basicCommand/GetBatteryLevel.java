/*
 * Sends E104 and turns the one-byte reply into a DeviceElectricity value for
 * onGetDeviceElectricityListener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Reads the battery state. Reply: the DeviceElectricity ordinal. */
public class GetBatteryLevel extends BaseCommandCell {
    public BasicReaderListeners.GetDeviceElectricityListener onGetDeviceElectricityListener;

    public GetBatteryLevel() {
        super("E104");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        // The first raw byte is used as the enum ordinal, so 0 maps to the first DeviceElectricity
        // constant. The reply must not be empty and the byte must fall within the constants.
        onGetDeviceElectricityListener.onGetDeviceElectricitySucc(
                BasicReaderListeners.DeviceElectricity.values()[respRawData[0]]);
    }
}
