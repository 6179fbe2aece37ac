/*
 * Receives BLE scan results and reports each newly seen device once to the search listener.
 * mSearchDeviceMap does two jobs: null means no search is active, and its address keys drop
 * repeated advertisements from one device. A first sighting is wrapped in a DeviceInfo carrying
 * name, address, RSSI and raw scan record.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;

class LeDeviceScanner implements BluetoothAdapter.LeScanCallback {

    final LEBluetoothManager leManager;

    LeDeviceScanner(LEBluetoothManager leManager) {
        this.leManager = leManager;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (null == leManager.mSearchDeviceMap) {
            return;
        }

        if (leManager.mSearchDeviceMap.containsKey(device.getAddress())) {
            return;
        }


        // The address is recorded before the listener is checked. A device seen while the weakly
        // held listener is gone is therefore not reported again for as long as the map keeps that
        // entry.
        leManager.mSearchDeviceMap.put(device.getAddress(), device.getName());

        DeviceInfo devInfo = new DeviceInfo();
        devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH_LOW_ENERGY_VENDOR_RAW);
        devInfo.setName(device.getName());
        devInfo.setIdentifier(device.getAddress());
        devInfo.setRSSI(rssi);
        devInfo.setScanRecord(scanRecord);

        CommunicationManagerBase.DeviceSearchListener deviceSearchListener = leManager.mWeakRefDeviceSearchLsn.get();
        if (null != deviceSearchListener) {
            Log.i("LEBluetoothManager", "Name = " + device.getName() + " address = " + device.getAddress() + " rssi = " + rssi + " scanRecord = " + StringUtil.byte2HexStr(scanRecord));
            deviceSearchListener.discoverOneDevice(devInfo);

        }

    }

}
