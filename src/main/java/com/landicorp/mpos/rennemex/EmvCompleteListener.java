/*
 * Reports the outcome of the final EMV step to the controller's listener through onICResponse. It
 * passes 0 for an approved cryptogram and 1 for any other outcome.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.commonClass.MPosEMVCompleteResult;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.basicCommand.BERTLV;
import com.landicorp.mpos.readerBase.basicCommand.TlvUtils;

class EmvCompleteListener implements BasicReaderListeners.EMVCompleteListener {
    final CLDSwiperController controller;

    EmvCompleteListener(CLDSwiperController controller) {
        this.controller = controller;
    }

    @Override
    public void onEMVCompleteSucc(MPosEMVCompleteResult result) {
        byte[] valueBytes = null;
        BERTLV tlv;
        // The response DOL is parsed as TLV and only the DF31 value is extracted. If that tag is
        // absent, valueBytes stays null while the full DOL is still forwarded.
        if ((tlv = (BERTLV) TlvUtils.parseTLV(result.getResponDOL()).get("DF31")) != null) {
            valueBytes = tlv.getValueBytes();
        }
        // 0 = approved, 1 = declined
        if (result.getAc() == MPosEMVCompleteResult.AC.AC_APPROVE) {
            this.controller.swiperStateChangedListener.onICResponse(0, valueBytes, result.getResponDOL());
        } else {
            this.controller.swiperStateChangedListener.onICResponse(1, valueBytes, result.getResponDOL());
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        // A failure reuses the declined code 1 and sends no data.
        this.controller.swiperStateChangedListener.onICResponse(1, null, null);
    }
}
