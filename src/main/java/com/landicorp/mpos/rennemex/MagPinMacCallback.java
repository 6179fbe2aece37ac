/*
 * Final step of the magnetic card path: once the MAC is back, it reports the decoded card to the
 * state listener with the PIN block and MAC in hex, the split cipher track 2, the PAN and the
 * expiry, with no DOL data and the IC flag false.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

class MagPinMacCallback implements BasicReaderListeners.CalcMacListener {
    final MagPinCallback outer;
    private final byte[] pinBlock;
    private final String track2;
    private final String pan;
    private final String expiry;

    MagPinMacCallback(MagPinCallback magPinCallback, byte[] bArr, String str, String str2, String str3) {
        this.outer = magPinCallback;
        this.pinBlock = bArr;
        this.track2 = str;
        this.pan = str2;
        this.expiry = str3;
    }

    @Override
    public void onCalcMacSucc(byte[] bArr) {
        String byte2HexStr = StringUtil.byte2HexStr(this.pinBlock);
        byte[] hexStr2Bytes = StringUtil.hexStr2Bytes(this.track2);
        String str = this.track2;
        // Drops the first 6 and last 8 characters; e.g. a 40-character track gives 26 middle
        // characters, while hexStr2Bytes supplies the first three bytes separately and the last 8
        // characters follow as their own argument. Fewer than 14 characters throws.
        String substring = str.substring(6, str.length() - 8);
        String str2 = this.track2;
        this.outer.outer.outer.controller.swiperStateChangedListener.onDecodeCompleted(null,
                this.outer.outer.outer.controller.ksnString, substring, hexStr2Bytes[0], hexStr2Bytes[1],
                hexStr2Bytes[2], str2.substring(str2.length() - 8, this.track2.length()),
                this.pan, this.expiry, null, "0",
                StringUtil.byte2HexStr(bArr), null, false, byte2HexStr, "100101");
    }

    @Override
    public void onError(int i, String str) {
        this.outer.outer.outer.controller.swiperStateChangedListener.onError(i, str);
    }
}
