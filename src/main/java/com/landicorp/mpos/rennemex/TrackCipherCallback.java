/*
 * Magnetic path step after the cipher tracks arrive: it starts PIN entry with the amount and the
 * PAN, passing the second and fourth returned strings on as track 2 and expiry.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.android.mpos.newReader.MposLibUtils;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

class TrackCipherCallback implements BasicReaderListeners.GetTrackDataCipherListener {
    final PanCallback outer;
    private final int index;
    private final String pan;

    TrackCipherCallback(PanCallback panCallback, int i, String str) {
        this.outer = panCallback;
        this.index = i;
        this.pan = str;
    }

    @Override
    public void onError(int i, String str) {
        this.outer.controller.swiperStateChangedListener.onError(i, str);
    }

    @Override
    public void onGetTrackDataCipherSucc(String str, String str2, String str3, String str4) {
        // The amount goes as 12 zero-padded digits turned into six bytes, e.g. 1500 gives 00 00 00
        // 00 15 00; MagPinCallback takes over from here.
        CLDSwiperController.mBasicReader.inputPin(MposLibUtils.createMPosInputPinDataIn((byte) 1, (byte) 0, (byte) MposLibUtils.MAX_PIN_LENGTH, StringUtil.hexStr2Bytes(String.format("%012d", new Object[]{Long.valueOf(this.outer.controller.authAmount)})), this.pan), new MagPinCallback(this, str2, this.pan, str4));
    }
}
