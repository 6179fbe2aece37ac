package com.yeepay.mpos.support;

/** Stands in for the host payment app's reader interface package (no registry serves it): card events. */
public interface MposCardListener {
	void notifyReadCard();

	void readCardSuccess(MposCardInfo info);

	void failReadCard();

	void cancelReadCard();

	void notifyPinInput();

	void inputPinSuccess(MposCardInfo info);

	void cancelPinInput();

	void emvSecondIssuanceSuccess(MposCardInfo info);
}
