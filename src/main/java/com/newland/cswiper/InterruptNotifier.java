/*
 * Runnable that, when run, reports an interruption to the owner's listener if one is set.
 */
package com.newland.cswiper;

class InterruptNotifier implements Runnable {
	final CSwiperImpl owner;

	InterruptNotifier(CSwiperImpl o) {
		owner = o;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onInterrupted();
		}
		
	}

}
