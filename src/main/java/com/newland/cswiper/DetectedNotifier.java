/*
 * Runnable that, when run, reports a detected device to the owner's listener if one is set.
 */
package com.newland.cswiper;

class DetectedNotifier implements Runnable {
	final CSwiperImpl owner;

	DetectedNotifier(CSwiperImpl o) {
		owner = o;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onDeviceDetected();
		}
	}

}
