package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.commonClass.MPosEMVStartParameter;
import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.Hashtable;

/**
 * Starts an EMV session with the inserted card and selects its application. Request: 9F02
 * amount, 9F03 other amount, 9C transaction type, 9A date, 9F21 time (BCD), DF01 1 to force
 * online. Reply: track 2 equivalent data as text, and its cipher under the track key.
 */
public class EmvStart extends BaseCommandCell {
    public MPosEMVStartParameter startEMVParameter;
    public BasicReaderListeners.StartEmvTradeListener startEmvTradeListener;

    public EmvStart() {
        super("E401");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // These four tags are optional and are sent only when non-null. Their values must already
        // be hex digit strings, for example amount "000000001000", because addDataCell takes hex.
        String[] tags = {"9F02", "9F03", "9A", "9F21"};
        String[] values = {startEMVParameter.getAuthorizedAmount(), startEMVParameter.getOtherAmount(),
                startEMVParameter.getDate(), startEMVParameter.getTime()};
        for (int i = 0; i < tags.length; i++) {
            if (values[i] != null) {
                addDataCell(tags[i], values[i]);
            }
        }
        // The transaction type and the online flag are always sent, even when every optional tag
        // was omitted.
        addDataCell("9C", String.format("%02X", startEMVParameter.getTransactionType()));
        // DF01 is the literal "01" or "00", so the reader sees one byte.
        addDataCell("DF01", startEMVParameter.getForceOnline() ? "01" : "00");
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        Hashtable<String, BERTLV> map = parseRespDataToMap();
        MPosSelectApplicationResult result = new MPosSelectApplicationResult();
        result.setTrack2(TlvUtils.getText(map, "DF01", mCharsetName));
        // The track 2 cipher is handed on as a hex string of the DF02 bytes. Only the reader's
        // track key can read it.
        result.setTracke2Cipher(StringUtil.byte2HexStr(TlvUtils.getBytes(map, "DF02")));
        startEmvTradeListener.onStartEmvTradeSucc(result);
    }
}
