/*
 * Runnable that, when run, reports a timeout to the owner's listener if one is set.
 */
package com.newland.cswiper;

class TimeoutNotifier implements Runnable {
	final CSwiperImpl owner;

	TimeoutNotifier(CSwiperImpl o) {
		owner = o;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onTimeout();
		}
		
	}
}
