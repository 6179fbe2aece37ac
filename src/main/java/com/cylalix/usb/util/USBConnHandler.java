/*
 * Turns Message.what codes into IUSBConn callbacks: 1 device found, 2 connect success, 3 connect
 * fail, 4 disconnect, 6 card on, 7 card off. Other codes are ignored. dispatchMessage is
 * overridden without calling super, so handleMessage is never reached.
 */
package com.cylalix.usb.util;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;

public abstract class USBConnHandler extends Handler implements IUSBConn{


    @Override
    public void dispatchMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case 6:
                onCardOn();
                break;
            case 7:
                onCardOff();
                break;
            case 3:
                onUSBDevice_ConnectFail();
                break;
            case 2:
                onUSBDevice_ConnectSuccess();
                break;
            case 4:
                onUSBDevice_Disconnect();
                break;
            case 1:
    			// A null obj is passed on as a null device rather than being cast.
    			Object usbObj = msg.obj;
    			UsbDevice usbDevice = null;
    			if (usbObj != null) {
    				usbDevice = (UsbDevice) usbObj;
    			}
                onUSBDevice_Found(usbDevice);
                break;
        }
    }
}
