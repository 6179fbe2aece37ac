/*
 * Continues the contactless path after the quick trade start. An online result leads to PIN entry,
 * using the amount and the PAN from the start result. Any other outcome is reported as error -1.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.android.mpos.newReader.MposLibUtils;
import com.landicorp.mpos.commonClass.MPosInputPinDataIn;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

class QpbocStartCallback implements BasicReaderListeners.QpbocStartListener {
    final CLDSwiperController controller;
    private final int index;

    QpbocStartCallback(CLDSwiperController cLDSwiperController, int i) {
        this.controller = cLDSwiperController;
        this.index = i;
    }

    @Override
    public void onError(int i, String str) {
        this.controller.swiperStateChangedListener.onError(i, str);
    }

    @Override
    public void onQpbocStartSucc(BasicReaderListeners.QpbocStartTrade qpbocStartTrade, String str, String str2, String str3,
                                 String str4, String str5, String str6) {
        if (qpbocStartTrade == BasicReaderListeners.QpbocStartTrade.TURN_ONLINE) {
            // The amount text becomes six bytes, e.g. "000000001500" gives 00 00 00 00 15 00.
            MPosInputPinDataIn mPosInputPinDataIn = MposLibUtils.createMPosInputPinDataIn((byte) 1, (byte) 0, (byte) MposLibUtils.MAX_PIN_LENGTH,
                    StringUtil.hexStr2Bytes(String.format("%012d", new Object[]{Long.valueOf(controller.authAmount)})),
                    str2);
            // Argument order matters: str6 becomes the track 2 hex, str2 the PAN, str5 the expiry
            // and str the serial passed into the final report.
            CLDSwiperController.mBasicReader.inputPin(mPosInputPinDataIn, new RfPinCallback(this, str6, str2, str5, str));
            return;
        }
        this.controller.swiperStateChangedListener.onError(-1, "Trade is denial");
    }
}
