/*
 * Forwards controller plug events to the driver: unplugging calls closed() on the driver's current
 * listener, and plugging in is ignored.
 */
package com.mf.mpos.yeepay;

import com.mf.mpos.pub.Controler;

/**
 * 设备拔出时通知当前监听器
 */
class PlugEventForwarder implements Controler.IControlerListener {
    final MposDrivermf driver;

    PlugEventForwarder(MposDrivermf driver) {
        this.driver = driver;
    }

    @Override
    public void device_Plugin(String device_name) {}

    @Override
    public void device_Plugout(String device_name) {
        // The listener is read when the event arrives.
        driver.currentlistener.closed();
    }
}
