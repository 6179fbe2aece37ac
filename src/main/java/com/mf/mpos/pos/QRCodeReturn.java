/*
 * Calls onGenerateQRCodeSuccess when LongTask.generateQRCode returned true; a failure reports
 * nothing to the delegate.
 */
package com.mf.mpos.pos;

import com.mf.mpos.api.IApiReturn;

class QRCodeReturn implements IApiReturn {
    final MFPosManager manager;
    QRCodeReturn(MFPosManager manager_){
        manager=manager_;
    }
    @Override
    public void OnReturn(Object obj) {
        if ((Boolean) obj)
            manager.mlistener.onGenerateQRCodeSuccess();
    }
}
