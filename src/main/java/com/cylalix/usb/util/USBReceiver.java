/*
 * Turns USB broadcasts into numbered messages on the given Handler, so the code that acts on them
 * runs on that handler's thread, not in the receiver.
 */
package com.cylalix.usb.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * Posts the answer to the permission request (2 granted, 3 refused) and the reader's removal (4).
 */
public class USBReceiver extends BroadcastReceiver {
    private final Handler handler;

    public USBReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action falls through both tests and posts nothing.
        if (USBUtil.ACTION_USB_PERMISSION.equals(action)) {
            // A missing extra reads as false, so it posts 3, the same as a refusal.
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            handler.obtainMessage(granted ? 2 : 3).sendToTarget();
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            handler.obtainMessage(4).sendToTarget();
        }
    }
}
