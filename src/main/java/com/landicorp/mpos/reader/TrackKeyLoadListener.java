/*
 * Adapts the generic key-load callback to the track-key listener. A successful load is reported as
 * a track key loaded, and errors are forwarded with the same code and message unchanged.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

class TrackKeyLoadListener implements BasicReaderListeners.LoadKeyListener {
    final LandiMPos reader;
    private final BasicReaderListeners.LoadTrackKeyListener trackListener;

    TrackKeyLoadListener(LandiMPos reader, BasicReaderListeners.LoadTrackKeyListener trackListener) {
        this.reader = reader;
        this.trackListener = trackListener;
    }

    @Override
    public void onError(int errorCode, String message) {
        this.trackListener.onError(errorCode, message);
    }

    @Override
    public void onLoadKeySucc() {
        this.trackListener.onLoadTrackKeySucc();
    }
}
