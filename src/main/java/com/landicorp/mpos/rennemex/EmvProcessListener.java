/*
 * Second stage of the EMV chain. Once the reader finishes EMV processing, it continues the trade
 * with cardholder validation set to COMPLETE. It passes the process result, the
 * application-selection result and the key index on to EmvOnlinePinListener. Errors go straight to
 * the controller's listener.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.commonClass.MPosEMVProcessResult;
import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.basicCommand.CardHolderValidationStep;
import com.landicorp.mpos.readerBase.basicCommand.MPosCardHolderValidResult;

class EmvProcessListener implements BasicReaderListeners.EMVProcessListener {
    final EmvStartListener owner;
    private final int keyIndex;
    private final MPosSelectApplicationResult selectResult;

    EmvProcessListener(EmvStartListener owner, int keyIndex, MPosSelectApplicationResult selectResult) {
        this.owner = owner;
        this.keyIndex = keyIndex;
        this.selectResult = selectResult;
    }

    @Override
    public void onEMVProcessSucc(MPosEMVProcessResult result) {
        MPosCardHolderValidResult pinResult = new MPosCardHolderValidResult();
        // The validation result carries only the COMPLETE step, so no verification data is sent
        // with this continue call.
        pinResult.setStep(CardHolderValidationStep.COMPLETE);
        CLDSwiperController.mBasicReader.EMVContinueTrade(pinResult, new EmvOnlinePinListener(this, keyIndex, result, selectResult));
    }

    @Override
    public void onError(int errorCode, String message) {
        this.owner.controller.swiperStateChangedListener.onError(errorCode, message);
    }
}
