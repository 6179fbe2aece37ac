/*
 * Stores the plain TUSN in the controller and counts down startSignal on both success and error.
 * Unlike the encrypted variant, an error leaves tusn at whatever value it already held.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.commonClass.MPosTusnInfo;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class TusnInfoListener implements BasicReaderListeners.GetTusnInfoListener {
    final CLDSwiperController controller;

    TusnInfoListener(CLDSwiperController controller) {
        this.controller = controller;
    }

    @Override
    public void onGetTusnInfoSucc(MPosTusnInfo tusnInfo) {
        this.controller.tusn = tusnInfo.getTusn();
        this.controller.startSignal.countDown();
    }

    @Override
    public void onError(int errorCode, String message) {
        this.controller.startSignal.countDown();
    }
}
