/*
 * Chooses the callback method by comparing the reply's command bytes in a fixed chain of tests,
 * where the first match wins. The callback reference is the only state. The PBOC start replies,
 * both contact and qPBOC, and the second-authorise reply are wrapped in TLV holder types; every
 * other reply is passed on as raw bytes.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.oaf.apiv2_extend.CallBackCardInterface_Extend;
import com.dorvovan.oaf.card.ICCardInfo;
import com.dorvovan.oaf.card.SecondAuthResult;

import java.util.Arrays;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.ResponseData;

/**
 * Takes each reply of the mPOS that the datahub posts on EventBus and hands it to the app's
 * callback, by the command it answers. A reply to no known command reaches onReceiveError.
 */
public class ResponseReceiver {
    private CallBackCardInterface_Extend callback;

    public void setCallback(CallBackCardInterface_Extend callback) {
        this.callback = callback;
    }

    public void onEvent(ResponseData response) {
        // With no callback set, the reply is dropped and not queued, so a reply that arrives
        // before setCallback is lost.
        if (callback == null) {
            return;
        }
        byte[] cmd = response.getCmd();
        byte[] data = response.getData();
        // Arrays.equals compares contents, so each reply's own command array still matches the
        // shared constants.
        if (Arrays.equals(cmd, PackageUtils.CMD_CARD_CHECK)) {
            callback.onReceiveCheckCard(data);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_CARD_CLOSE)) {
            callback.onReceiveCloseCheckCard(data);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_CARD_IC_TRACK)) {
            callback.onReceiveIcTrack(data);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_ICC_GET_STATE)) {
            callback.onReceiveIccState(data);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_ICC_POWER_ON)) {
            callback.onReceivePowerOnIcc(data);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_ICC_POWER_OFF)) {
            callback.onReceivePowerOffIcc(data);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_ICC_SEND_APDU)) {
            callback.onReceiveSendApdu(data);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_PBOC_START_PBOC_OPTION)) {
            // Both start replies arrive as ICCardInfo, so the app tells them apart only by which
            // method is called.
            callback.onReceivePbocStartOption(new ICCardInfo(data));
        } else if (Arrays.equals(cmd, PackageUtils.CMD_PBOC_START_QPBOC_OPTION)) {
            callback.onReceivePbocStartQPBOCOption(new ICCardInfo(data));
        } else if (Arrays.equals(cmd, PackageUtils.CMD_PBOC_SECOND_AUTHORIZE)) {
            callback.onReceivePbocSecondAuthorize(new SecondAuthResult(data));
        } else if (Arrays.equals(cmd, PackageUtils.CMD_PBOC_END_PBOC_OPTION)) {
            callback.onReceivePbocEndOption(data);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE)) {
            // The mPOS answers with a one-byte result, the same number the local kernel returns.
            callback.onReceiveSetPosTerminal(data[0]);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_DEVICE_CALCULATION_MAC)) {
            callback.onReceiveCalculationMAC(data);
        } else if (Arrays.equals(cmd, PackageUtils.CMD_DEVICE_RESET_MPOS)) {
            callback.onReceiveReset(data);
        } else {
            // The error callback gets the command rather than the data, so the app sees which
            // command had no branch.
            callback.onReceiveError(cmd);
        }
    }
}
