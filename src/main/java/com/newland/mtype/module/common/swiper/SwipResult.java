package com.newland.mtype.module.common.swiper;

/**
 * What the reader gives back for a card: the tracks encrypted, the masked account, the expiry
 * (YYMM), the KSN the data was encrypted under and the extra data of the encryption model.
 * encryptData is the hex the reader gives for encrypted chip-card data.
 */
public class SwipResult {
    private final SwipResultType rsltType;
    private final Account account;
    /**
     * Four digits, YYMM, unlike the chip's YYMMDD expiry.
     */
    private final String validDate;
    /**
     * Track and key arrays are kept as given, not copied.
     */
    private final byte[] secondTrackData;
    private final byte[] thirdTrackData;
    private final byte[] ksn;
    private final byte[] extInfo;
    /**
     * Null for a track read; ME11SwipResult always passes null here.
     */
    private final String encryptData;

    public SwipResult(SwipResultType rsltType, Account account, String validDate, byte[] secondTrackData,
            byte[] thirdTrackData, byte[] ksn, byte[] extInfo, String encryptData) {
        this.rsltType = rsltType;
        this.account = account;
        this.validDate = validDate;
        this.secondTrackData = secondTrackData;
        this.thirdTrackData = thirdTrackData;
        this.ksn = ksn;
        this.extInfo = extInfo;
        this.encryptData = encryptData;
    }

    public SwipResultType getRsltType() {
        return rsltType;
    }

    public Account getAccount() {
        return account;
    }

    public String getValidDate() {
        return validDate;
    }

    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public byte[] getThirdTrackData() {
        return thirdTrackData;
    }

    public byte[] getKsn() {
        return ksn;
    }

    public byte[] getExtInfo() {
        return extInfo;
    }

    public String getEncryptData() {
        return encryptData;
    }
}
