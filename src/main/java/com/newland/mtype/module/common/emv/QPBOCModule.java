package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Contactless (qPBOC) payments.
 */
public interface QPBOCModule {

    /**
     * Runs a contactless payment for amount; the card's data comes back encrypted with extData in
     * the info's encrypt_data.
     */
    EmvTransInfo startQPBOCByJIFU(BigDecimal amount, long timeout, TimeUnit unit, boolean online, byte[] extData);
}
