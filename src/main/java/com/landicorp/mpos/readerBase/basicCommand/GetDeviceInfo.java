/*
 * Sends E101 with no request data and fills an MPosDeviceInfo from the ten reply cells DF01 to
 * DF0A, then hands it to onGetDeviceInfoListener. Every field is decoded as text in mCharsetName,
 * so numeric values stay strings.
 */
package com.landicorp.mpos.readerBase.basicCommand;

import com.landicorp.mpos.commonClass.MPosDeviceInfo;
import com.landicorp.mpos.readerBase.BaseCommandCell;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

import java.util.Hashtable;

/**
 * Reads the reader's identity. Reply: client SN (the KSN), product model, device SN, PIN pad SN,
 * battery percent, boot, control and user software versions, Bluetooth MAC, terminal SN.
 */
public class GetDeviceInfo extends BaseCommandCell {
    public BasicReaderListeners.GetDeviceInfoListener onGetDeviceInfoListener;

    public GetDeviceInfo() {
        super("E101");
        setP1((byte) 0);
        setP2((byte) 0);
    }

    @Override
    protected void processResponseData() {
        // Cells are looked up by tag in the parsed table, so their order in the reply does not
        // matter.
        Hashtable<String, BERTLV> map = parseRespDataToMap();
        MPosDeviceInfo info = new MPosDeviceInfo();
        info.clientSN = TlvUtils.getText(map, "DF01", mCharsetName);
        info.productModel = TlvUtils.getText(map, "DF02", mCharsetName);
        info.deviceSN = TlvUtils.getText(map, "DF03", mCharsetName);
        info.pinpadSN = TlvUtils.getText(map, "DF04", mCharsetName);
        // The battery percent arrives as text and is stored as a String, not converted to a
        // number.
        info.electPercent = TlvUtils.getText(map, "DF05", mCharsetName);
        info.bootSoftVer = TlvUtils.getText(map, "DF06", mCharsetName);
        info.ctrlSoftVer = TlvUtils.getText(map, "DF07", mCharsetName);
        info.userSoftVer = TlvUtils.getText(map, "DF08", mCharsetName);
        info.macAddress = TlvUtils.getText(map, "DF09", mCharsetName);
        info.terminalSn = TlvUtils.getText(map, "DF0A", mCharsetName);
        onGetDeviceInfoListener.onGetDeviceInfoSucc(info);
    }
}
