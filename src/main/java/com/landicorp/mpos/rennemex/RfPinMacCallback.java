/*
 * Final step of the contactless path: once the MAC arrives, it reports the decoded card with the
 * PIN block and MAC in hex, the split track 2, the PAN and the expiry. The serial goes in the slot
 * that the IC path fills with DOL data.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

class RfPinMacCallback implements BasicReaderListeners.CalcMacListener {
    final RfPinCallback outer;
    private final byte[] pinBlock;
    private final String track2Hex;
    private final String pan;
    private final String expiry;
    private final String serial;

    RfPinMacCallback(RfPinCallback rfPinCallback, byte[] bArr, String str, String str2, String str3,
                     String str4) {
        this.outer = rfPinCallback;
        this.pinBlock = bArr;
        this.track2Hex = str;
        this.pan = str2;
        this.expiry = str3;
        this.serial = str4;
    }

    @Override
    public void onCalcMacSucc(byte[] bArr) {
        String byte2HexStr = StringUtil.byte2HexStr(this.pinBlock);
        byte[] hexStr2Bytes = StringUtil.hexStr2Bytes(this.track2Hex);
        String str = this.track2Hex;
        // The middle part of the track text, without its first 6 and last 8 characters; e.g. 38
        // characters give 24 in the middle, and the last 8 are passed separately. Fewer than 14
        // characters throws StringIndexOutOfBoundsException.
        String substring = str.substring(6, str.length() - 8);
        String str2 = this.track2Hex;
        this.outer.outer.controller.swiperStateChangedListener.onDecodeCompleted(null,
                this.outer.outer.controller.ksnString, substring, hexStr2Bytes[0], hexStr2Bytes[1],
                hexStr2Bytes[2], str2.substring(str2.length() - 8, this.track2Hex.length()),
                this.pan, this.expiry, null, "3", StringUtil.byte2HexStr(bArr), this.serial, true,
                byte2HexStr, "100103");
    }

    @Override
    public void onError(int i, String str) {
        this.outer.outer.controller.swiperStateChangedListener.onError(i, str);
    }
}
