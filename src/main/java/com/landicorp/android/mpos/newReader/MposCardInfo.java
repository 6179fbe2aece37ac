/*
 * A plain mutable bean. Each getter and setter only reads or assigns its field, no value is
 * checked or copied, and every field starts as null.
 */
package com.landicorp.android.mpos.newReader;

import com.landicorp.mpos.readerBase.BasicReaderListeners.CardType;

/** What a card read gives the app: the card's type, number, tracks, chip data, PIN block and the reader's TUSN. */
public class MposCardInfo {
    /**
     * The card type enum comes from the reader library's listener types.
     */
    private CardType cardType;
    private String account;
    private String track1Data;
    private String track2Data;
    private String track3Data;
    private String cardExpDate;
    private String cardHolderName;
    private String icCardSeqNumber;
    /**
     * The byte[] fields keep the caller's array itself. A later change to that array shows up
     * through the getter, and a change to the returned array alters what this object holds.
     */
    private byte[] icTag55Data;
    private byte[] encrypPin;
    /**
     * tusn and tusnEnc are set separately; nothing here ties one to the other or checks that both
     * are present.
     */
    private String tusn;
    private String tusnEnc;

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getTrack1Data() {
        return track1Data;
    }

    public void setTrack1Data(String track1Data) {
        this.track1Data = track1Data;
    }

    public String getTrack2Data() {
        return track2Data;
    }

    public void setTrack2Data(String track2Data) {
        this.track2Data = track2Data;
    }

    public String getTrack3Data() {
        return track3Data;
    }

    public void setTrack3Data(String track3Data) {
        this.track3Data = track3Data;
    }

    public String getCardExpDate() {
        return cardExpDate;
    }

    public void setCardExpDate(String cardExpDate) {
        this.cardExpDate = cardExpDate;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getIcCardSeqNumber() {
        return icCardSeqNumber;
    }

    public void setIcCardSeqNumber(String icCardSeqNumber) {
        this.icCardSeqNumber = icCardSeqNumber;
    }

    public byte[] getIcTag55Data() {
        return icTag55Data;
    }

    /**
     * Stores the reference it is given; passing null clears the value.
     */
    public void setIcTag55Data(byte[] icTag55Data) {
        this.icTag55Data = icTag55Data;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }

    public void setEncrypPin(byte[] encrypPin) {
        this.encrypPin = encrypPin;
    }

    public String getTusn() {
        return tusn;
    }

    public void setTusn(String tusn) {
        this.tusn = tusn;
    }

    public String getTusnEnc() {
        return tusnEnc;
    }

    public void setTusnEnc(String tusnEnc) {
        this.tusnEnc = tusnEnc;
    }
}
