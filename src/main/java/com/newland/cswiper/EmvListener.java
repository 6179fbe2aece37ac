/*
 * Receives EMV controller callbacks for a transaction started by an EmvStartTask and reports the
 * outcome through that task's owner. A successful online request or finish parses the encrypted
 * data into a CardData, stores it in the owner's cardData field and posts the card-data notifier
 * to the owner's handler. Errors and failed finishes set the owner's currentError to EMV_FAILED
 * and post the error notifier instead. The application-select, transfer-confirm, PIN-entry and
 * fallback callbacks do nothing.
 */
package com.newland.cswiper;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;

class EmvListener  implements EmvControllerListener {

	final EmvStartTask starter;

	/**
	 * Set once onRequestOnline has posted card data, so onEmvFinished does not post it a second
	 * time; nothing resets it, so each listener serves one transaction.
	 */
	private boolean onlinePosted;

	EmvListener(EmvStartTask starter) {
		this.starter = starter;
	}

	@Override
	public void onRequestSelectApplication(EmvTransController eMVTransController, EmvTransInfo emvTransInfo) {
	}

	
	@Override
	public void onRequestOnline(EmvTransController emvTransController, EmvTransInfo emvTransInfo) {
		byte[] data = emvTransInfo.getEncrypt_data();
		String s = CSwiperImpl.bytesToHex(data);
		// The first 10 bytes (20 hex characters) are the KSN, which is why the hex offset starts
		// at 20.
		String ksn = CSwiperImpl.rangeToHex(data, 0, 10);
		int offset = 20;
		// Hex offsets: account 20 to 68 (24 bytes), expiry 68 to 76 (4 bytes), service 76 to 92 (8
		// bytes).
		String account = s.substring(offset, offset + 24 * 2);
		offset += 24 * 2;
		String expiryDate = s.substring(offset, offset + 4 * 2);
		offset += 4 * 2;
		String service = s.substring(offset, offset + 4 * 4);
		offset += 4 * 4;
		// offset counts hex characters; the raw data is addressed in bytes
		String block = CSwiperImpl.decodeString(data, offset / 2, 7).substring(0, 4);
		// Skips 7 bytes of block data, moving from 92 to 106, so daCode covers hex characters 106
		// to 126.
		offset += 7 * 2;
		String daCode = s.substring(offset, offset + 10 * 2);
		// daCodeTail is daCode without its first 4 hex characters, leaving 16 characters.
		String daCodeTail = daCode.substring(4);
		int accountLength = 0;
		// A successful fixed-width substring makes account 48 characters long, so accountLength
		// comes out as 24.
		if (!account.equals("")) {
			accountLength = account.length() / 2;
		}
		// trailer is everything after daCode, starting at byte 63.
		String trailer = s.substring(126);
		CardData cardData = new CardData(daCode, daCodeTail, ksn, block, "", expiryDate, service, 0, "", accountLength, account, 0, "", true, trailer, CardData.TRANS_TYPE_2);
		starter.owner.cardData = cardData;
		starter.owner.handler.post(starter.owner.cardDataNotifier);
		onlinePosted = true;
	}

	@Override
	public void onRequestTransferConfirm(EmvTransController emvTransController, EmvTransInfo emvTransInfo) {
	}

	@Override
	public void onRequestPinEntry(EmvTransController emvTransController, EmvTransInfo emvTransInfo) {
	}

	@Override
	public void onError(EmvTransController emvTransController, Exception e) {
		// currentError is shared owner state; ErrorNotifier reads it when run and then sets it
		// back to null.
		starter.owner.currentError = SwiperError.EMV_FAILED;
		starter.owner.handler.post(starter.owner.errorNotifier);
	}

	@Override
	public void onFallback(EmvTransInfo emvTransInfo) {
	}

	/**
	 * Uses the same layout as onRequestOnline; a failure is reported as an error, and card data is
	 * posted only if onRequestOnline has not already posted it.
	 */
	@Override
	public void onEmvFinished(boolean success, EmvTransInfo emvTransInfo) {
		if (!success) {
			starter.owner.currentError = SwiperError.EMV_FAILED;
			starter.owner.handler.post(starter.owner.errorNotifier);
			return;
		}
		if (onlinePosted) {
			return;
		}

		byte[] data = emvTransInfo.getEncrypt_data();
		String s = CSwiperImpl.bytesToHex(data);
		String ksn = CSwiperImpl.rangeToHex(data, 0, 10);
		int offset = 20;
		String account = s.substring(offset, offset + 24 * 2);
		offset += 24 * 2;
		String expiryDate = s.substring(offset, offset + 4 * 2);
		offset += 4 * 2;
		String service = s.substring(offset, offset + 4 * 4);
		offset += 4 * 4;
		// offset counts hex characters; the raw data is addressed in bytes
		String block = CSwiperImpl.decodeString(data, offset / 2, 7).substring(0, 4);
		offset += 7 * 2;
		String daCode = s.substring(offset, offset + 10 * 2);
		String daCodeTail = daCode.substring(4);
		int accountLength = 0;
		if (!account.equals("")) {
			accountLength = account.length() / 2;
		}
		String trailer = s.substring(126);
		CardData cardData = new CardData(daCode, daCodeTail, ksn, block, "", expiryDate, service, 0, "", accountLength, account, 0, "", true, trailer, CardData.TRANS_TYPE_2);
		starter.owner.cardData = cardData;
		starter.owner.handler.post(starter.owner.cardDataNotifier);
	}

}
