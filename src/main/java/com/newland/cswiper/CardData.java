/*
 * Holds the result of one card read. The swipe and EMV listeners build it, and SwipeCompleteTask
 * reads it field by field for the decode callback. The constructor fixes every field except
 * pinblock, which only setPinblock changes afterwards. toString prints all fields, including track
 * data, MAC and PIN block.
 */
package com.newland.cswiper;

final class CardData {
	/**
	 * Stored as handBrushWay: TRANS_TYPE_1 for a swipe or a chip card, TRANS_TYPE_2 for the ME11's EMV
	 * and TRANS_TYPE_3 for a contactless card.
	 */
	public static String TRANS_TYPE_1 = "100101";
	public static String TRANS_TYPE_2 = "100102";
	public static String TRANS_TYPE_3 = "100103";
	/**
	 * The only field outside the constructor; it stays null until setPinblock is called.
	 */
	private String pinblock;// pin
	private String ksn;// ksn
	private String psam;// psam
	/**
	 * EmvTransListener fills this with the first ten data bytes in hex, EmvTlvListener with the
	 * card number from the EMV info, and the swipe path with the account number or empty text.
	 */
	private String maskedPan;
	private String holderName; // 持卡人名称
	/**
	 * The EMV paths keep the first four characters of the expiry; the swipe path stores the
	 * reader's valid date unchanged, or empty text.
	 */
	private String validThru;
	private String randomNum;
	private String strMac;

	/**
	 * Track lengths are byte counts, half the hex text length (48 hex characters give 24). Every
	 * builder in this package passes 0 for track 1.
	 */
	private int lenTrack1;
	private String track1Data;
	private int lenTrack2;
	/**
	 * Hex of the second track on the swipe path, or the 48-character slice of the encrypted data
	 * on the EMV paths.
	 */
	private String track2Data;
	private int lenTrack3;
	/**
	 * Hex of the third track on the swipe path; empty on both EMV paths.
	 */
	private String track3Data;// 磁道的内容
	/**
	 * True on both EMV paths and false on the swipe path.
	 */
	private boolean isIcCard;
	/**
	 * On the EMV paths, all hex text from offset 126 of the encrypted data onward, whatever its
	 * length; empty for a swipe.
	 */
	private String icData;// IC卡数据

	/**
	 * Every builder in this package passes TRANS_TYPE_1.
	 */
	private String handBrushWay;// 刷卡方式

	/**
	 * Parameter order differs from field order: holderName comes after validThru, and there is no
	 * pinblock parameter.
	 */
	public CardData(String ksn, String psam, String maskedPan,
			String validThru, String holderName, String randomNum,
			String strMac, int lenTrack1, String track1Data, int lenTrack2,
			String track2Data, int lenTrack3, String track3Data,
			boolean isIcCard, String icData, String handBrushWay) {
		this.ksn = ksn;
		this.psam = psam;
		this.maskedPan = maskedPan;
		this.validThru = validThru;
		this.holderName = holderName;
		this.randomNum = randomNum;
		this.strMac = strMac;
		this.lenTrack1 = lenTrack1;
		this.track1Data = track1Data;
		this.lenTrack2 = lenTrack2;
		this.track2Data = track2Data;
		this.lenTrack3 = lenTrack3;
		this.track3Data = track3Data;
		this.isIcCard = isIcCard;
		this.icData = icData;
		this.handBrushWay = handBrushWay;
	}

	public String getKsn() {
		return ksn;
	}

	/**
	 * The sole mutator, so a PIN block can be attached after the card data is built.
	 */
	public void setPinblock(String pinblock) {
		this.pinblock = pinblock;
	}

	public String getPsam() {
		return psam;
	}

	public String getMaskedPan() {
		return this.maskedPan;
	}

	public String getValidThru() {
		return this.validThru;
	}

	public String getHolderName() {
		return this.holderName;
	}

	public String getRandomNum() {
		return randomNum;
	}

	public String getStrMac() {
		return strMac;
	}

	public int getLenTrack1() {
		return this.lenTrack1;
	}

	public int getLenTrack2() {
		return this.lenTrack2;
	}

	public int getLenTrack3() {
		return this.lenTrack3;
	}

	public String getTrack1Data() {
		return this.track1Data;
	}

	public String getTrack2Data() {
		return this.track2Data;
	}

	public String getTrack3Data() {
		return this.track3Data;
	}

	public boolean isIcCard() {
		return isIcCard;
	}

	public String getIcData() {
		return icData;
	}

	public String getPinblock() {
		return pinblock;
	}

	public String getHandBrushWay() {
		return handBrushWay;
	}

	@Override
	public String toString() {
		return "CardData [maskedPAN=" + maskedPan + ", ksn=" + ksn + ", psam="
				+ psam + ", nameOfHolder=" + holderName + ", validThru="
				+ validThru + ", lenOfTrack1=" + lenTrack1 + ", lenOfTrack2="
				+ lenTrack2 + ", lenOfTrack3=" + lenTrack3 + ", track1Data="
				+ track1Data + ", track2Data=" + track2Data + ", track3Data="
				+ track3Data + ", randomNum=" + randomNum + ", strMac="
				+ strMac + ", isICCard=" + isIcCard + ", icData=" + icData
				+ ", pinblock=" + pinblock + ", handBrushWay=" + handBrushWay
				+ "]";
	}

}
