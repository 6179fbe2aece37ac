/*
 * Runnable that tells the owner's listener an IC card was detected, skipping the call when no
 * listener is set.
 */
package com.newland.cswiper;

class DetectIccTask implements Runnable {
	final CSwiperImpl owner;

	DetectIccTask(CSwiperImpl owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.onDetectIcc();
		}
	}
}
