/*
 * Runnable that, when run, tells the owner's listener, if set, that a device is awaited.
 */
package com.newland.cswiper;

class WaitingNotifier implements Runnable {
	final CSwiperImpl owner;

	WaitingNotifier(CSwiperImpl o) {
		owner = o;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onWaitingForDevice();
		}

	}
}
