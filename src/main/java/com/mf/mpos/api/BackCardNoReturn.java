/*
 * Casts a finished call's result to String and hands it to the MposMain listener's onBackCardNo.
 */
package com.mf.mpos.api;

class BackCardNoReturn implements IApiReturn {
    final MposMain main;

    BackCardNoReturn(MposMain main_) {
        main = main_;
    }

    @Override
    public void OnReturn(Object obj) {
        String card = (String) obj;
        main.listener.onBackCardNo(card);
    }
}
