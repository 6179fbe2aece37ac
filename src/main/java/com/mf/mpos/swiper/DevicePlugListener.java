/*
 * Receives device plug events from Controler once the controller's constructor installs it as the
 * static listener. It logs each event and forwards it as onDevicePlugged or onDeviceUnplugged.
 */
package com.mf.mpos.swiper;

import android.util.Log;

import com.mf.mpos.pub.Controler;

class DevicePlugListener implements Controler.IControlerListener {


    final CMFSwiperController controller;

    DevicePlugListener(CMFSwiperController controller) {
        this.controller = controller;

    }

    @Override
    public void device_Plugin(String s) {
        Log.i(controller.TAG, "listener device_Plugin " + s);
        controller.listener.onDevicePlugged();
    }

    @Override
    public void device_Plugout(String s) {
        Log.i(controller.TAG, "listener device_Plugout "+s);
        controller.listener.onDeviceUnplugged();
    }


}
