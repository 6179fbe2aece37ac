/*
 * Builds the E404 request that passes the issuer's online reply to the card, sending only the
 * parts set in emvCompleteParam. It then turns the reader's reply into an MPosEMVCompleteResult
 * for eMVCompleteListener.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.commonClass.MPosEMVCompleteResult;
import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.Hashtable;

/**
 * Hands the issuer's online reply to the card. Request: 8A response code, 91 issuer
 * authentication data, 71 and 72 scripts, each when set. Reply: the AC ordinal, the response
 * data as TLVs.
 */
public class EmvComplete extends BaseCommandCell {
    public MPosPBOCOnlineData emvCompleteParam;
    public BasicReaderListeners.EMVCompleteListener eMVCompleteListener;

    public EmvComplete() {
        super("E404");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // tags and values are parallel arrays, where index i of one pairs with index i of the
        // other, so the two must be changed together.
        String[] tags = {"8A", "91", "71", "72"};
        byte[][] values = {emvCompleteParam.getAuthorizationRespCode(), emvCompleteParam.getIssuerAuthentication(),
                emvCompleteParam.getScript71(), emvCompleteParam.getScript72()};
        for (int i = 0; i < tags.length; i++) {
            // A null part is left out rather than sent empty; with no scripts set, for example,
            // only 8A and 91 are sent.
            if (values[i] != null) {
                addDataCell(tags[i], StringUtil.byte2HexStr(values[i]));
            }
        }
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        Hashtable<String, BERTLV> map = parseRespDataToMap();
        MPosEMVCompleteResult result = new MPosEMVCompleteResult();
        // The first byte of DF01 is used directly as an index into the AC constants, so DF01 must
        // be present and its value must be a valid ordinal.
        result.setAc(MPosEMVCompleteResult.AC.values()[TlvUtils.getBytes(map, "DF01")[0]]);
        // DF02 is kept as raw TLV bytes and is not parsed here.
        result.setResponDOL(TlvUtils.getBytes(map, "DF02"));
        eMVCompleteListener.onEMVCompleteSucc(result);
    }
}
