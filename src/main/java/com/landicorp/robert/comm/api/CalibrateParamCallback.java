package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.adapter.CommParameter;

/** Reports a link calibration: information texts, progress in percent, then its result. */
public interface CalibrateParamCallback {
    void onInformation(String information);

    /**
     * Progress is in percent, so it runs from 0 to 100.
     */
    void onProgress(double progress);

    void onComplete(int result, CommParameter parameter);
}
