/*
 * Adapts the generic key-load callback to the MAC-key listener. A successful load is reported as a
 * MAC key loaded, and errors are forwarded with the same code and message.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

class MacKeyLoadListener implements BasicReaderListeners.LoadKeyListener {
    final LandiMPos reader;
    private final BasicReaderListeners.LoadMacKeyListener macListener;

    MacKeyLoadListener(LandiMPos reader, BasicReaderListeners.LoadMacKeyListener macListener) {
        this.reader = reader;
        this.macListener = macListener;
    }

    @Override
    public void onError(int errorCode, String message) {
        this.macListener.onError(errorCode, message);
    }

    @Override
    public void onLoadKeySucc() {
        this.macListener.onLoadMacKeySucc();
    }
}
