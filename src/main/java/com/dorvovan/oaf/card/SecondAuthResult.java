package com.dorvovan.oaf.card;

import com.dorvovan.oaf.key.PbocAttribute;

/**
 * The TLV data the second authorisation gives back.
 */
public class SecondAuthResult extends PbocAttribute {
    /**
     * Built by ResponseReceiver from the raw data of the second-authorisation reply.
     */
    public SecondAuthResult(byte[] tlv) {
        super(tlv);
    }
}
