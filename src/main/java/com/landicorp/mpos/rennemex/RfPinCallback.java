/*
 * PIN step of the contactless path. It holds the track 2 hex, PAN, expiry and serial from the
 * quick start result. After a PIN block arrives, it asks for a MAC over eight zero bytes and hands
 * everything to RfPinMacCallback. Reader errors become cancel, interrupt or timeout events for
 * their three codes, and onError otherwise.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.basicCommand.MPocCalculateMacDataIn;
import com.landicorp.robert.comm.util.StringUtil;

class RfPinCallback implements BasicReaderListeners.InputPinListener {
    final QpbocStartCallback outer;
    private final String track2Hex;
    private final String pan;
    private final String expiry;
    private final String serial;

    RfPinCallback(QpbocStartCallback qpbocStartCallback, String str, String str2, String str3,
                  String str4) {
        this.outer = qpbocStartCallback;
        this.track2Hex = str;
        this.pan = str2;
        this.expiry = str3;
        this.serial = str4;
    }

    @Override
    public void onError(int i, String str) {
        // The codes are checked in the same order as in the other PIN and waiting-card callbacks.
        if (i == 36369) {
            this.outer.controller.swiperStateChangedListener.onTradeCancel();
        } else if (i == 36370) {
            this.outer.controller.swiperStateChangedListener.onInterrupted();
        } else if (i == 36368) {
            this.outer.controller.swiperStateChangedListener.onSwipeCardTimeout();
        } else {
            this.outer.controller.swiperStateChangedListener.onError(i, str);
        }
    }

    @Override
    public void onInputPinSucc(byte[] bArr) {
        MPocCalculateMacDataIn mPocCalculateMacDataIn = new MPocCalculateMacDataIn();
        // The MAC key index is the shared static LOAD_KEY_ID, as in the IC and magnetic paths.
        mPocCalculateMacDataIn.setMacDataIn(StringUtil.hexStr2Bytes("0000000000000000"));
        mPocCalculateMacDataIn.setMacKeyIndex(CLDSwiperController.LOAD_KEY_ID);
        CLDSwiperController.mBasicReader.calculateMac(mPocCalculateMacDataIn, new RfPinMacCallback(this, bArr, this.track2Hex, this.pan, this.expiry, this.serial));
    }
}
