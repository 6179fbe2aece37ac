/*
 * Device event listener that handles each event as a connection close: it casts the event, queues
 * the owner's connection-closed notifier on the owner's handler, and then closes the owner's
 * device. The handler argument passed to the callbacks is not used.
 */
package com.newland.cswiper;

import android.os.Handler;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.event.DeviceEvent;

class DeviceEventHandler implements
		com.newland.mtype.event.DeviceEventListener {

	final CSwiperImpl owner;

	DeviceEventHandler(CSwiperImpl o) {
		owner = o;
	}

	public void onConnectionClosed(ConnectionCloseEvent event, Handler handler) {

		owner.handler.post(owner.connectionClosedNotifier);
		owner.closeDevice();

	}

	@Override
	public Handler getUIHandler() {
		return null;
	}

	@Override
	public void onEvent(DeviceEvent event, Handler handler) {
		onConnectionClosed((ConnectionCloseEvent) event, handler);
	}
}
