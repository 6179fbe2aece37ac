/*
 * Receives device plug events from Controler once MFPosManager installs it as Controler.listener;
 * a plug-in is only logged, while a plug-out is logged and reported to the delegate as
 * onDeviceDisConnected.
 */
package com.mf.mpos.pos;

import android.util.Log;

import com.mf.mpos.pub.Controler;

class PosControlListener implements Controler.IControlerListener {
    final MFPosManager manager;
    final PosManagerDelegate delegate;
    PosControlListener(MFPosManager manager_,PosManagerDelegate delegate_){
        manager=manager_;
        delegate=delegate_;
    }
    @Override
    public void device_Plugin(String mac) {
        Log.i(MFPosManager.TAG, "listener device_Plugin " + mac);
    }

    @Override
    public void device_Plugout(String mac) {
        Log.i(MFPosManager.TAG,"listener device_Plugout " + mac);
        delegate.onDeviceDisConnected();
    }
}
