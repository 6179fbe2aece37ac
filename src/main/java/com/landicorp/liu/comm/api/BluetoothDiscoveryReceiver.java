/*
 * Turns Android Bluetooth discovery broadcasts into search-listener callbacks, reading and writing
 * the fields of a BluetoothManager directly. A discovery-started broadcast sets the manager's
 * search state to START. Found-device and discovery-finished broadcasts are acted on only while
 * that state holds. Each found device becomes a DeviceInfo sent to the listener once per address,
 * with sBtDevMap (name to address) used to skip repeats. On finish it stops the scan timeout
 * timer, unregisters the manager's sReceiver, resets the state to NOTSTART and fires
 * discoverComplete once, guarded by isSearchComplete.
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

class BluetoothDiscoveryReceiver extends BroadcastReceiver {

	/**
	 * Holds the search state, device map, bonded set, listener, timer and context that this
	 * receiver updates; the receiver keeps no state of its own.
	 */
	final BluetoothManager manager;

    BluetoothDiscoveryReceiver(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    @SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A found device is handled only after a discovery-started broadcast has set START, which
        // happens in the branch further down.
        if (manager.sSearchState == BluetoothManager.BluezSearchDeviceState.START
                && BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice remoteDevice = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            BluetoothLog.w("BluetoothCommManager",
                    "find Device:" + remoteDevice.getName() +  ",address:" + remoteDevice.getAddress());

            // BluetoothDevice.getType exists only from API level 18, so older devices cannot be
            // split by type and take the plain path at the end.
            int api = Build.VERSION.SDK_INT;
            if (api >= 18) {// 4.3 && Smart4.0
                BluetoothLog.w("BluetoothCommManager", " api level>=18,level=:" + api);
                // Per the BluetoothDevice constants, 0 is unknown, 1 classic, 2 low energy and 3
                // dual, so the branch below catches low-energy-only devices.
                int t = remoteDevice.getType();
                BluetoothLog.w("BluetoothCommManager", " device type:" + t);
                // Device types other than 0, 1 and 3 are only reported in test mode
                if (t != 0 && t != 1 && t != 3) {
                    BluetoothLog.w("BluetoothCommManager", "isTestMode=" + BluetoothManager.isTestMode);
                    if (BluetoothManager.isTestMode) {
                        String deviceName = remoteDevice.getName();
                        String devSmart = "-LE-4.0";
                        // Low-energy devices are reported with a suffix: a device named "Pad" is
                        // reported as "Pad-LE-4.0". A null name gives "null-LE-4.0" through string
                        // concatenation.
                        String name = deviceName + devSmart;
                        BluetoothLog.w("BluetoothCommManager", "find Device:" + name + ",address:" + remoteDevice.getAddress());

                        // Repeats are found by address among the map's values, not by key. The
                        // address alone decides whether a device counts as new.
                        if (!manager.sBtDevMap.containsValue(remoteDevice.getAddress())) {
                            // With no listener the event is dropped before the map put, so this
                            // device is not recorded and can still be reported by a later
                            // broadcast.
                            if (manager.sDeviceSearchListener == null) {
                                return;
                            }
                            DeviceInfo info = new DeviceInfo();
                            info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                            info.setName(name);
                            info.setIdentifier(remoteDevice.getAddress());

                            // When bondedDevices is null, setBtPairedStatus is never called, and
                            // the DeviceInfo keeps whatever default it has.
                            if (manager.bondedDevices != null) {
                                if (manager.bondedDevices.contains(remoteDevice)) {
                                    info.setBtPairedStatus(true);
                                    BluetoothLog.d("BluetoothCommManager", "this device paired");
                                } else {
                                    info.setBtPairedStatus(false);
                                    BluetoothLog.d("BluetoothCommManager", "this device not paired");
                                }
                            } else {
                                BluetoothLog.d("BluetoothCommManager",
                                        "bondedDevices=null");
                            }
                            // The listener runs before the map put. If the callback throws, the
                            // device stays unrecorded and may be reported again.
                            manager.sDeviceSearchListener.discoverOneDevice(info);
                            // Keyed by the suffixed name, so the same device's plain and suffixed
                            // names would be separate keys.
                            manager.sBtDevMap.put(name, remoteDevice.getAddress());
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "Repeat find Device:"
                                    + remoteDevice.getName()
                                    + devSmart);
                        }
                    }
                } else {

                    // Unknown, classic and dual devices follow the same rules as the low-energy
                    // path, but use the plain device name with no suffix.
                    if (!manager.sBtDevMap.containsValue(remoteDevice.getAddress())) {
                        if (manager.sDeviceSearchListener == null) {
                            return;
                        }
                        DeviceInfo info = new DeviceInfo();
                        info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                        info.setName(remoteDevice.getName());
                        info.setIdentifier(remoteDevice.getAddress());


                        if (manager.bondedDevices == null) {
                            BluetoothLog.d("BluetoothCommManager","bondedDevices=null");
                        } else {
                            if (manager.bondedDevices.contains(remoteDevice)) {
                                info.setBtPairedStatus(true);
                                BluetoothLog.d("BluetoothCommManager","this device paired");
                            } else {
                                info.setBtPairedStatus(false);
                                BluetoothLog.d("BluetoothCommManager","this device not paired");
                            }
                        }

                        manager.sDeviceSearchListener.discoverOneDevice(info);
                        // Keyed by the plain name. A null name becomes a null key if the map type
                        // permits one.
                        manager.sBtDevMap.put(remoteDevice.getName(), remoteDevice.getAddress());
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "Repeat find Device:"
                                + remoteDevice.getName());
                    }

                }
            } else {
                // Below API 18 every found device is reported under its plain name, with the same
                // repeat and pairing checks as the typed paths.
                BluetoothLog.w("BluetoothCommManager", " api level<18,level=:" + api);

                if (!manager.sBtDevMap.containsValue(remoteDevice.getAddress())) {
                    if (manager.sDeviceSearchListener == null) {
                        return;
                    }
                    DeviceInfo info = new DeviceInfo();
                    info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
                    info.setName(remoteDevice.getName());
                    info.setIdentifier(remoteDevice.getAddress());
                    if (manager.bondedDevices == null) {
                        BluetoothLog.d("BluetoothCommManager","bondedDevices=null");
                    } else {
                        if (manager.bondedDevices.contains(remoteDevice)) {
                            info.setBtPairedStatus(true);
                            BluetoothLog.d("BluetoothCommManager","this device paired");
                        } else {
                            info.setBtPairedStatus(false);
                            BluetoothLog.d("BluetoothCommManager","this device not paired");
                        }
                    }
                    manager.sDeviceSearchListener.discoverOneDevice(info);
                    manager.sBtDevMap.put(remoteDevice.getName(), remoteDevice.getAddress());
                } else {
                    BluetoothLog.e("BluetoothCommManager", "Repeat find Device:"
                            + remoteDevice.getName());
                }

            }

        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            BluetoothLog.e("BluetoothCommManager", "start search!");
            // The started action is handled whatever the current state is. Setting START here
            // enables both found-device handling and finished handling.
            manager.sSearchState = BluetoothManager.BluezSearchDeviceState.START;
        } else if (manager.sSearchState == BluetoothManager.BluezSearchDeviceState.START
                && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Discovery ended by itself, so the timeout timer is stopped and cleared. Clearing it
            // lets this null check fail safely if the branch runs again.
            if(null!=manager.mScanTimeoutTimer){
                BluetoothLog.w("BluetoothCommManager","cancel mScanTimeoutTimer--11");
                manager.mScanTimeoutTimer.cancel();
                manager.mScanTimeoutTimer=null;
            }

            if(null!= manager.sSearchDeviceContext){
                // Context.unregisterReceiver throws IllegalArgumentException when the receiver is
                // not registered, so an unregister that was already done is only logged.
                try {
                    manager.sSearchDeviceContext.unregisterReceiver(manager.sReceiver);
                } catch (IllegalArgumentException iae) {
                    BluetoothLog.w("BluetoothCommManager", "Receiver not registered--6--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--8--");
                }
            }
            else{
                BluetoothLog.e("BluetoothCommManager", "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
            }


            // Back to NOTSTART, so further found or finished broadcasts are ignored until the next
            // started broadcast.
            manager.sSearchState = BluetoothManager.BluezSearchDeviceState.NOTSTART;
            BluetoothLog.w("BluetoothCommManager","BluetoothAdapter.ACTION_DISCOVERY_FINISHED! isSearchComplete:" +
                    manager.isSearchComplete);
            // isSearchComplete limits discoverComplete to one call. Nothing here sets it back to
            // false, so a later search reports completion only if the flag was cleared first.
            if (manager.sDeviceSearchListener != null && !(manager.isSearchComplete)) {
                BluetoothLog.w("BluetoothCommManager", "complete search!");
                manager.isSearchComplete = true;
                manager.sDeviceSearchListener.discoverComplete();
            }
        }
    }

}
