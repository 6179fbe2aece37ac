/*
 * Builds the TUSN request and turns its reply into an MPosTusnInfo for the listener. The caller
 * sets randomNum and listener before toBytes runs. The reply's TLVs are parsed into a table: DF01
 * is read as text and DF02 as hex. A tag missing from the reply leaves its field built from null.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.commonClass.MPosTusnInfo;
import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.Hashtable;

/** Reads the TUSN. Request: the random text. Reply: the TUSN, and its cipher with the random text. */
public class GetTusnInfo extends BaseCommandCell {
    public String randomNum;
    public BasicReaderListeners.GetTusnInfoListener listener;

    public GetTusnInfo() {
        super("E105");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // The random text is sent as the hex of its bytes in the command's charset, so in an
        // ASCII-compatible charset "AB" goes out as 4142.
        addDataCell("DF01", TlvUtils.toHex(randomNum, mCharsetName));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        Hashtable<String, BERTLV> map = parseRespDataToMap();
        MPosTusnInfo info = new MPosTusnInfo();
        info.setTusn(TlvUtils.getText(map, "DF01", mCharsetName));
        info.setTusnEnc(StringUtil.byte2HexStr(TlvUtils.getBytes(map, "DF02")));
        listener.onGetTusnInfoSucc(info);
    }
}
