/*
 * Builds the E203 request for the magnetic tracks and hands the parsed reply to every track
 * listener that is set. needEncTrack drives both directions: it fixes P1 in toBytes and, through
 * field, decides whether DF01 to DF04 are read as text or as the hex of cipher bytes. The
 * listeners get the same decoded strings, in the order object, cipher, cipher with random code,
 * plain.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.commonClass.MPosTrackParameter;
import com.landicorp.mpos.commonClass.MposTrackData;
import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.Hashtable;

/**
 * Reads the magnetic tracks. P1: 1 for tracks under the track key, 0 for plain tracks. Request:
 * track key index, manufacturer code. Reply: track 1, 2, 3 and PAN (text, or cipher bytes),
 * expiry date (YYMM), random code. The result goes to whichever listener is set.
 */
public class GetTrackData extends BaseCommandCell {
    /**
     * This flag is read both when the request is built and when the reply is parsed, so it must
     * not change between sending and the reply.
     */
    public boolean needEncTrack;
    public MPosTrackParameter mPosTrackParameter;
    public BasicReaderListeners.GetTrackDataListener getTrackDataListener;
    public BasicReaderListeners.GetTrackDataCipherListener getTrackDataCipherListener;
    public BasicReaderListeners.GetTrackDataCipherRandomCodeListener getTrackDataCipherRandomCodeListener;
    public BasicReaderListeners.GetTrackDataPlainListener getTrackDataPlainListener;

    public GetTrackData() {
        super("E203");
        setP2((byte) 0);
    }

    @Override
    public byte[] toBytes() {
        // P1 follows needEncTrack when the frame is built: true gives 1 and false gives 0.
        setP1((byte) (needEncTrack ? 1 : 0));
        addDataCell("DF01", String.format("%02X", mPosTrackParameter.getTrackKeyIndex()));
        // The manufacturer code is optional, and DF02 is left out when it is null; the key index
        // in DF01 is always sent.
        if (mPosTrackParameter.getManufacturerCode() != null) {
            addDataCell("DF02", String.format("%02X", mPosTrackParameter.getManufacturerCode()));
        }
        return super.toBytes();
    }

    /**
     * In plain mode this returns a cell's value as text; in cipher mode it returns the hex of the
     * cell's bytes, and an absent cell gives null.
     */
    private String field(Hashtable<String, BERTLV> map, String tag) {
        if (!needEncTrack) {
            return TlvUtils.getText(map, tag, mCharsetName);
        }
        byte[] value = TlvUtils.getBytes(map, tag);
        return value == null ? null : StringUtil.byte2HexStr(value);
    }

    @Override
    protected void processResponseData() {
        Hashtable<String, BERTLV> map = parseRespDataToMap();
        String track1 = field(map, "DF01");
        String track2 = field(map, "DF02");
        String track3 = field(map, "DF03");
        String pan = field(map, "DF04");
        // The expiry date is always read as text, whatever needEncTrack says.
        String expiry = TlvUtils.getText(map, "DF05", mCharsetName);
        // The listeners are independent and each non-null one is called, so setting two delivers
        // the same result twice in different shapes.
        if (getTrackDataListener != null) {
            MposTrackData data = new MposTrackData();
            data.setTrack1(track1);
            data.setTrack2(track2);
            data.setTrack3(track3);
            data.setPan(pan);
            data.setCardExpireDate(expiry);
            getTrackDataListener.onGetTrackDataSucc(data);
        }
        if (getTrackDataCipherListener != null) {
            // This callback gets no PAN. The random-code callback below gets no expiry date but
            // does get DF06 as hex.
            getTrackDataCipherListener.onGetTrackDataCipherSucc(track1, track2, track3, expiry);
        }
        if (getTrackDataCipherRandomCodeListener != null) {
            getTrackDataCipherRandomCodeListener.onGetTrackDataCipherSucc(pan, track1, track2, track3,
                    StringUtil.byte2HexStr(TlvUtils.getBytes(map, "DF06")));
        }
        if (getTrackDataPlainListener != null) {
            getTrackDataPlainListener.onGetTrackDataPlainSucc(track1, track2, track3);
        }
    }
}
