package com.dorvovan.oaf.card;

import com.dorvovan.oaf.key.PbocAttribute;

/**
 * What starts a PBOC (EMV) transaction: the terminal's TLV data, whether the card is read
 * contactless (RF), and the TEK2 text handed to the kernel.
 */
public class StartPbocOptionAttribute extends PbocAttribute {
    private final boolean rf;
    private final String TEK2_TEXT;

    /**
     * The TLV goes to PbocAttribute; rf and the TEK2 text are kept as given, with no check.
     */
    public StartPbocOptionAttribute(byte[] tlv, boolean rf, String TEK2_TEXT) {
        super(tlv);
        this.rf = rf;
        this.TEK2_TEXT = TEK2_TEXT;
    }

    public boolean isRf() {
        return rf;
    }

    public String getTEK2_TEXT() {
        return TEK2_TEXT;
    }
}
