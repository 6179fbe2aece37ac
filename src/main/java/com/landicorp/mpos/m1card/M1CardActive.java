/*
 * Builds the E601 command with both parameter bytes zero and no request data. It turns the TLV
 * reply into a single success call on activeM1Listener.
 */
package com.landicorp.mpos.m1card;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.basicCommand.BERTLV;
import com.landicorp.mpos.readerBase.basicCommand.TlvUtils;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.Hashtable;

/** Activates the M1 card in the field. Reply: its UID, ATQA and SAK. */
public class M1CardActive extends BaseCommandCell {
    /**
     * Must be set before the reply arrives, because processResponseData calls it without a null
     * check.
     */
    public BasicReaderListeners.ActiveM1CardListener activeM1Listener;

    public M1CardActive() {
        super("E601");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        // The reply's TLV items are keyed by tag. DF01, DF02 and DF03 are passed hex-encoded, in
        // that order.
        Hashtable<String, BERTLV> map = parseRespDataToMap();
        activeM1Listener.onActiveM1CardSucc(StringUtil.byte2HexStr(TlvUtils.getBytes(map, "DF01")),
                StringUtil.byte2HexStr(TlvUtils.getBytes(map, "DF02")), StringUtil.byte2HexStr(TlvUtils.getBytes(map, "DF03")));
    }
}
