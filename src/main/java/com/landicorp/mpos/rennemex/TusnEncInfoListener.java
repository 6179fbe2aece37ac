/*
 * Stores the encrypted TUSN in the controller. It counts down startSignal on both success and
 * error, so anything waiting on it is released either way.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.commonClass.MPosTusnInfo;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class TusnEncInfoListener implements BasicReaderListeners.GetTusnInfoListener {
    final CLDSwiperController controller;

    TusnEncInfoListener(CLDSwiperController controller) {
        this.controller = controller;
    }

    @Override
    public void onGetTusnInfoSucc(MPosTusnInfo info) {
        this.controller.tusn = info.getTusnEnc();
        this.controller.startSignal.countDown();
    }

    @Override
    public void onError(int errorCode, String message) {
        // On error, tusn is set to eight spaces rather than left unset.
        this.controller.tusn = "        ";
        this.controller.startSignal.countDown();
    }
}
