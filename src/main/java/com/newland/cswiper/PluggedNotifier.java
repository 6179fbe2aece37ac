/*
 * Reports a plugged-in device to the owner's listener, if set, then resets the owner's ksn to
 * empty.
 */
package com.newland.cswiper;

class PluggedNotifier implements Runnable {
	final CSwiperImpl owner;

	PluggedNotifier(CSwiperImpl o) {
		owner = o;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onDevicePlugged();
		}

		owner.ksn = "";
	}
}
