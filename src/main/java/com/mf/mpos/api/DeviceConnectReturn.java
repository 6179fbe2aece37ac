/*
 * Turns a connect call's ConnectResult into one listener event: onDeviceConnected when success is
 * set, otherwise onDeviceConnectTimeout, so every failure is reported as a timeout.
 */
package com.mf.mpos.api;

class DeviceConnectReturn implements IApiReturn {
    final MposMain main;

    DeviceConnectReturn(MposMain main_) {
        main = main_;
    }

    @Override
    public void OnReturn(Object obj) {
        MposMain.MposMainLongTask.ConnectResult res = (MposMain.MposMainLongTask.ConnectResult) obj;
        if (res.success) {
            main.listener.onDeviceConnected();
        } else {
            main.listener.onDeviceConnectTimeout();
        }
    }
}
