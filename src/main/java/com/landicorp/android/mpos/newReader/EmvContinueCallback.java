/*
 * Final link of the IC card EMV chain, which runs EmvStartCallback, then EmvProcessCallback, then
 * this class. When the reader asks to go online, it builds an MposCardInfo from the process
 * result, the selected track 2 and the returned DOL. It then either collects a PIN through
 * IcPinCallback or goes straight to the reader's TUSN step. Any other continue option, or an
 * error, is reported to the delegate as a failed read. The cipher choice, PIN settings and pan
 * value are passed down unchanged from EmvStartCallback.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.commonClass.MPosEMVContinueTradeResult;
import com.landicorp.mpos.commonClass.MPosEMVProcessResult;
import com.landicorp.mpos.commonClass.MPosInputPinDataIn;
import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

class EmvContinueCallback implements BasicReaderListeners.EMVContinueTradeListener {

	private final MPosEMVProcessResult processResult;
	private final boolean useCipher;
	private final MPosSelectApplicationResult selectResult;
	private final boolean needsPin;
	private final int pinLength;
	final EmvProcessCallback owner;
	private final long pan;

	EmvContinueCallback(EmvProcessCallback owner, MPosEMVProcessResult processResult, boolean useCipher, MPosSelectApplicationResult selectResult, boolean needsPin, int pinLength, long pan) {
		this.owner = owner;
		this.processResult = processResult;
		this.useCipher = useCipher;
		this.selectResult = selectResult;
		this.needsPin = needsPin;
		this.pinLength = pinLength;
		this.pan = pan;
	}

	@Override
	public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult mPosEMVContinueTradeResult) {
		// Only an online request yields card data; every other continue option ends the read as
		// failed.
		if (mPosEMVContinueTradeResult.getOption() == MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) {
			MposCardInfo cardInfo = new MposCardInfo();
			cardInfo.setAccount(this.processResult.getPan());
			cardInfo.setCardHolderName(this.processResult.getCardHolderName());
			// useCipher picks the encrypted track 2 over the plain one. The magnetic path makes
			// the same choice when PanCallback picks a track data request.
			String trackData = this.useCipher ? this.selectResult.getTracke2Cipher() : this.selectResult.getTrack2();
			cardInfo.setTrack2Data(trackData);
			cardInfo.setIcCardSeqNumber(this.processResult.getPanSerial());
			cardInfo.setIcTag55Data(mPosEMVContinueTradeResult.getDol());
			cardInfo.setCardType(BasicReaderListeners.CardType.IC_CARD);
			cardInfo.setCardExpDate(this.processResult.getExpireData());
			// The delegate hears notifyInputPin before the reader's PIN entry starts.
			// IcPinCallback later attaches the PIN block and continues to getTusnStep.
			if (this.needsPin) {
				this.owner.owner.reader.readCardDelegate.notifyInputPin();
				// The pan value is zero-padded to at least twelve digits before hex conversion, so
				// 1234 becomes "000000001234". pinLength is narrowed to a byte, so a value such as
				// 300 wraps to 44.
				MPosInputPinDataIn pinData = MposLibUtils.createMPosInputPinDataIn((byte)1, (byte)0, (byte) this.pinLength,
                        StringUtil.hexStr2Bytes(String.format("%012d", Long.valueOf(this.pan))), this.processResult.getPan());
				this.owner.owner.reader.getReaderImpl().inputPin(pinData, new IcPinCallback(this, cardInfo));
			} else {
				this.owner.owner.reader.getTusnStep(cardInfo);
			}
		} else {
			this.owner.owner.reader.readCardDelegate.failReadCard();
		}

	}

	@Override
	public void onError(int errCode, String message) {
		this.owner.owner.reader.readCardDelegate.failReadCard();
	}

}
