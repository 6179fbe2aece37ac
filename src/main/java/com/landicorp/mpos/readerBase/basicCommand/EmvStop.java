/*
 * Sends E405 with no request data to end the EMV session, and reports success to emvStopListener,
 * which must be set before the reply is handled.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Ends the EMV session. */
public class EmvStop extends BaseCommandCell {
    public BasicReaderListeners.EMVStopListener emvStopListener;

    public EmvStop() {
        super("E405");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        emvStopListener.onEMVStopSucc();
    }
}
