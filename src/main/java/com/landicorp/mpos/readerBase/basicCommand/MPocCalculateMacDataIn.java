package com.landicorp.mpos.readerBase.basicCommand;

/** Data for the reader to compute a MAC over, under the MAC key at macKeyIndex. */
public class MPocCalculateMacDataIn {
    private byte macKeyIndex;
    /**
     * These are the bytes the MAC is computed over. They are kept as given.
     */
    private byte[] macDataIn;

    public byte getMacKeyIndex() {
        return macKeyIndex;
    }

    public void setMacKeyIndex(byte macKeyIndex) {
        this.macKeyIndex = macKeyIndex;
    }

    public byte[] getMacDataIn() {
        return macDataIn;
    }

    public void setMacDataIn(byte[] macDataIn) {
        this.macDataIn = macDataIn;
    }
}
