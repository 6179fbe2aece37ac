/*
 * Hands the hex MAC from LongTask.calculateMac to onGetCalcMacResult; a null result, when the
 * reader gave none, reports nothing.
 */
package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;

class CalcMacReturn implements IApiReturn {
    final MFPosManager manager;
    CalcMacReturn(MFPosManager manager_){
        manager=manager_;
    }
    @Override
    public void OnReturn(Object obj) {
        String retMac = (String) obj;
        if (retMac != null) {
            manager.mlistener.onGetCalcMacResult(retMac);
        }
    }
}
