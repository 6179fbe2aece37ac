/*
 * Runnable that, when run, reports an unplugged device to the owner's listener if one is set.
 */
package com.newland.cswiper;

class UnpluggedNotifier implements Runnable {
	final CSwiperImpl owner;

	UnpluggedNotifier(CSwiperImpl o) {
		owner = o;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onDeviceUnplugged();
		}
	}

}
