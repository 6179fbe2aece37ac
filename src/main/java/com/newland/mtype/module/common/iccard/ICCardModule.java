package com.newland.mtype.module.common.iccard;

/**
 * A reader's chip card slot (contact or contactless), through which the phone talks to the card.
 */
public interface ICCardModule {

    /**
     * Sends a command APDU to the card; the answer ends in the card's status word.
     */
    byte[] call(byte[] apdu);
}
