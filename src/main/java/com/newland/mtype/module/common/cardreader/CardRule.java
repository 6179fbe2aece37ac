package com.newland.mtype.module.common.cardreader;

/**
 * A single rule, passed to openCardReader along with the card types.
 */
public enum CardRule {
    /**
     * A chip card may not be read by its magnetic stripe.
     */
    UN_ALLOW_LOWER
}
