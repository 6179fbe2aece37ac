/*
 * The kind of card presented, as WaitingCardListener receives it.
 */
package com.mf.mpos.lefu;

public enum CardType {
    MAGNETIC_CARD, IC_CARD
}
