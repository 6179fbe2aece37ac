/*
 * Receives device events from the payment SDK and logs only the closed event; it builds its card
 * listener, passing itself in.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.yeepay.mpos.support.MposCardListener;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposDeviceEventListener;

/**
* 設備事件
*/
final class DeviceEventLogger implements MposDeviceEventListener {

    /**
     * Field initializers run before the constructor body, so this listener exists as soon as
     * construction starts.
     */
    MposCardListener cardListener = new CardInfoLogger(this);

    DeviceEventLogger()
    {}

    @Override
    public void fail(String message) {

    }

    @Override
    public void success(MposDevice device) {

    }

    @Override
    public void closed() {
        Log.v(MposDrivermf.TAG, "MposDeviceEventListener closed");
    }
}
