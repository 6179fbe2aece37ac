/*
 * Second step of connecting, run once the device has opened. On success it stores the device's
 * clientSN in the controller's ksnString and reports the connection as bonded. Any error is
 * reported as a connect timeout instead.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.commonClass.MPosDeviceInfo;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class DeviceInfoListener implements BasicReaderListeners.GetDeviceInfoListener {
    final DeviceOpenListener owner;

    DeviceInfoListener(DeviceOpenListener owner) {
        this.owner = owner;
    }

    @Override
    public void onError(int errorCode, String message) {
        this.owner.controller.swiperStateChangedListener.onConnectTimeout();
    }

    @Override
    public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
        this.owner.controller.ksnString = deviceInfo.clientSN;
        this.owner.controller.swiperStateChangedListener.onBluetoothBounded();
    }
}
