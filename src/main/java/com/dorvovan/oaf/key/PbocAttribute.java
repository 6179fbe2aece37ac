package com.dorvovan.oaf.key;

/**
 * TLV data handed to or given back by the EMV kernel: here the terminal's attributes or the
 * issuer's reply for the second authorisation, and the base of the card package's TLV types.
 */
public class PbocAttribute {
    private final byte[] tlv;

    /**
     * Holds the array itself, not a copy, and getTlv returns that same array.
     */
    public PbocAttribute(byte[] tlv) {
        this.tlv = tlv;
    }

    public byte[] getTlv() {
        return tlv;
    }
}
