/*
 * First step after a magnetic swipe: it receives the plain PAN, then asks the reader for the
 * cipher track data and passes the PAN and index on to TrackCipherCallback.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.commonClass.MPosTrackParameter;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class PanCallback implements BasicReaderListeners.GetPANListener {
    final CLDSwiperController controller;
    private final int index;

    PanCallback(CLDSwiperController cLDSwiperController, int i) {
        this.controller = cLDSwiperController;
        this.index = i;
    }

    @Override
    public void onError(int i, String str) {
        this.controller.swiperStateChangedListener.onError(i, str);
    }

    @Override
    public void onGetPANSucc(String str) {
        MPosTrackParameter mPosTrackParameter = new MPosTrackParameter();
        // Requests the cipher tracks under track key index 0.
        mPosTrackParameter.setTrackKeyIndex((byte) 0);
        CLDSwiperController.mBasicReader.getTrackDataCipher(mPosTrackParameter, new TrackCipherCallback(this, this.index, str));
    }
}
