/*
 * Receives the device library's connection-close event for a link opened by ConnectBluetoothTask
 * and tears the owner down. It logs whether the close succeeded or carried an exception. It then
 * posts the finished runnable to the owner's handler, releases the owner and clears its connected
 * flag.
 */
package com.newland.cswiper;

import android.os.Handler;
import android.util.Log;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.event.DeviceEventListener;

class DeviceCloseListener implements DeviceEventListener<ConnectionCloseEvent> {
	final ConnectBluetoothTask owner;
	DeviceCloseListener(ConnectBluetoothTask connectTask){
		owner = connectTask;
	}
	@Override
	public void onEvent(ConnectionCloseEvent event, Handler handler) {
		onConnectionClosed(event, handler);
	}
	@Override
	@Deprecated
	public Handler getUIHandler() {
		return null;
	}
	public void onConnectionClosed(ConnectionCloseEvent e, Handler handler) {
		if (e.isSuccess()) {
			Log.e("连接成功", "user to disconnect device!");
		}else{
			Log.e("device try to disconnect!meeting error!", ""+e.getException());
		}
		owner.owner.handler.post(owner.owner.finishedRunnable);
		owner.owner.release();
		// Cleared last; afterwards OpenCardReaderTask and StateCheckTask take their not-connected
		// branches.
		owner.owner.connected = false;
	}
}
