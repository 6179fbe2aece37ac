package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.Hashtable;

/**
 * Runs a contactless trade with the card in the field. Request: 9F02 amount, 9F03 other amount,
 * 9C trade type, 9A date, 9F21 time (BCD), DF01 the online flag. Reply: the QpbocStartTrade
 * ordinal, the IC data (field 55), PAN, track 2, PAN sequence number, expiry date (text), the
 * track 2 cipher (as GetTrackData gives it, under the track key at index 0: the request names
 * none), random code.
 */
public class StartQpbocTrade extends BaseCommandCell {
    public MPosQPBOCStartTradeParameter mPosQPBOCStartTradeParameter;
    public BasicReaderListeners.QpbocStartListener qpbocStartListener;
    public BasicReaderListeners.QpbocStartRandomCodeListener qpbocStartRandomListener;
    /**
     * Set by processResponseData and read by the helpers below, so it always holds the last reply
     * parsed.
     */
    protected Hashtable<String, BERTLV> reply;

    public StartQpbocTrade() {
        this("E40D");
    }

    /**
     * Subclasses reuse this request layout under their own CLA/INS, as StartPaypassTrade does with
     * E40E.
     */
    protected StartQpbocTrade(String claIns) {
        super(claIns);
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        MPosQPBOCStartTradeParameter p = mPosQPBOCStartTradeParameter;
        // Tags and values pair by index, and a null value leaves its tag out. Values are sent as
        // given, so they must already be hex digits, such as the BCD amount.
        String[] tags = {"9F02", "9F03", "9A", "9F21"};
        String[] values = {p.getTradeAmount(), p.getOtherAmount(), p.getDate(), p.getTime()};
        for (int i = 0; i < tags.length; i++) {
            if (values[i] != null) {
                addDataCell(tags[i], values[i]);
            }
        }
        // Trade type and online flag are always sent, as two hex digits for values 0 to 255, e.g.
        // 1 gives "01".
        addDataCell("9C", String.format("%02X", p.getTradeType()));
        addDataCell("DF01", String.format("%02X", p.getOnlineFlag()));
        return super.toBytes();
    }

    protected BasicReaderListeners.QpbocStartTrade result() {
        // The first byte of DF01 indexes QpbocStartTrade, so the enum order must follow the
        // reader's codes.
        return BasicReaderListeners.QpbocStartTrade.values()[TlvUtils.getBytes(reply, "DF01")[0]];
    }

    protected String text(String tag) {
        return TlvUtils.getText(reply, tag, mCharsetName);
    }

    protected String hex(String tag) {
        // Binary fields such as the IC data and the cipher reach the listener as hex text of the
        // raw bytes.
        return StringUtil.byte2HexStr(TlvUtils.getBytes(reply, tag));
    }

    @Override
    protected void processResponseData() {
        reply = parseRespDataToMap();
        // Either listener, or both, may be set. Each one that is set is called; the random-code
        // one also gets DF08.
        if (qpbocStartListener != null) {
            qpbocStartListener.onQpbocStartSucc(result(), hex("DF02"), text("DF03"), text("DF04"), text("DF05"),
                    text("DF06"), hex("DF07"));
        }
        if (qpbocStartRandomListener != null) {
            qpbocStartRandomListener.onQpbocStartSucc(result(), hex("DF02"), text("DF03"), text("DF04"), text("DF05"),
                    text("DF06"), hex("DF07"), hex("DF08"));
        }
    }
}
