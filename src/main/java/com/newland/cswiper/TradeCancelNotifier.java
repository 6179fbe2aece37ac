/*
 * Runnable that, when run, reports a cancelled trade to the owner's listener if one is set.
 */
package com.newland.cswiper;

class TradeCancelNotifier implements Runnable {
	final CSwiperImpl owner;

	TradeCancelNotifier(CSwiperImpl o) {
		owner = o;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onTradeCancel();
		}
		
	}
}
