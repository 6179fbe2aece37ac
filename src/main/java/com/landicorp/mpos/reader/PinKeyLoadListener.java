/*
 * Adapts the generic key-load callback to the PIN-key listener. A successful load is reported as a
 * PIN key loaded, and errors are forwarded with the same code and message.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

class PinKeyLoadListener implements BasicReaderListeners.LoadKeyListener {
    final LandiMPos reader;
    private final BasicReaderListeners.LoadPinKeyListener pinListener;

    PinKeyLoadListener(LandiMPos reader, BasicReaderListeners.LoadPinKeyListener pinListener) {
        this.reader = reader;
        this.pinListener = pinListener;
    }

    @Override
    public void onError(int errorCode, String message) {
        this.pinListener.onError(errorCode, message);
    }

    @Override
    public void onLoadKeySucc() {
        this.pinListener.onLoadPinKeySucc();
    }
}
