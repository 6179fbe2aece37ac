package com.renritec.controller;

import com.jf.template.Template;

import java.util.TimerTask;

/**
 * Fires when the reader leaves a command unanswered for the controller's wait time, and reports
 * it to the listener as a communication error.
 */
class BlueHandler extends TimerTask {

    @Override
    public void run() {
        if (JHLSwiperController.mCallBackData != null) {
            JHLSwiperController.mCallBackData.onError(Template.FLAG_ERROR_COMM, "");
        }
    }
}
