/*
 * Passes the icCardWriteback result to onGetICCardWriteback for both true and false, so a declined
 * or failed writeback also reaches the delegate.
 */
package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;

class ICCardWritebackReturn implements IApiReturn {
    final MFPosManager manager;

    ICCardWritebackReturn(MFPosManager manager_) {
        manager = manager_;
    }

    @Override
    public void OnReturn(Object obj) {
        boolean flag = (Boolean)obj;
        manager.mlistener.onGetICCardWriteback(flag);
    }
}
