package com.rennemex.jfpalpay.pos.interactive;

/**
 * Stands in for the payment app's UI callback interface (the host app implements it): the
 * states of a trade and its outcome.
 */
public interface UIStateListener {

    void updateUIForWaitSwipeCard();

    void updateUIForSCType(String cardType);

    void error(String code, String message);

    /** The card number, the KSN, the enciphered track 2 and its random, the enciphered chip data followed by its random, and the receipt tags. */
    void complete(String pan, String ksn, String trackCipher, String trackRandom, String icDataCipher, String printTag);
}
