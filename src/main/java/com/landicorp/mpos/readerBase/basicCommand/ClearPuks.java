/*
 * Sends E409 with P1 and P2 of zero and no request data, and passes its success to
 * clearPubKeysListener, which must be set before the reply is handled.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

/** Removes all CA public keys. */
public class ClearPuks extends BaseCommandCell {
    public BasicReaderListeners.ClearPubKeysListener clearPubKeysListener;

    public ClearPuks() {
        super("E409");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        clearPubKeysListener.onClearPubKeysSucc();
    }
}
