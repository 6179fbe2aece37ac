package com.dorvovan.oaf.card;

import com.dorvovan.oaf.key.PbocAttribute;

/**
 * The terminal's TLV data for a contactless (qPBOC) transaction.
 */
public class PbocQPBOCProcessAttribute extends PbocAttribute {
    /**
     * Keeps the array as passed; it goes out with requestPbocStartQPBOCOption.
     */
    public PbocQPBOCProcessAttribute(byte[] tlv) {
        super(tlv);
    }
}
