package com.dorvovan.oaf.card;

import com.dorvovan.oaf.key.PbocAttribute;

/**
 * The card data the first EMV steps give back, as TLV.
 */
public class ICCardInfo extends PbocAttribute {
    /**
     * Used for both the contact and the contactless start reply.
     */
    public ICCardInfo(byte[] tlv) {
        super(tlv);
    }
}
