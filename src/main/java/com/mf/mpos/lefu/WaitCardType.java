/*
 * Which cards to wait for: magnetic stripe, chip, or either.
 */
package com.mf.mpos.lefu;

public enum WaitCardType {
    MAGNETIC_CARD, IC_CARD, MAGNETIC_IC_CARD
}
