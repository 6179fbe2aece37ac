/*
 * Runnable that opens the Bluetooth link to one address while holding the owner's state object as
 * a lock. It announces connecting, then gives up unless the state is disconnected. Otherwise it
 * connects through the owner's connector and records the device, state and connected flag before
 * notifying success. A failed connect sets the state back to disconnected and reports failure. A
 * DeviceCloseListener bound to this task is registered, so a later link close reaches the owner.
 */
package com.newland.cswiper;

import android.util.Log;

import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

class ConnectBluetoothTask implements Runnable{
	final CSwiperImpl owner;
	final String address;
	ConnectBluetoothTask(CSwiperImpl owner, String address){
		this.owner = owner;
		this.address = address;
	}
	@Override
	public void run() {
		synchronized (owner.state) {
			Log.e("开始连接蓝牙", "connectBluetoothDevice");
			owner.notifyConnecting();
			// notifyConnecting has already been sent at this point, so a call while connecting or
			// connected announces connecting and then returns with no further callback.
			if (owner.state != CSwiperImpl.ConnectionState.STATE_DISCONNECTED) {
				Log.e("AudioDeviceInnerState.STATE_DISCONNECTED",
						"AudioDeviceInnerState.STATE_DISCONNECTED");
				return;
			}
			try {
				// 注册监听的时候，需要传入设置监听的listener
				owner.device = owner.connector.connect(owner.context, new BlueToothV100ConnParams(	address), new DeviceCloseListener(this));
				// State and flag are set before notifyConnected, so listeners called from it see a
				// connected owner.
				owner.state = CSwiperImpl.ConnectionState.STATE_CONNECTED;
				owner.connected = true;
				owner.notifyConnected();
			} catch (Exception e) {
				e.printStackTrace();
				owner.state = CSwiperImpl.ConnectionState.STATE_DISCONNECTED;
				owner.notifyConnectFailed();
			}
			Log.e("连接蓝牙结束", "connectBluetoothDevice");
		}
	}
}
