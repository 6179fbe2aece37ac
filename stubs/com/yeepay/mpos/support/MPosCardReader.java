package com.yeepay.mpos.support;

/** Stands in for the host payment app's reader interface package (no registry serves it): the card reader. */
public interface MPosCardReader {
	void setInputPinMsg(String msg);

	void setReadCardMsg(String msg);

	void readCard(long timeOutMs, int amount, MposCardListener listener);

	/** Hands the issuer's answer to the chip card. */
	void emvSecondIssuance(String respCode, byte[] issuerScript71, byte[] issuerScript72, byte[] issuerAuthData);

	void cancel();
}
