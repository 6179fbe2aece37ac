/*
 * Keeps the fields of one card read: the encrypted tracks and their three lengths, card details
 * such as pan and expireDate, IC data, the PIN block and the related random strings, all set and
 * read through plain accessors. Nothing is checked or converted on the way in, so callers get back
 * exactly the values they stored, or the defaults when a setter was never called.
 */
package com.welvimex.mposlib.model;

/**
 * 封装数据.
 */
public class TransInfoData extends TransData {
    private String ksn;
    private String encTracks; // 磁道数据
    private String format;
    /**
     * Track lengths default to 0 and accept any int, negatives included, with no tie to the length
     * of encTracks.
     */
    private int track1Len; // 一磁道长度
    private int track2Len; // 二磁道长度
    private int track3Len; // 三磁道长度
    private String trackRandom;
    private String pan;
    private String expireDate;
    private String cardHolderName;
    private String cardType;
    private String cardMac;
    private String cardRandom;
    private String icData;
    private String icDataRandom;
    /**
     * A boxed Boolean, so it stays null until either setter runs, and setIsIc can also be passed
     * null.
     */
    private Boolean isIc;
    private String pinBlock;
    private String pinRandom;
    private String handBrushWay;
    /**
     * These two start as empty strings, unlike the other String fields, so their getters return ""
     * rather than null when never set; toString leaves both out.
     */
    private String panSequence = "";
    private String serviceCode = "";

    public String getKsn() {
        return ksn;
    }

    public void setTrack1Len(int len) {
        track1Len = len;
    }

    public void setIsIc(Boolean isIcCard) {
        isIc = isIcCard;
    }

    /**
     * A second spelling of setIsIc that only delegates, so both write the same field and any
     * change belongs in setIsIc.
     */
    public void setIsIC(Boolean isIcCard) {
        setIsIc(isIcCard);
    }

    public String getPanSequence() {
        return panSequence;
    }

    public void setPanSequence(String panSequence) {
        this.panSequence = panSequence;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getEncTracks() {
        return encTracks;
    }

    public void setTrack2Len(int len) {
        track2Len = len;
    }

    public void setEncTracks(String encTracks) {
        this.encTracks = encTracks;
    }

    public int getTrack1Len() {
        return track1Len;
    }

    public void setTrackRandom(String trackRandom) {
        this.trackRandom = trackRandom;
    }

    public void setTrack3Len(int len) {
        track3Len = len;
    }

    public int getTrack2Len() {
        return track2Len;
    }

    /**
     * Stored as given, with no length or digit check, and printed in full by toString.
     */
    public void setPan(String pan) {
        this.pan = pan;
    }

    public int getTrack3Len() {
        return track3Len;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getTrackRandom() {
        return trackRandom;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getPan() {
        return pan;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setCardMac(String cardMac) {
        this.cardMac = cardMac;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardRandom(String cardRandom) {
        this.cardRandom = cardRandom;
    }

    public String getCardType() {
        return cardType;
    }

    public void setIcData(String icData) {
        this.icData = icData;
    }

    public String getCardMac() {
        return cardMac;
    }

    public void setIcDataRandom(String icDataRandom) {
        this.icDataRandom = icDataRandom;
    }

    public String getCardRandom() {
        return cardRandom;
    }

    /**
     * Kept alongside pinRandom, but each field is independent, so setting one neither clears nor
     * updates the other.
     */
    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }

    public String getIcData() {
        return icData;
    }

    public void setPinRandom(String pinRandom) {
        this.pinRandom = pinRandom;
    }

    public String getIcDataRandom() {
        return icDataRandom;
    }

    public void setHandBrushWay(String handBrushWay) {
        this.handBrushWay = handBrushWay;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public String getPinRandom() {
        return pinRandom;
    }

    public String getHandBrushWay() {
        return handBrushWay;
    }

    /**
     * Joins the fields in declaration order, except panSequence and serviceCode, labelling format
     * as f and isIc as isIC; string values are wrapped in single quotes, so an unset one prints as
     * 'null'.
     */
    @Override
    public String toString() {
        return "TransInfoData{" +
                "f='" + format + '\'' +
                ", ksn='" + ksn + '\'' +
                ", encTracks='" + encTracks + '\'' +
                ", track1Len=" + track1Len +
                ", track2Len=" + track2Len +
                ", track3Len=" + track3Len +
                ", trackRandom='" + trackRandom + '\'' +
                ", pan='" + pan + '\'' +
                ", expireDate='" + expireDate + '\'' +
                ", cardHolderName='" + cardHolderName + '\'' +
                ", cardType='" + cardType + '\'' +
                ", cardMac='" + cardMac + '\'' +
                ", cardRanom='" + cardRandom + '\'' +
                ", icData='" + icData + '\'' +
                ", icDataRandom='" + icDataRandom + '\'' +
                ", isIC=" + isIc +
                ", pinBlock='" + pinBlock + '\'' +
                ", pinRandom='" + pinRandom + '\'' +
                ", handBrushWay='" + handBrushWay + '\'' +
                '}';
    }

}
