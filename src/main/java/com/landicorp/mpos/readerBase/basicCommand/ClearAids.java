/*
 * Sends E407 with P1 and P2 of zero and no request data, and passes its success to
 * clearAidsListener, which must be set before the reply is handled.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Removes all application parameters. */
public class ClearAids extends BaseCommandCell {
    public BasicReaderListeners.ClearAidsListener clearAidsListener;

    public ClearAids() {
        super("E407");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        clearAidsListener.onClearAidsSucc();
    }
}
