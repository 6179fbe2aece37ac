package com.dorvovan.libpboc;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Plain stand-in for Dorvovan's EMV level-2 kernel (libpboc), which can't be had. startEmv runs a
 * bare card read through the SDK's handler and listener (the IC track, a SELECT of the payment
 * directory, then application, amount, card number and PIN) and gives back 9F02 (the amount),
 * 57 (the track as read) and the card's answer to the SELECT, less its status word.
 * secondAuthorize gives back the issuer data it was handed, read by its BCD length in front.
 */
public class EmvL2 {
    private static final byte[] SELECT_PPSE = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0E,
            '2', 'P', 'A', 'Y', '.', 'S', 'Y', 'S', '.', 'D', 'D', 'F', '0', '1', 0x00};
    private static EmvL2 instance;
    private String amount = "000000000000";

    public interface OnEmvL2Listener {
        void onCardHolderInputPin(InputPwdInfo inputPwdInfo);

        void onCertVerify(CerInfo cerInfo);

        void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo);

        void onConfirmEcSwitch();

        void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo);

        void onRequestAmount();

        void onSelApp(AppInfo appInfo);
    }

    public interface EmvFetchDataHandler {
        byte[] fetchIcTrackInfo();

        byte[] sendApdu(byte[] apdu);
    }

    public static synchronized EmvL2 getInstance() {
        if (instance == null) {
            instance = new EmvL2();
        }
        return instance;
    }

    public void setAppId(String appId) {
    }

    public byte[] startEmv(byte[] tlv, int len, boolean isRf, String tek2Text,
                           EmvFetchDataHandler handler, OnEmvL2Listener listener) {
        byte[] track = handler.fetchIcTrackInfo();
        byte[] fci = handler.sendApdu(SELECT_PPSE);
        listener.onSelApp(new AppInfo());
        listener.onRequestAmount();
        listener.onConfirmCardNo(new ConfirmCardNoInfo());
        listener.onCardHolderInputPin(new InputPwdInfo());

        byte[] amountBcd = ByteUtils.hexString2ByteArray(amount);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x9F);
        out.write(0x02);
        out.write(amountBcd.length);
        out.write(amountBcd, 0, amountBcd.length);
        out.write(0x57);
        out.write(track.length);
        out.write(track, 0, track.length);
        out.write(fci, 0, fci.length - 2);
        return out.toByteArray();
    }

    public byte[] secondAuthorize(byte[] data, int len) {
        int n = (data[0] >> 4 & 0x0f) * 1000 + (data[0] & 0x0f) * 100 + (data[1] >> 4 & 0x0f) * 10 + (data[1] & 0x0f);
        return Arrays.copyOfRange(data, 2, 2 + n);
    }

    public int setTerminalAttribute(byte[] data, int len) {
        return 0;
    }

    public void onSetPinInputResponse(boolean error, boolean byPass) {
    }

    public void onSetCertVerifyResponse(boolean error) {
    }

    public void onSetConfirmCardNoResponse(boolean result) {
    }

    public void onSetConfirmEcSwitchResponse(boolean result) {
    }

    public void onSetRequestAmountResponse(String amount) {
        this.amount = amount;
    }

    public void onSetSelAppResponse(int selAppIdx) {
    }
}
