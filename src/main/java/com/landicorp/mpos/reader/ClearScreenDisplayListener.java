/*
 * Turns a display-lines callback into a clear-screen callback. A successful display is reported to
 * the wrapped ClearScreenListener as a cleared screen, and errors pass through with their code and
 * message unchanged.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

class ClearScreenDisplayListener implements BasicReaderListeners.DisplayLinesListener {
    final LandiMPos reader;
    private final BasicReaderListeners.ClearScreenListener clearListener;

    ClearScreenDisplayListener(LandiMPos reader, BasicReaderListeners.ClearScreenListener clearListener) {
        this.reader = reader;
        this.clearListener = clearListener;
    }

    @Override
    public void onDisplayLinesSucc() {
        this.clearListener.onClearScreenSucc();
    }

    @Override
    public void onError(int errorCode, String message) {
        this.clearListener.onError(errorCode, message);
    }
}
