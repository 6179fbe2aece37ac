/*
 * Runnable that hands the owner's stored CardData to the listener's onDecodeCompleted and then
 * clears it, so each read is delivered at most once.
 */
package com.newland.cswiper;

class SwipeCompleteTask implements Runnable {
	final CSwiperImpl owner;

	SwipeCompleteTask(CSwiperImpl owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.listener != null && owner.cardData != null) {
			// The first argument is always empty. Track 2 and track 3 text are joined, so 38 and
			// 48 hex characters give 86. The KSN is passed alone and again joined with psam.
			owner.listener.onDecodeCompleted(
					"",
					owner.cardData.getKsn(),
					owner.cardData.getTrack2Data()
							+ owner.cardData.getTrack3Data(),
					owner.cardData.getLenTrack1(),
					owner.cardData.getLenTrack2(),
					owner.cardData.getLenTrack3(), owner.cardData.getRandomNum(),
					owner.cardData.getMaskedPan(),
					owner.cardData.getValidThru(),
					owner.cardData.getHolderName(), owner.cardData.getStrMac(),
					owner.cardData.getKsn() + owner.cardData.getPsam(),
					owner.cardData.getIcData(), owner.cardData.isIcCard(),
					owner.cardData.getPinblock(),
					owner.cardData.getHandBrushWay());
		}
		// Cleared even when no listener is set, so that read is simply dropped.
		owner.cardData = null;

	}
}
