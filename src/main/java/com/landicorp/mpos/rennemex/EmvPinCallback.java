/*
 * Handles the PIN result in the IC card path. On success it asks the reader for a MAC and passes
 * the PIN block and the three EMV results to EmvMacCallback, which reports the decoded card. On
 * failure it turns three reader codes into trade-cancel, interrupt and timeout events, and
 * forwards any other code to onError.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.commonClass.MPosEMVContinueTradeResult;
import com.landicorp.mpos.commonClass.MPosEMVProcessResult;
import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.basicCommand.MPocCalculateMacDataIn;
import com.landicorp.robert.comm.util.StringUtil;

class EmvPinCallback implements BasicReaderListeners.InputPinListener {
    final EmvOnlinePinListener outer;
    private final MPosSelectApplicationResult selection;
    private final MPosEMVProcessResult processResult;
    private final MPosEMVContinueTradeResult continueResult;

    EmvPinCallback(EmvOnlinePinListener emvOnlinePinListener, MPosSelectApplicationResult mPosSelectApplicationResult,
                   MPosEMVProcessResult mPosEMVProcessResult, MPosEMVContinueTradeResult mPosEMVContinueTradeResult) {
        this.outer = emvOnlinePinListener;
        this.selection = mPosSelectApplicationResult;
        this.processResult = mPosEMVProcessResult;
        this.continueResult = mPosEMVContinueTradeResult;
    }

    @Override
    public void onError(int i, String str) {
        // Same code mapping as the waiting-card step, so a cancel, interrupt or timeout during PIN
        // entry reaches the same listener events.
        if (i == 36369) {
            this.outer.owner.owner.controller.swiperStateChangedListener.onTradeCancel();
        } else if (i == 36370) {
            this.outer.owner.owner.controller.swiperStateChangedListener.onInterrupted();
        } else if (i == 36368) {
            this.outer.owner.owner.controller.swiperStateChangedListener.onSwipeCardTimeout();
        } else {
            this.outer.owner.owner.controller.swiperStateChangedListener.onError(i, str);
        }
    }

    @Override
    public void onInputPinSucc(byte[] bArr) {
        MPocCalculateMacDataIn mPocCalculateMacDataIn = new MPocCalculateMacDataIn();
        // The MAC input is eight zero bytes, decoded from the 16 hex zeros, and is keyed by
        // LOAD_KEY_ID; the PIN block bArr travels on to EmvMacCallback.
        mPocCalculateMacDataIn.setMacDataIn(StringUtil.hexStr2Bytes("0000000000000000"));
        mPocCalculateMacDataIn.setMacKeyIndex(CLDSwiperController.LOAD_KEY_ID);
        CLDSwiperController.mBasicReader.calculateMac(mPocCalculateMacDataIn, new EmvMacCallback(this, bArr, this.selection, this.processResult, this.continueResult));
    }
}
