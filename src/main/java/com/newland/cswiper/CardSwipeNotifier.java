/*
 * Runnable that, when run, tells the owner's listener, if set, that a card swipe is awaited.
 */
package com.newland.cswiper;

class CardSwipeNotifier implements Runnable {
	final CSwiperImpl owner;

	CardSwipeNotifier(CSwiperImpl o) {
		owner = o;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onWaitingForCardSwipe();
		}
	}
}
