/*
 * Runs a card read against the VendorReader at the connected address and reports each step through
 * callbacks posted on the handler from initListener, so initListener must be called first. A chip
 * read is kept in chipRead from the ICC result until isServerConnected consumes it. A refused
 * confirmation or a lost server link reports CANCEL. resetQPOS always clears the chip read but
 * reports CANCEL only when stopTrade returns true. tlv and anlysEmvIccData are inverses: a 3-byte
 * posId value becomes C1 00 03 followed by its bytes.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.os.Handler;

import com.rennemex.vendor.standin.VendorReader;
import com.zaldalia.p27.reader.LkReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Stands in for the QPOS reader SDK's service (another vendor's SDK that can't be had): it drives
 * the VendorReader plugged in at the address it connects to and posts every event to the listener
 * on the handler it was given. A swiped card comes as an MCR trade result with its fields; an
 * inserted one as ICC, and once the app starts the EMV application it asks for the PIN (an empty
 * one gives no PIN block), the final confirmation and the server link, then hands the card's
 * fields as TLV to online processing.
 */
public class QPOSService {

    public enum CommunicationMode { BLUETOOTH_2Mode }

    public enum DoTradeResult { MCR, ICC, NOT_ICC, NO_RESPONSE }

    public enum EmvOption { START }

    public enum TransactionResult { CANCEL }

    public enum TransactionType { GOODS }

    public enum Error { TIMEOUT, CMD_TIMEOUT, DEVICE_RESET, UNKNOWN }

    public enum Display { }

    public enum UpdateInformationResult { }

