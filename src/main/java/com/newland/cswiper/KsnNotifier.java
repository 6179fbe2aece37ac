/*
 * Runnable that passes the owner's stored ksn to the listener's KSN-completed callback, if set.
 */
package com.newland.cswiper;

class KsnNotifier implements Runnable {
	final CSwiperImpl owner;

	KsnNotifier(CSwiperImpl o) {
		owner = o;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onGetKsnCompleted(owner.ksn);
		}
	}

}
