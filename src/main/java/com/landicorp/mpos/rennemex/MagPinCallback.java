/*
 * PIN step of the magnetic card path. It carries the cipher track 2, PAN and expiry from
 * TrackCipherCallback, and once the PIN block arrives it requests a MAC, whose result
 * MagPinMacCallback turns into the decode report. Errors during PIN entry map the cancel,
 * interrupt and timeout codes to their own listener events.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.basicCommand.MPocCalculateMacDataIn;
import com.landicorp.robert.comm.util.StringUtil;

class MagPinCallback implements BasicReaderListeners.InputPinListener {
    final TrackCipherCallback outer;
    private final String track2;
    private final String pan;
    private final String expiry;

    MagPinCallback(TrackCipherCallback trackCipherCallback, String str, String str2, String str3) {
        this.outer = trackCipherCallback;
        this.track2 = str;
        this.pan = str2;
        this.expiry = str3;
    }

    @Override
    public void onError(int i, String str) {
        if (i == 36369) {
            this.outer.outer.controller.swiperStateChangedListener.onTradeCancel();
        } else if (i == 36370) {
            this.outer.outer.controller.swiperStateChangedListener.onInterrupted();
        } else if (i == 36368) {
            this.outer.outer.controller.swiperStateChangedListener.onSwipeCardTimeout();
        } else {
            this.outer.outer.controller.swiperStateChangedListener.onError(i, str);
        }
    }

    @Override
    public void onInputPinSucc(byte[] bArr) {
        MPocCalculateMacDataIn mPocCalculateMacDataIn = new MPocCalculateMacDataIn();
        // Eight zero bytes are the MAC input under key index LOAD_KEY_ID; the PIN block bArr is
        // handed on to the MAC callback.
        mPocCalculateMacDataIn.setMacDataIn(StringUtil.hexStr2Bytes("0000000000000000"));
        mPocCalculateMacDataIn.setMacKeyIndex(CLDSwiperController.LOAD_KEY_ID);
        CLDSwiperController.mBasicReader.calculateMac(mPocCalculateMacDataIn, new MagPinMacCallback(this, bArr, this.track2, this.pan, this.expiry));
    }
}
