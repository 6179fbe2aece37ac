package com.landicorp.mpos.commonClass;

/** PIN entry on the reader's keypad (InputPin): digit limits, PIN key, amount shown (BCD) and the card number the PIN block is formed with. */
public class MPosInputPinDataIn {
    /**
     * The limits and key index are signed bytes, so a value above 127 set here reads back negative
     * from its getter.
     */
    private byte minLength;
    private byte keyIndex;
    private byte maxLength;
    /**
     * The array is kept and returned as passed, not copied.
     */
    private byte[] amount;
    private String pan;

    public byte getMinLength() {
        return minLength;
    }

    public void setMinLength(byte minLength) {
        this.minLength = minLength;
    }

    public byte getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(byte keyIndex) {
        this.keyIndex = keyIndex;
    }

    public byte getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(byte maxLength) {
        this.maxLength = maxLength;
    }

    public byte[] getAmount() {
        return amount;
    }

    public void setAmount(byte[] amount) {
        this.amount = amount;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }
}
