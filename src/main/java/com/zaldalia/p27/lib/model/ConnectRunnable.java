/*
 * Runs one connection attempt to a given address, choosing the classic or the BLE path by
 * manager.isBLE. When it finishes it clears manager.isConnecting, even if the attempt throws. The
 * classic path writes its outcome into manager.isConnected and conDevice and reports it with
 * conDeviceState. The BLE path only calls bleConDevice.connect and reports nothing itself.
 */
package com.zaldalia.p27.lib.model;

import android.os.SystemClock;

import com.zaldalia.p27.lib.util.DCCharUtils;

class ConnectRunnable implements Runnable
{
    final BlueManager manager;
    private final String address;

    ConnectRunnable(BlueManager manager, String address) {
        this.manager = manager;
        this.address = address;
    }

    // Classic Bluetooth connect: up to three attempts, 3 s apart.
    private void connectSync() {
        int i = 0;
        // i runs from 0 to 2, giving three attempts. A failed third attempt still sleeps 3 s
        // before the loop ends.
        while (i <= 2) {
            this.manager.connectDevice.connectDevice(this.address, BlueManager.mContext, BlueManager.connectOutTime);
            if (!(this.manager.connectDevice.isDeviceConnected())) {
                SystemClock.sleep(3000L);
                ++i;
                continue;
            }
            break;
        }
        if (this.manager.connectDevice.isDeviceConnected()) {
            DCCharUtils.showLogD("BlueManager", "连接" + this.address + "成功");
            this.manager.isConnected = true;
            this.manager.conDevice = this.manager.connectDevice.getConnDevice();
            this.manager.blueStateListener.conDeviceState(1, this.manager.conDevice);
            return;
        }
        this.manager.isConnected = false;
        DCCharUtils.showLogD("BlueManager", "连接" + this.address + "失败");
        // On failure, state 0 is reported with the previous conDevice, which may be null or an
        // earlier device.
        this.manager.blueStateListener.conDeviceState(0, this.manager.conDevice);
    }

    @Override
    public void run() {
        try {
            if (!this.manager.isBLE){
                this.connectSync();
            }else{
                this.manager.bleConDevice.connect(this.address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set in finally so the flag is also cleared after an exception, which is only
            // printed.
            this.manager.isConnecting = false;
        }
    }

}
