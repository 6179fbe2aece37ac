package com.dalvetec.mposlib;

/** One BER-TLV data object: its length in bytes and its value as hex text. */
public class TLV {

    /**
     * The length counts bytes; the value has twice as many hex characters.
     */
    private final int length;
    private final String value;

    public TLV(int length, String value) {
        this.length = length;
        this.value = value;
    }

    public int getLength() {
        return length;
    }

    public String getValue() {
        return value;
    }
}
