package com.dorvovan.oaf.key;

/**
 * A MAC request: which key (DES mode), which MAC algorithm, the data's format, and the text.
 */
public class CalculationMAC {
    private final int keyOwner;
    private final int macType;
    private final int certificateFormat;
    private final byte[] text;

    /**
     * No checks and no copy: the text array stays shared with the caller, so later changes to it
     * show here.
     */
    public CalculationMAC(int keyOwner, int macType, int certificateFormat, byte[] text) {
        this.keyOwner = keyOwner;
        this.macType = macType;
        this.certificateFormat = certificateFormat;
        this.text = text;
    }

    public int getKeyOwner() {
        return keyOwner;
    }

    public int getMacType() {
        return macType;
    }

    public int getCertificateFormat() {
        return certificateFormat;
    }

    public byte[] getText() {
        return text;
    }
}
