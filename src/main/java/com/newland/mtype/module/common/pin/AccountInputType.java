package com.newland.mtype.module.common.pin;

/**
 * Tells startStandardPinInput where the account for the PIN block comes from.
 */
public enum AccountInputType {
    /**
     * The reader takes the account of the card it last read.
     */
    JIFUBAO
}
