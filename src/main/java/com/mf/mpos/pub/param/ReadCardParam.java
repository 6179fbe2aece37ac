package com.mf.mpos.pub.param;

import com.mf.mpos.pub.CommEnum;

import java.util.List;

/**
 * What Controler.ReadCard hands the reader: amount, transaction, whether a PIN is asked for, the
 * EMV tags wanted back, and the serial number (lsh) of the transaction.
 */
public class ReadCardParam {

	/** Told of the reader's progress: 1 waiting for a card, 2 a chip card found. */
	public interface onStepListener {
		void onStep(byte step);
	}

	/**
	 * 0 until set.
	 */
	long amount;
	/**
	 * Empty, not null, until set; lsh likewise.
	 */
	String transName = "";
	/**
	 * A sale unless set otherwise.
	 */
	CommEnum.TRANSTYPE transType = CommEnum.TRANSTYPE.FUNC_SALE;
	boolean pinInput;
	onStepListener onSteplistener;
	/**
	 * Null unless setTags is called.
	 */
	List<byte[]> tags;
	String lsh = "";

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public String getTransName() {
		return transName;
	}

	public void setTransName(String transName) {
		this.transName = transName;
	}

	public CommEnum.TRANSTYPE getTransType() {
		return transType;
	}

	public void setTransType(CommEnum.TRANSTYPE transType) {
		this.transType = transType;
	}

	public boolean isPinInput() {
		return pinInput;
	}

	public void setPinInput(boolean pinInput) {
		this.pinInput = pinInput;
	}

	public onStepListener getOnSteplistener() {
		return onSteplistener;
	}

	public void setOnSteplistener(onStepListener onSteplistener) {
		this.onSteplistener = onSteplistener;
	}

	public List<byte[]> getTags() {
		return tags;
	}

	public void setTags(List<byte[]> tags) {
		// The caller's list itself is kept, so later changes to it show through here.
		this.tags = tags;
	}

	public String getLsh() {
		return lsh;
	}

	public void setLsh(String lsh) {
		this.lsh = lsh;
	}
}
