/*
 * Adapts the generic key-load callback to the session-key listener. A successful load is reported
 * as a session key loaded, and errors are forwarded with the same code and message unchanged.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

class SessionKeyLoadListener implements BasicReaderListeners.LoadKeyListener {
    final LandiMPos reader;
    private final BasicReaderListeners.LoadSessionKeyListener sessionListener;

    SessionKeyLoadListener(LandiMPos reader, BasicReaderListeners.LoadSessionKeyListener sessionListener) {
        this.reader = reader;
        this.sessionListener = sessionListener;
    }

    @Override
    public void onError(int errorCode, String message) {
        this.sessionListener.onError(errorCode, message);
    }

    @Override
    public void onLoadKeySucc() {
        this.sessionListener.onLoadSessionKeySucc();
    }
}