    public interface QPOSServiceListener {
        void onRequestWaitingUser();
        void onLcdShowCustomDisplay(boolean b);
        void onQposInfoResult(Hashtable<String, String> hashtable);
        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);
        void onRequestTime();
        void onRequestOnlineProcess(String tlv);
        void onRequestTransactionResult(TransactionResult transactionResult);
        void onError(Error errorState);
        void onRequestDisplay(Display display);
        void onRequestSetPin();
        void onRequestFinalConfirm();
        void onRequestIsServerConnected();
        void onRequestCalculateMac(String s);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult updateInformationResult);
        void onGetPosComm(int i, String s, String s1);
        void onConfirmAmountResult(boolean b);
        void onRequestNoQposDetected();
        void onRequestQposConnected();
        void onRequestQposDisconnected();
        void onRequestSetAmount();
        void onRequestSelectEmvApp(ArrayList<String> appNameList);
        void onSetParamsResult(boolean b, Hashtable<String, Object> paramsMap);
        void onGetInputAmountResult(boolean arg0, String arg1);
        void onGetCardNoResult(String arg0);
        void onBluetoothBondTimeout();
        void onBluetoothBonding();
        void onBluetoothBonded();
        void onBluetoothBondFailed();
        void onRequestTransactionLog(String tlv);
        void onRequestBatchData(String tlv);
        void onReturnGetPinResult(Hashtable<String, String> result);
        void onUpdatePosFirmwareResult(UpdateInformationResult result);
        void onEmvICCExceptionData(String tlv);
        void onReturnSetMasterKeyResult(boolean isSuccess);
        void onReturnCustomConfigResult(boolean isSuccess, String config);
        void onReturnReversalData(String tlv);
        void onReturnSetSleepTimeResult(boolean arg0);
        void onQposIdResult(Hashtable<String, String> posIdTable);
        void onReturnDownloadRsaPublicKey(HashMap<String, String> map);
        void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3);
        void onReturnPowerOffNFCResult(boolean b);
        void onReturnPowerOffIccResult(boolean arg0);
        void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i);
        void onReturnApduResult(boolean arg0, String apdu, int arg1);
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0);
        void onReturnNFCApduResult(boolean b, String s, int i);
        void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> dataTable);
        void onReturniccCashBack(Hashtable<String, String> resultTable);
        void onCbcMacResult(String result);
        void onPinKey_TDES_Result(String result);
        void onReadBusinessCardResult(boolean b, String s);
        void onWriteBusinessCardResult(boolean b);
        void onRequestSignatureResult(byte[] bytes);
    }

    /**
     * The fields of a read, as the trade result and anlysEmvIccData name them. The online TLV that
     * carries them is chosen here: tag 0xC0 + the field's index, two length bytes, the UTF-8 value.
     */
    private static final String[] FIELDS = {"formatID", "posId", "trackblock", "track1Length", "track2Length",
            "track3Length", "trackRandomNumber", "maskedPAN", "expiryDate", "cardholderName", "macblock",
            "iccdata", "pinblock", "iccOrMcr"};

    private Handler handler;
    private QPOSServiceListener listener;
    private VendorReader reader;
    private String amount = "0";
    private VendorReader.Read chipRead;

    public static QPOSService getInstance(CommunicationMode mode) {
        return new QPOSService();
    }

    /** The stand-in needs no context. */
    public void setConext(Context context) {
    }

    /** The stand-in keeps the link until disconnectBT, whatever is set here. */
    public void setAutomaticDisconnect(boolean automaticDisconnect) {
    }

    public void initListener(Handler handler, QPOSServiceListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void connectBluetoothDevice(int timeoutSeconds, String address) {
        reader = VendorReader.at(address);
        if (reader == null) {
            handler.post(() -> listener.onRequestNoQposDetected());
            return;
        }
        handler.post(() -> {
            listener.onBluetoothBonding();
            listener.onBluetoothBonded();
            listener.onRequestQposConnected();
        });
    }

    public void setAmount(String amount, String cashBack, String currencyCode, TransactionType type) {
        this.amount = VendorReader.amount(amount);
    }

    public void doTrade(String terminalTime, String random, String keyIndex, int mode, int timeoutSeconds) {
        if (reader == null) {
            handler.post(() -> listener.onError(Error.DEVICE_RESET));
            return;
        }
        reader.startTrade(amount, random, read -> handler.post(() -> {
            if (read.error != null) {
                listener.onDoTradeResult(DoTradeResult.NO_RESPONSE, null);
            } else if (read.isIc) {
                chipRead = read;
                listener.onDoTradeResult(DoTradeResult.ICC, null);
            } else {
                listener.onDoTradeResult(DoTradeResult.MCR, fields(read));
            }
        }));
        handler.post(() -> listener.onRequestWaitingUser());
    }

    public void doEmvApp(EmvOption option) {
        if (chipRead != null) {
            handler.post(() -> listener.onRequestSetPin());
        }
    }

    public void sendPin(String pin) {
        chipRead.pinBlock = pin.isEmpty() ? "" : reader.pinBlock(pin, chipRead.pan);
        handler.post(() -> listener.onRequestFinalConfirm());
    }

    public void finalConfirm(boolean confirmed) {
        handler.post(confirmed ? () -> listener.onRequestIsServerConnected() : this::cancelled);
    }

    public void isServerConnected(boolean connected) {
        VendorReader.Read read = chipRead;
        chipRead = null;
        handler.post(connected ? () -> listener.onRequestOnlineProcess(tlv(fields(read))) : this::cancelled);
    }

    /** The stand-in keeps no clock, so it never asks for the time. */
    public void sendTime(String terminalTime) {
    }

    public Hashtable<String, String> anlysEmvIccData(String tlv) {
        Hashtable<String, String> fields = new Hashtable<String, String>();
        byte[] data = LkReader.hex(tlv);
        for (int i = 0; i + 3 <= data.length; ) {
            int length = (data[i + 1] & 0xff) << 8 | data[i + 2] & 0xff;
            fields.put(FIELDS[(data[i] & 0xff) - 0xC0], new String(data, i + 3, length, StandardCharsets.UTF_8));
            i += 3 + length;
        }
        return fields;
    }

    public void resetQPOS() {
        chipRead = null;
        if (reader != null && reader.stopTrade()) {
            handler.post(this::cancelled);
        }
    }

    public void disconnectBT() {
        if (reader == null) {
            return;
        }
        reader.stopTrade();
        reader = null;
        handler.post(() -> listener.onRequestQposDisconnected());
    }

    private void cancelled() {
        chipRead = null;
        listener.onRequestTransactionResult(TransactionResult.CANCEL);
    }

    private static Hashtable<String, String> fields(VendorReader.Read read) {
        String[] values = {read.formatId, read.ksn, read.encTracks, String.valueOf(read.track1Length),
                String.valueOf(read.track2Length), String.valueOf(read.track3Length), read.randomNumber,
                read.maskedPan, read.expiryDate, read.cardHolderName, read.mac, read.icData, read.pinBlock,
                String.valueOf(read.isIc)};
        Hashtable<String, String> fields = new Hashtable<String, String>();
        for (int i = 0; i < FIELDS.length; i++) {
            fields.put(FIELDS[i], values[i]);
        }
        return fields;
    }

    private static String tlv(Hashtable<String, String> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < FIELDS.length; i++) {
            byte[] value = fields.get(FIELDS[i]).getBytes(StandardCharsets.UTF_8);
            out.write(0xC0 + i);
            out.write(value.length >> 8);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return LkReader.hexString(out.toByteArray());
    }
}
