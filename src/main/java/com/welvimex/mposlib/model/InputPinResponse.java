/*
 * Stores a PIN length byte and two strings, encryptedData and random, each readable under two
 * getter names, and prints them together with keyId and ksn in toString.
 */
package com.welvimex.mposlib.model;

public class InputPinResponse {
    private byte keyId;
    private byte pinLen;
    private String encryptedData = null;
    private String ksn;
    private String random = null;

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setPinLen(byte pinLen) {
        this.pinLen = pinLen;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public byte getPinLen() {
        return pinLen;
    }

    /**
     * Widens the signed byte, so a stored length above 127 comes back negative; for example,
     * (byte) 0x90 gives -112.
     */
    public int getPinLength() {
        return pinLen;
    }

    /**
     * Returns the same field as getEncryptedData, so both names always agree.
     */
    public String getPinBlock() {
        return encryptedData;
    }

    public String getPinRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getRandom() {
        return this.random;
    }

    @Override
    public String toString() {
        return "InputPinResponse{" +
                "keyID=" + keyId +
                ", pinLen=" + pinLen +
                ", encryptedData='" + encryptedData + '\'' +
                ", KSN='" + ksn + '\'' +
                ", Random='" + random + '\'' +
                '}';
    }
}
