package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Subtracts from a value block of the authenticated sector. */
public class M1Decrement extends M1ValueCommand {
    /**
     * Must be set before the command runs; the reply calls it with no null check.
     */
    public BasicReaderListeners.SubDataFromM1CardListener subDataM1CardListener;

    public M1Decrement() {
        super("E606");
    }

    @Override
    protected void processResponseData() {
        subDataM1CardListener.onSubDataFromM1CardSucc();
    }
}
