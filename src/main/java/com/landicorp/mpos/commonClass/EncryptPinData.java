package com.landicorp.mpos.commonClass;

/** A clear PIN for the reader to encrypt (EncryptPin) under the PIN key at pinKeyIndex. */
public class EncryptPinData {
    /**
     * The slot of the PIN key in the reader.
     */
    private byte pinKeyIndex;
    /**
     * The PIN in clear, which the reader encrypts; it never leaves in this form.
     */
    private String pinData;
    private String cardNO;

    public byte getPinKeyIndex() {
        return pinKeyIndex;
    }

    public void setPinKeyIndex(byte pinKeyIndex) {
        this.pinKeyIndex = pinKeyIndex;
    }

    public String getPinData() {
        return pinData;
    }

    public void setPinData(String pinData) {
        this.pinData = pinData;
    }

    /** The card number the PIN block is formed with. */
    public String getCardNO() {
        return cardNO;
    }

    public void setCardNO(String cardNO) {
        this.cardNO = cardNO;
    }
}
