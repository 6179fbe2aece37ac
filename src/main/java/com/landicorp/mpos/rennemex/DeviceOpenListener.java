/*
 * First step of connecting. A successful open asks the shared reader for device info and hands the
 * answer to DeviceInfoListener. A failed open is reported as a connect timeout.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

class DeviceOpenListener implements BasicReaderListeners.OpenDeviceListener {
    final CLDSwiperController controller;

    DeviceOpenListener(CLDSwiperController controller) {
        this.controller = controller;
    }

    @Override
    public void openSucc() {
        CLDSwiperController.mBasicReader.getDeviceInfo(new DeviceInfoListener(this));
    }

    @Override
    public void openFail() {
        this.controller.swiperStateChangedListener.onConnectTimeout();
    }
}
