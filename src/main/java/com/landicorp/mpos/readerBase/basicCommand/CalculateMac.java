package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.Hashtable;

/**
 * Computes a MAC under a MAC key. P1: the mode, 0x00 (the default) ANSI X9.19, 0x01 ECB (the
 * XOR of all blocks, encrypted), 0x02 CBC. Request: MAC key index, the data. Reply: the 8-byte
 * MAC, the reader's random code.
 */
public class CalculateMac extends BaseCommandCell {
    public MPocCalculateMacDataIn mPocCalculateMacDataIn;
    public BasicReaderListeners.CalcMacListener calMacListener;
    public BasicReaderListeners.CalcMacRandomCodeListener calMacRandomListener;

    public CalculateMac() {
        super("E302");
        setP1((byte) 0x00);
        setP2((byte) 0);
    }

    /**
     * Overrides the default 0x00; it must be called before the request is built to take effect.
     */
    public void setMode(byte mode) {
        setP1(mode);
    }

    @Override
    public byte[] toBytes() {
        addDataCell("DF01", String.format("%02X", mPocCalculateMacDataIn.getMacKeyIndex()));
        addDataCell("DF02", StringUtil.byte2HexStr(mPocCalculateMacDataIn.getMacDataIn()));
        return super.toBytes();
    }

    @Override
    protected void processResponseData() {
        Hashtable<String, BERTLV> map = parseRespDataToMap();
        byte[] mac = TlvUtils.getBytes(map, "DF01");
        // Either listener, both or neither may be set; each one set receives the same MAC bytes.
        if (calMacListener != null) {
            calMacListener.onCalcMacSucc(mac);
        }
        if (calMacRandomListener != null) {
            calMacRandomListener.onCalcMacSucc(mac, StringUtil.byte2HexStr(TlvUtils.getBytes(map, "DF02")));
        }
    }
}
