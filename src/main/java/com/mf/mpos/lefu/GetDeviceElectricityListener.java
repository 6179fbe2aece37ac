/*
 * Receives the battery level as a DeviceElectricity step, or an error.
 */
package com.mf.mpos.lefu;

public interface GetDeviceElectricityListener extends IOnError {
    void onGetDeviceElectricitySucc(DeviceElectricity electricity);
}
