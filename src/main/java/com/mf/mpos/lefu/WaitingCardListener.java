/*
 * Receives the CardType of the card presented, or an error.
 */
package com.mf.mpos.lefu;

public interface WaitingCardListener extends IOnError {
    void onWaitingCardSucc(CardType cardType);
}
