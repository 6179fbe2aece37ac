package com.mf.mpos.zfzf.entity;

/** The card PosManager.readCard read; text fields as the reader gives them, binary ones as hex. */
public class CardInfoEntity {
    /** The CommEnum.SWIPECARDTYPE ordinal. */
    public int cardType;
    /**
     * Fields stay null when the read gives no such value; cardType stays 0 until set.
     */
    public String pan;
    public String expDate;
    public String serviceCode;
    /** Under the track key when one is loaded. */
    public String track2;
    public String track3;
    public String randomData;
    /** The EMV data, TLV. */
    public String icData;
    public String panSn;
    public String pinBlock;
    public String ksn;
}
