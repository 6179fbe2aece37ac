/*
 * Middle link of the IC card chain. Once EMV processing succeeds, it asks the reader to continue
 * the trade. It hands EmvContinueCallback the process result together with the select result,
 * cipher choice, PIN settings and pan value received from EmvStartCallback. Any error ends the
 * read as failed on the delegate.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.commonClass.MPosEMVProcessResult;
import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.basicCommand.CardHolderValidationStep;
import com.landicorp.mpos.readerBase.basicCommand.MPosCardHolderValidResult;

class EmvProcessCallback implements BasicReaderListeners.EMVProcessListener {

	private final boolean useCipher;
	private final MPosSelectApplicationResult selectResult;
	private final boolean needsPin;
	private final int pinLength;
	final EmvStartCallback owner;
	private final long pan;

	EmvProcessCallback(EmvStartCallback owner, boolean useCipher, MPosSelectApplicationResult selectResult, boolean needsPin, int pinLength,
                       long pan) {
		this.owner = owner;
		this.useCipher = useCipher;
		this.selectResult = selectResult;
		this.needsPin = needsPin;
		this.pinLength = pinLength;
		this.pan = pan;
	}

	@Override
	public void onEMVProcessSucc(MPosEMVProcessResult mPosEMVProcessResult) {
		// The validation result goes out already marked COMPLETE, with no other field set.
		MPosCardHolderValidResult cardHolderValidResult = new MPosCardHolderValidResult();
		cardHolderValidResult.setStep(CardHolderValidationStep.COMPLETE);
		this.owner.reader.getReaderImpl().EMVContinueTrade(cardHolderValidResult,
                new EmvContinueCallback(this, mPosEMVProcessResult, this.useCipher, this.selectResult, this.needsPin, this.pinLength, this.pan));
	}

	@Override
	public void onError(int errCode, String message) {
		this.owner.reader.readCardDelegate.failReadCard();
	}

}
