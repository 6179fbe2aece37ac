/*
 * Reports the owner's currentError code and message to the listener, if set, then clears
 * currentError.
 */
package com.newland.cswiper;

class ErrorNotifier implements Runnable {
	final CSwiperImpl owner;

	ErrorNotifier(CSwiperImpl o) {
		owner = o;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onError(owner.currentError.code, owner.currentError.message);
		}
		
		owner.currentError = null;
	}
}
