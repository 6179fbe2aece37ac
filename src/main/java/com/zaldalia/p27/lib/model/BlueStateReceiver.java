/*
 * Turns system Bluetooth broadcasts into updates of the shared BlueManager. For each discovery
 * result it skips known addresses. When manager.uuidList is set, it also requires a matching
 * service UUID. A passing device is wrapped in a DcBleDevice, appended to manager.devices and
 * reported with scanDeviceState(1, ...). ACL disconnects and the adapter switching off clear
 * isConnected and report conDeviceState(2, ...). The isisConnected flag links these two cases, so
 * after an adapter switch-off the following disconnect broadcast is not reported a second time.
 * Bond, scan-mode and pairing broadcasts are only logged, and every other action is ignored.
 */
package com.zaldalia.p27.lib.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.util.DCCharUtils;

class BlueStateReceiver extends BroadcastReceiver
{
    /**
     * Holds the most recently found device, overwritten by each ACTION_FOUND broadcast.
     */
    private BluetoothDevice device;
    final BlueManager manager;

    BlueStateReceiver(BlueManager blueManager) {
        this.manager = blueManager;
    }

    @Override
    @SuppressLint(value = "NewApi")
    public void onReceive(Context context, Intent intent) {
        String str = intent.getAction();
        Log.e("actionOnReceive",str);
        if (BluetoothDevice.ACTION_FOUND.equals(str)) {
            this.device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            String bleAddress = this.device.getAddress();
            if (!this.manager.ifAddressExist(bleAddress)) {
                String blueName = this.device.getName();
                DCCharUtils.showLogD("BlueManager", "搜寻到>>>Name::" + blueName + ">>>Address::getAddress::" + bleAddress);


                // When uuidList is null no filter applies, and every new address matches.
                boolean fFilterMatch = true;
                if(this.manager.uuidList != null) {
                    ParcelUuid uuidStrings[] = this.device.getUuids();
                    // getUuids returns only UUIDs already cached for the device, which can be none
                    // during discovery. With a filter set, such a device is dropped without being
                    // logged.
                    if (uuidStrings == null) {
                        return;
                    }

                    for (int i = 0; i < uuidStrings.length; i++) {
                        DCCharUtils.showLogD("BlueManager", "i::" + i + ">>>Uuid::" + uuidStrings[i]);
                    }

                    fFilterMatch = false;
                    // A device matches if any of its UUIDs equals any list entry, ignoring case,
                    // so upper-case list entries still match the lower-case text of
                    // UUID.toString(). The entries are cast to String, so the list must hold
                    // Strings.
                    for (int i = 0; i < uuidStrings.length; i++) {
                        String magicUuid = uuidStrings[i].toString();
                        for(Object element: this.manager.uuidList){
                            if (magicUuid.equalsIgnoreCase((String) element)) {
                                fFilterMatch = true;
                                break;
                            }
                        }
                        if (fFilterMatch){
                            break;
                        }
                    }
                }

                DCCharUtils.showLogD("BlueManager", "fFilterMatch::" + fFilterMatch);

                if(fFilterMatch) {
                    if (!manager.ifAddressExist(bleAddress)) {
                        DCCharUtils.showLogD("BlueManager", "onDeviceDiscovered...");

                        // A device without a name is listed under its address. The third argument
                        // is always empty here.
                        DcBleDevice device = new DcBleDevice(this.device.getName() == null ? this.device.getAddress() : this.device.getName(),
                                this.device.getAddress(), "");
                        this.manager.devices.add(device);
                        this.manager.blueStateListener.scanDeviceState(1, device);
                    }
                }
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(str)) {
            DCCharUtils.showLogD("BlueManager", "蓝牙连接断开");
            // Only the link of the device connected here counts; another device's is ignored.
            BluetoothDevice lost = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast without a device extra is treated as belonging to the connected device.
            if (lost != null && this.manager.conDevice != null
                    && !lost.getAddress().equalsIgnoreCase(this.manager.conDevice.getAddress())) {
                return;
            }
            if (this.manager.conDevice != null && !this.manager.isisConnected) {
                this.manager.isConnected = false;
                this.manager.blueStateListener.conDeviceState(2, this.manager.conDevice);
            }
            // The flag set by the adapter switching off suppresses only the next disconnect report
            // and is cleared here.
            if (this.manager.isisConnected) {
                this.manager.isisConnected = false;
            }
        } else {
            String msg;
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(str)) {
                msg = "ACTION_BOND_MSG_CHANGED。。。";
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(str)) {
                msg = "ACTION_SCAN_MODE_CHANGED";
            } else {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(str)) {
                    // A missing extra yields 0, which is not STATE_OFF, so nothing changes.
                    int bleState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
                    DCCharUtils.showLogD("BlueManager", "ACTION_MSG_CHANGED>>>bleState::" + bleState);
                    if (bleState == BluetoothAdapter.STATE_OFF) {
                        this.manager.isisConnected = true;
                        this.manager.isConnected = false;
                        if (this.manager.conDevice != null) {
                            this.manager.blueStateListener.conDeviceState(2, this.manager.conDevice);
                        }
                    }
                    // Other adapter states, such as turning on, on or turning off, end here
                    // without a log.
                    return;
                }
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(str)) {
                    msg = "PAIRING_REQUEST...";
                } else {
                    return;
                }
            }

            DCCharUtils.showLogD("BlueManager", msg);
        }
    }
}
