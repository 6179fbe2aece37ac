/*
 * Last step of the IC card read: once the reader returns a MAC, it builds the decode report from
 * the PIN block, the selected application's track 2 cipher, the EMV process result and the
 * continue-trade DOL, and hands it to the controller's state listener. The three results come from
 * the PIN callback that creates this listener. Errors are forwarded to the state listener's
 * onError unchanged.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.commonClass.MPosEMVContinueTradeResult;
import com.landicorp.mpos.commonClass.MPosEMVProcessResult;
import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

class EmvMacCallback implements BasicReaderListeners.CalcMacListener {
    final EmvPinCallback outer;
    private final byte[] pinBlock;
    private final MPosSelectApplicationResult selection;
    private final MPosEMVProcessResult processResult;
    private final MPosEMVContinueTradeResult continueResult;

    EmvMacCallback(EmvPinCallback emvPinCallback, byte[] bArr, MPosSelectApplicationResult mPosSelectApplicationResult,
                   MPosEMVProcessResult mPosEMVProcessResult, MPosEMVContinueTradeResult mPosEMVContinueTradeResult) {
        this.outer = emvPinCallback;
        this.pinBlock = bArr;
        this.selection = mPosSelectApplicationResult;
        this.processResult = mPosEMVProcessResult;
        this.continueResult = mPosEMVContinueTradeResult;
    }

    @Override
    public void onCalcMacSucc(byte[] bArr) {
        String byte2HexStr = StringUtil.byte2HexStr(this.pinBlock);
        String tracke2Cipher = this.selection.getTracke2Cipher();
        byte[] hexStr2Bytes = StringUtil.hexStr2Bytes(tracke2Cipher);
        // The track text is split three ways; e.g. for 40 hex characters, the first 3 bytes come
        // from characters 0 to 5, substring holds characters 6 to 31 and substring2 the last 8.
        // Fewer than 14 characters throws.
        String substring = tracke2Cipher.substring(6, tracke2Cipher.length() - 8);
        String substring2 = tracke2Cipher.substring(tracke2Cipher.length() - 8, tracke2Cipher.length());
        this.outer.outer.owner.owner.controller.swiperStateChangedListener.onDecodeCompleted(null,
                this.outer.outer.owner.owner.controller.ksnString, substring, hexStr2Bytes[0], hexStr2Bytes[1],
                hexStr2Bytes[2], substring2, this.processResult.getPan(),
                this.processResult.getExpireData(), null, "1",
                StringUtil.byte2HexStr(bArr), StringUtil.byte2HexStr(this.continueResult.getDol()),
                true, byte2HexStr, "100102");
    }

    @Override
    public void onError(int i, String str) {
        this.outer.outer.owner.owner.controller.swiperStateChangedListener.onError(i, str);
    }
}
