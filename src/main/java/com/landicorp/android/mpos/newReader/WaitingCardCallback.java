/*
 * Handles the reader's wait-for-card phase. Progress messages become delegate notifications. Once
 * a card is detected, its type selects the reader's magnetic, IC or RF handler, which receives the
 * same four settings this callback was built with. Errors split into cancel, timeout or failure.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

class WaitingCardCallback implements BasicReaderListeners.WaitingCardListener {
	private final long timeout;
	private final boolean needsPin;
	private final boolean allowFallback;
	private final int retryCount;
	final LandiAbstractReader reader;

	WaitingCardCallback(LandiAbstractReader reader, long timeout, boolean needsPin, boolean allowFallback, int retryCount) {
		this.reader = reader;
		this.timeout = timeout;
		this.needsPin = needsPin;
		this.allowFallback = allowFallback;
		this.retryCount = retryCount;
	}

	@Override
	public void onError(int errCode, String message) {
		// Here cancel is checked before timeout, unlike the EMV and PIN callbacks. The codes are
		// distinct, so the order does not change the result.
		if (errCode == 0x8e11 || errCode == 0x8e12) {
			this.reader.readCardDelegate.cancelReadCard();
		} else if (errCode == 0x8e10) {
			this.reader.readCardDelegate.operaTimeOut();
		} else {
			this.reader.readCardDelegate.failReadCard();
		}
	}

	@Override
	public void onProgressMsg(String msg) {
		// Messages are matched as whole strings, ignoring case. Any other text, including one of
		// these with extra wording, is dropped without a delegate call.
		if (msg.equalsIgnoreCase("请刷卡或插入IC卡")) {
			this.reader.readCardDelegate.notifyReadCard();
		} else if (msg.equalsIgnoreCase("请插入IC卡")) {
			this.reader.readCardDelegate.insertICcard();
		} else if (msg.equalsIgnoreCase("请重刷")) {
			this.reader.readCardDelegate.reswipeCard();
		} else if (msg.equalsIgnoreCase("请刷卡或插入IC卡,设备电量低,请及时充电!")) {
			this.reader.readCardDelegate.notifyReadCardAndLowPower();
		}
	}

	@Override
	public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
		// The handlers get timeout, PIN flag, fallback flag and retry count in that order,
		// unchanged.
		if (cardType == BasicReaderListeners.CardType.MAGNETIC_CARD) {
			this.reader.proMagCard(this.timeout, this.needsPin, this.allowFallback, this.retryCount);
		} else if (cardType == BasicReaderListeners.CardType.IC_CARD) {
			this.reader.proIcCard(this.timeout, this.needsPin, this.allowFallback, this.retryCount);
		} else if (cardType == BasicReaderListeners.CardType.RF_CARD) {
			this.reader.proRfCard(this.timeout, this.needsPin, this.allowFallback, this.retryCount);
		} else {
			// A card type outside the three handled ones ends the read as failed.
			this.reader.readCardDelegate.failReadCard();
		}
	}
}
