package com.mf.mpos.lefu;

/** The card's EMV data as TLV. */
public class OnlineDataProcessResult {
    byte[] iCCardData;

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getICCardData() {
        return iCCardData;
    }

    public void setICCardData(byte[] data) {
        iCCardData = data;
    }
}
