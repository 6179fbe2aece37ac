/*
 * Turns Bluetooth discovery broadcasts into DeviceInfo reports for the no-ack manager, sharing its
 * search state, device map, bonded set and listener. DISCOVERY_STARTED sets sSearchState to START,
 * and only while it is START are FOUND results reported and a FINISHED result handled. Each found
 * device is reported once per name, because sBtDevMap records name to address after each report
 * and a known name suppresses later results. FINISHED resets the state to NOTSTART, fires
 * discoverComplete while isSearchComplete is false, and unregisters the manager's sReceiver from
 * the search context.
 */
package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

class DiscoveryReceiver extends BroadcastReceiver {
    final BluetoothManager_noAck noAckManager;

    DiscoveryReceiver(BluetoothManager_noAck outer) {
        noAckManager = outer;
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // FOUND broadcasts that arrive before DISCOVERY_STARTED, or after FINISHED has reset the
        // state, are ignored.
        if (noAckManager.sSearchState == BluetoothManager_noAck.BluezSearchDeviceState.START
                && BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothLog.w("BluetoothCommManager_noAck", "find Device:" + device.getName() + ",address:" + device.getAddress());
            // From API 18 getType is available: classic, dual and unknown types are reported under
            // their own name, while any other type, such as low energy only, is reported only in
            // test mode and under a suffixed name.
            if (Build.VERSION.SDK_INT >= 18) {
                BluetoothLog.w("BluetoothCommManager_noAck", " api level>=18,level=:" + Build.VERSION.SDK_INT);
                int type = device.getType();
                BluetoothLog.w("BluetoothCommManager_noAck", " device type:" + type);
                if (type == BluetoothDevice.DEVICE_TYPE_UNKNOWN || type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    // Duplicates are detected by name, not by address, so a second device with the
                    // same name as one already reported is dropped.
                    if (noAckManager.sBtDevMap.containsKey(device.getName())) {
                        BluetoothLog.e("BluetoothCommManager_noAck", "Repeat find Device:" + device.getName());
                        return;
                    }
                    // Without a listener the device is neither reported nor recorded in sBtDevMap,
                    // so a later FOUND broadcast can still report it once a listener is set.
                    if (noAckManager.sDeviceSearchListener == null) {
                        return;
                    }
                    DeviceInfo dev = new DeviceInfo();
                    dev.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                    dev.setName(device.getName());
                    dev.setIdentifier(device.getAddress());
                    // When bondedDevices is null the paired status is not set and stays at the
                    // DeviceInfo default; otherwise it reflects membership in that set, which
                    // compares devices with BluetoothDevice.equals.
                    if (noAckManager.bondedDevices == null) {
                        BluetoothLog.d("BluetoothCommManager_noAck", "bondedDevices=null");
                    } else {
                        if (!noAckManager.bondedDevices.contains(device)) {
                            dev.setBtPairedStatus(false);
                            BluetoothLog.d("BluetoothCommManager_noAck", "this device not paired");
                        } else {
                            dev.setBtPairedStatus(true);
                            BluetoothLog.d("BluetoothCommManager_noAck", "this device paired");
                        }
                    }
                    noAckManager.sDeviceSearchListener.discoverOneDevice(dev);
                    // Recorded only after the listener call, so later broadcasts for this name
                    // stop at the name check above.
                    noAckManager.sBtDevMap.put(device.getName(), device.getAddress());
                } else {
                    BluetoothLog.w("BluetoothCommManager_noAck", "isTestMode=" + BluetoothManager_noAck.isTestMode);
                    if (BluetoothManager_noAck.isTestMode)
                    {
                        // The suffix keeps the test-mode entry apart in sBtDevMap: a device named
                        // X is reported and keyed as X-LE-4.0, so it does not collide with a
                        // classic device named X.
                        String name = device.getName() + "-LE-4.0";
                        BluetoothLog.w("BluetoothCommManager_noAck", "find Device:" + name + ",address:" + device.getAddress());
                        if (noAckManager.sBtDevMap.containsKey(name)) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "Repeat find Device:" + name);
                            return;
                        }
                        if (noAckManager.sDeviceSearchListener == null) {
                            return;
                        }
                        DeviceInfo dev = new DeviceInfo();
                        dev.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                        dev.setName(name);
                        dev.setIdentifier(device.getAddress());
                        if (noAckManager.bondedDevices == null) {
                            BluetoothLog.d("BluetoothCommManager_noAck", "bondedDevices=null");
                        } else {
                            if (!noAckManager.bondedDevices.contains(device)) {
                                dev.setBtPairedStatus(false);
                                BluetoothLog.d("BluetoothCommManager_noAck", "this device not paired");
                            } else {
                                dev.setBtPairedStatus(true);
                                BluetoothLog.d("BluetoothCommManager_noAck", "this device paired");
                            }
                        }
                        noAckManager.sDeviceSearchListener.discoverOneDevice(dev);
                        noAckManager.sBtDevMap.put(name, device.getAddress());
                    }
                }
            } else {
                // Below API 18 getType cannot be called, so every found device takes the classic
                // path with no type filter.
                BluetoothLog.w("BluetoothCommManager_noAck", " api level<18,level=:" + Build.VERSION.SDK_INT);
                if (noAckManager.sBtDevMap.containsKey(device.getName())) {
                    BluetoothLog.e("BluetoothCommManager_noAck", "Repeat find Device:" + device.getName());
                    return;
                }
                if (noAckManager.sDeviceSearchListener == null) {
                    return;
                }
                DeviceInfo dev = new DeviceInfo();
                dev.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                dev.setName(device.getName());
                dev.setIdentifier(device.getAddress());
                if (noAckManager.bondedDevices == null) {
                    BluetoothLog.d("BluetoothCommManager_noAck", "bondedDevices=null");
                } else {
                    if (!noAckManager.bondedDevices.contains(device)) {
                        dev.setBtPairedStatus(false);
                        BluetoothLog.d("BluetoothCommManager_noAck", "this device not paired");
                    } else {
                        dev.setBtPairedStatus(true);
                        BluetoothLog.d("BluetoothCommManager_noAck", "this device paired");
                    }
                }
                noAckManager.sDeviceSearchListener.discoverOneDevice(dev);
                noAckManager.sBtDevMap.put(device.getName(), device.getAddress());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            BluetoothLog.e("BluetoothCommManager_noAck", "start search!");
            // Setting START here is what enables the FOUND branch above and the FINISHED branch
            // below.
            noAckManager.sSearchState = BluetoothManager_noAck.BluezSearchDeviceState.START;
        } else if (noAckManager.sSearchState == BluetoothManager_noAck.BluezSearchDeviceState.START && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            BluetoothLog.e("BluetoothCommManager_noAck", "BluetoothAdapter.ACTION_DISCOVERY_FINISHED!");
            noAckManager.sSearchState = BluetoothManager_noAck.BluezSearchDeviceState.NOTSTART;
            // isSearchComplete is set only after the listener call, so discoverComplete fires once
            // while the flag stays true.
            if (noAckManager.sDeviceSearchListener != null && !noAckManager.isSearchComplete) {
                BluetoothLog.e("BluetoothCommManager_noAck", "complete search!");
                noAckManager.sDeviceSearchListener.discoverComplete();
                noAckManager.isSearchComplete = true;
            }
            if (noAckManager.sSearchDeviceContext != null) {
                try {
                    // Android throws IllegalArgumentException when unregistering a receiver that
                    // is not registered; that case and any other exception are only logged, so the
                    // broadcast handling still ends normally.
                    noAckManager.sSearchDeviceContext.unregisterReceiver(noAckManager.sReceiver);
                } catch (IllegalArgumentException e) {
                    String msg = "Receiver not registered--6--";

                    BluetoothLog.w("BluetoothCommManager_noAck", msg);
                } catch (Exception e) {
                    String msg = "--unknown Exception catched--8--";

                    BluetoothLog.w("BluetoothCommManager_noAck", msg);
                }
            } else {
                BluetoothLog.e("BluetoothCommManager_noAck", "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
            }
        }
    }
}
