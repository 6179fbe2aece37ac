/*
 * Gathers the reader's connection events and the card's arrival and removal in its slot, one
 * method per event.
 */
package com.cylalix.usb.util;

import android.hardware.usb.UsbDevice;

/**
 * The USB events USBConnHandler hands on.
 */
public interface IUSBConn {
    void onUSBDevice_Found(UsbDevice usbDevice);

    void onUSBDevice_ConnectSuccess();

    void onUSBDevice_ConnectFail();

    void onUSBDevice_Disconnect();

    void onCardOn();

    void onCardOff();
}
