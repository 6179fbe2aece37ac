/*
 * Third stage of the EMV chain, reached after cardholder validation. When the card asks to go
 * online, it prompts for a PIN using the authorization amount and the PAN. It then hands the PIN
 * result to EmvPinCallback along with the selection, process and continue-trade results. Any other
 * option ends the trade. The controller is reached through owner.owner, which is the
 * EmvStartListener that holds it.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.android.mpos.newReader.MposLibUtils;
import com.landicorp.mpos.commonClass.MPosEMVContinueTradeResult;
import com.landicorp.mpos.commonClass.MPosEMVProcessResult;
import com.landicorp.mpos.commonClass.MPosInputPinDataIn;
import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

class EmvOnlinePinListener implements BasicReaderListeners.EMVContinueTradeListener {
    final EmvProcessListener owner;
    private final int keyIndex;
    private final MPosEMVProcessResult processResult;
    private final MPosSelectApplicationResult selectResult;

    EmvOnlinePinListener(EmvProcessListener owner, int keyIndex, MPosEMVProcessResult processResult, MPosSelectApplicationResult selectResult) {
        this.owner = owner;
        this.keyIndex = keyIndex;
        this.processResult = processResult;
        this.selectResult = selectResult;
    }

    @Override
    public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult emvContinueTradeResult) {
        if (emvContinueTradeResult.getOption() == MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) {
            // The amount is zero-padded to 12 digits before hexStr2Bytes, e.g. 1500 gives
            // "000000001500".
            MPosInputPinDataIn mPosInputPinDataIn = MposLibUtils.createMPosInputPinDataIn((byte) 1, (byte) 0x00, (byte) MposLibUtils.MAX_PIN_LENGTH,
                    StringUtil.hexStr2Bytes(String.format("%012d", this.owner.owner.controller.authAmount)), processResult.getPan());
            // The return stops the denial error from also firing after the PIN request has been
            // sent.
            CLDSwiperController.mBasicReader.inputPin(mPosInputPinDataIn, new EmvPinCallback(this, selectResult, processResult, emvContinueTradeResult));
            return;
        }
        // Any option other than ONLINE_REQUEST is reported as generic error -1, not through a
        // decline callback.
        this.owner.owner.controller.swiperStateChangedListener.onError(-1, "Trade is denial");
    }

    @Override
    public void onError(int errorCode, String message) {
        this.owner.owner.controller.swiperStateChangedListener.onError(errorCode, message);
    }
}
