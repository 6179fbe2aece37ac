/*
 * Adapts a Bluetooth card reader driven through QPOSService to the DLContract swipe-task
 * interface. The constructor chooses settings from the equipment ID and, for IDs starting with
 * "BZ", gets the service and registers serviceListener on a main-looper Handler. The caller then
 * calls connect and swipeCard, and the device answers through serviceListener callbacks. Those
 * callbacks pull card fields out of the service's hashtables and pass them, with trackHead, ICHead
 * and swiperName, to whatever callback the listener field holds at that moment. Static hex helpers
 * turn device TLV strings back into bytes, and a private one turns the random factor into hex
 * text.
 */
package com.rennemex.vendor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gardazo.xpos.QPOSService;
import com.jfpaldl.contract.DLContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DHCSwiper implements DLContract.SwipeTaskImpl.VendorAdapter {

    /**
     * Set to false by the constructor for "BZ" readers and returned unchanged by isHasKeyBoard.
     */
    private boolean hasKeyBoard = true;
    /**
     * Nothing in this class assigns it again, so isHasBlueTooth always returns true.
     */
    private boolean hasBlueTooth = true;
    /**
     * The default holds only until the constructor runs; a "BZ" equipment ID replaces it with
     * "FF00" before any decode result is sent.
     */
    private String trackHead = "MF00";//磁道信息带头需求
    private String ICHead = "IC00";
    private String swiperName = "BZ";
    /**
     * Read at the time each device callback fires, not captured once, so a callback swapped in
     * through setSwipeCardTaskCallback gets every later event.
     */
    private DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener;// 解码结果回调
    /**
     * Stays null when the equipment ID does not start with "BZ"; of the methods here, only
     * stopSwipe checks for null before using it.
     */
    private QPOSService controller;

    /**
     * Built during field initialisation, before the constructor body runs, so its methods must not
     * fire until the constructor has set listener and controller; the Handler passed to
     * initListener uses the main looper, so these callbacks run on the main thread.
     */
    private QPOSService.QPOSServiceListener serviceListener = new QPOSService.QPOSServiceListener() {
        @Override
        public void onRequestWaitingUser() {
            // 读卡开始
            listener.onWaitingForCardSwipe();
        }

        @Override
        public void onLcdShowCustomDisplay(boolean b) {

        }

        @Override
        public void onQposInfoResult(Hashtable<String, String> hashtable) {

        }

        @Override
        public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
            // A magnetic-stripe read arrives complete in decodeData, so it is reported at once;
            // the ICC branch instead waits for the chip data that comes later through
            // onRequestOnlineProcess.
            if (result == QPOSService.DoTradeResult.MCR) {
                String formatID = "";
                String ksn = "";
                String encTracks = "";
                int track1Length = 0;
                int track2Length = 0;
                int track3Length = 0;
                String randomNumber = "";
                String maskedPAN = "";
                String expiryDate = "";
                String cardHolderName = "";
                String mac = "";
                String iccdata = "";
                String pinblock = "";
                boolean iccOrMcr = false;
                // Each known key fills one local variable, and keys this loop does not check are
                // ignored. Because Hashtable keys are unique, each field is set at most once,
                // except ksn, which posId sets and psamId appends to.
                for (Map.Entry<String, String> entry : decodeData.entrySet()) {
                    if (entry.getKey().equals("trackblock")) {
                        encTracks = entry.getValue();
                    }
                    if (entry.getKey().equals("posId")) {
                        ksn = entry.getValue();
                    }
                    if (entry.getKey().equals("psamId")) {
                        ksn = ksn + entry.getValue();
                    }
                    if (entry.getKey().equals("track1Length") && track1Length == 0) {
                        // An empty length string leaves the length at 0; any other text must be a
                        // decimal integer, or Integer.parseInt throws NumberFormatException out of
                        // this callback.
                        if (!"".equals(entry.getValue())) {
                            track1Length = Integer.parseInt(entry.getValue());
                        }

                    }
                    if (entry.getKey().equals("track2Length") && track2Length == 0) {
                        if (!"".equals(entry.getValue())) {
                            track2Length = Integer.parseInt(entry.getValue());
                        }
                    }
                    if (entry.getKey().equals("track3Length") && track3Length == 0) {
                        if (!"".equals(entry.getValue())) {
                            track3Length = Integer.parseInt(entry.getValue());
                        }
                    }
                    if (entry.getKey().equals("trackRandomNumber")) {
                        randomNumber = entry.getValue();
                    }
                    if (entry.getKey().equals("macblock")) {
                        mac = entry.getValue();
                    }
                    if (entry.getKey().equals("maskedPAN")) {
                        maskedPAN = entry.getValue();
                    }
                    if (entry.getKey().equals("expiryDate")) {
                        expiryDate = entry.getValue();
                    }
                    if (entry.getKey().equals("cardholderName")) {
                        cardHolderName = entry.getValue();
                    }
                    if (entry.getKey().equals("formatID")) {
                        formatID = entry.getValue();
                    }
                    if (entry.getKey().equals("iccdata")) {
                        iccdata = entry.getValue();
                    }
                    if (entry.getKey().equals("pinblock")) {
                        pinblock = entry.getValue();
                    }
                    if (entry.getKey().equals("iccOrMcr")) {
                        iccOrMcr = Boolean.parseBoolean(entry.getValue());
                    }
                }

                // Without both the encrypted track block and the masked PAN, the method returns
                // with no listener call at all, neither completion nor error.
                if (TextUtils.isEmpty(encTracks) || TextUtils.isEmpty(maskedPAN)) {
                    return;
                }

                // The arguments are positional, so their order must match the callback's parameter
                // list exactly; the fixed "-1" and "" are passed as literals in both decode paths.
                listener.onDecodeCompleted(
                        formatID,
                        ksn,
                        encTracks,
                        track1Length,
                        track2Length,
                        track3Length,
                        randomNumber,
                        maskedPAN,
                        expiryDate,
                        cardHolderName,
                        "-1",
                        mac,
                        iccdata,
                        iccOrMcr,
                        pinblock,
                        "",
                        trackHead,
                        ICHead,
                        swiperName);
            } else if (result == QPOSService.DoTradeResult.ICC) {
                //Perform ic command
                controller.doEmvApp(QPOSService.EmvOption.START);

                // The EMV flow is started on the device before the listener is told a chip card
                // was found.
                listener.onDetectIC();
            } else if (result == QPOSService.DoTradeResult.NO_RESPONSE || result == QPOSService.DoTradeResult.NOT_ICC) {
                //Handle no response
                listener.onDecodeError(-1);
            } else {
                // Every result other than MCR and ICC ends in onDecodeError(-1), so callers cannot
                // tell NO_RESPONSE and NOT_ICC apart from other failures.
                listener.onDecodeError(-1);
            }
        }

        @Override
        public void onRequestTime() {
            //Send time in format - "yyyyMMddHHmmss"
            String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            // The time is 14 digits with no separators, built from the phone's default time zone.
            controller.sendTime(terminalTime);

        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            String formatID = "", expiryDate = "", cardHolderName = "", ksn = "",
                    encTracks = "";
            int track1Length = 0, track2Length = 0, track3Length = 0;
            String randomNumber = "", maskedPAN = "", pinblock = "";
            String mac = "";
            String iccdata = "";
            boolean iccOrMcr = false;
            // The service parses the chip TLV into a hashtable with the same keys as the stripe
            // result, so the loop below repeats the stripe extraction and reaches the same
            // onDecodeCompleted call.
            Hashtable<String, String> onlineResult = controller.anlysEmvIccData(tlv);
            for (Map.Entry<String, String> entry : onlineResult.entrySet()) {
                if (entry.getKey().equals("trackblock")) {
                    encTracks = entry.getValue();
                }
                if (entry.getKey().equals("posId")) {
                    ksn = entry.getValue();
                }
                if (entry.getKey().equals("psamId")) {
                    ksn = ksn + entry.getValue();
                }
                if (entry.getKey().equals("track1Length") && track1Length == 0) {
                    if (!"".equals(entry.getValue())) {
                        track1Length = Integer.parseInt(entry.getValue());
                    }

                }
                if (entry.getKey().equals("track2Length") && track2Length == 0) {
                    if (!"".equals(entry.getValue())) {
                        track2Length = Integer.parseInt(entry.getValue());
                    }
                }
                if (entry.getKey().equals("track3Length") && track3Length == 0) {
                    if (!"".equals(entry.getValue())) {
                        track3Length = Integer.parseInt(entry.getValue());
                    }
                }
                if (entry.getKey().equals("trackRandomNumber")) {
                    randomNumber = entry.getValue();
                }
                if (entry.getKey().equals("macblock")) {
                    mac = entry.getValue();
                }
                if (entry.getKey().equals("maskedPAN")) {
                    maskedPAN = entry.getValue();
                }
                if (entry.getKey().equals("expiryDate")) {
                    expiryDate = entry.getValue();
                }
                if (entry.getKey().equals("cardholderName")) {
                    cardHolderName = entry.getValue();
                }
                if (entry.getKey().equals("formatID")) {
                    formatID = entry.getValue();
                }
                if (entry.getKey().equals("iccdata")) {
                    iccdata = entry.getValue();
                }
                if (entry.getKey().equals("pinblock")) {
                    pinblock = entry.getValue();
                }
                if (entry.getKey().equals("iccOrMcr")) {
                    iccOrMcr = Boolean.parseBoolean(entry.getValue());
                }
            }


            // As in the stripe path, a missing track block or masked PAN drops the result without
            // any callback.
            if (TextUtils.isEmpty(encTracks) || TextUtils.isEmpty(maskedPAN)) {
                return;
            }

            listener.onDecodeCompleted(
                    formatID,
                    ksn,
                    encTracks,
                    track1Length,
                    track2Length,
                    track3Length,
                    randomNumber,
                    maskedPAN,
                    expiryDate,
                    cardHolderName,
                    "-1",
                    mac,
                    iccdata,
                    iccOrMcr,
                    pinblock,
                    "",
                    trackHead,
                    ICHead,
                    swiperName);
        }

        @Override
        public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
            // Only CANCEL reaches the listener; approvals, declines and every other transaction
            // result are ignored here.
            if (transactionResult == QPOSService.TransactionResult.CANCEL){
                listener.onTradeCancel();
            }
        }

        @Override
        public void onError(QPOSService.Error errorState) {
            // TIMEOUT is reported as a general error carrying the enum name, CMD_TIMEOUT as a
            // swipe timeout, and DEVICE_RESET and UNKNOWN produce no callback.
            if (errorState == QPOSService.Error.TIMEOUT) {
                //超时无返回
                listener.onError(-1,errorState.toString());
            } else if (errorState == QPOSService.Error.CMD_TIMEOUT) {
                //swipe timeout
                listener.onSwipeCardTimeout();
            } else if (errorState == QPOSService.Error.DEVICE_RESET) {
                //设备被重置或没有通信
            } else if (errorState == QPOSService.Error.UNKNOWN) {
                //未知错误
            }
        }

        @Override
        public void onRequestDisplay(QPOSService.Display display) {

        }

        @Override
        public void onRequestSetPin() {
            // The reader has no keyboard and the app takes the PIN itself: no PIN is entered here.
            controller.sendPin("");
        }

        @Override
        public void onRequestFinalConfirm() {
            // The device's final confirmation request is answered true every time, without asking
            // the user.
            controller.finalConfirm(true);
        }

        @Override
        public void onRequestIsServerConnected() {
            // The device is always told the server is connected; no connection check happens here.
            controller.isServerConnected(true);
        }

        @Override
        public void onRequestCalculateMac(String s) {
        }

        @Override
        public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {

        }

        @Override
        public void onGetPosComm(int i, String s, String s1) {

        }

        @Override
        public void onConfirmAmountResult(boolean b) {

        }

        @Override
        public void onRequestNoQposDetected() {

        }

        @Override
        public void onRequestQposConnected() {
            // Connection is reported through the KSN-completed callback with an empty KSN, because
            // the KSN only reaches the listener later inside decode results.
            listener.onGetKsnCompleted("");

        }

        @Override
        public void onRequestQposDisconnected() {

        }

        @Override
        public void onRequestSetAmount() {
        }

        @Override
        public void onRequestSelectEmvApp(ArrayList<String> appNameList) {

        }

        @Override
        public void onSetParamsResult(boolean b, Hashtable<String, Object> paramsMap) {

        }

        @Override
        public void onGetInputAmountResult(boolean arg0, String arg1) {

        }

        @Override
        public void onGetCardNoResult(String arg0) {

        }

        @Override
        public void onBluetoothBondTimeout() {
        }

        @Override
        public void onBluetoothBonding() {
            listener.onBluetoothBounding();
        }

        @Override
        public void onBluetoothBonded() {
            listener.onBluetoothBounded();
        }

        @Override
        public void onBluetoothBondFailed() {

        }

        @Override
        public void onRequestTransactionLog(String tlv) {
        }

        @Override
        public void onRequestBatchData(final String tlv) {
            // Batch data goes to onICResponse with code 0 and reversal data with code 1;
            // hexString2ByteArray yields null when the TLV has odd length or a non-hex character,
            // and that null is passed on as is.
            listener.onICResponse(0, null, hexString2ByteArray(tlv));
        }

        @Override
        public void onReturnGetPinResult(Hashtable<String, String> result) {

        }

        @Override
        public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {

        }

        @Override
        public void onEmvICCExceptionData(String tlv) {

        }

        @Override
        public void onReturnSetMasterKeyResult(boolean isSuccess) {
        }

        @Override
        public void onReturnCustomConfigResult(boolean isSuccess, String config) {
        }

        @Override
        public void onReturnReversalData(String tlv) {
            listener.onICResponse(1, null, hexString2ByteArray(tlv));
        }

        @Override
        public void onReturnSetSleepTimeResult(boolean arg0) {
        }

        @Override
        public void onQposIdResult(Hashtable<String, String> posIdTable) {


        }

        @Override
        public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2, int arg3) {
        }

        @Override
        public void onReturnPowerOffNFCResult(boolean b) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean arg0) {
        }

        @Override
        public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {

        }

        @Override
        public void onReturnApduResult(boolean arg0, String apdu, int arg1) {

        }

        @Override
        public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> arg0) {

        }

        @Override
        public void onReturnNFCApduResult(boolean b, String s, int i) {

        }

        @Override
        public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> dataTable) {
        }

        @Override
        public void onReturniccCashBack(Hashtable<String, String> resultTable) {

        }

        @Override
        public void onCbcMacResult(String result) {
        }

        @Override
        public void onPinKey_TDES_Result(String result) {

        }

        @Override
        public void onReadBusinessCardResult(boolean b, String s) {

        }

        @Override
        public void onWriteBusinessCardResult(boolean b) {

        }

        @Override
        public void onRequestSignatureResult(byte[] bytes) {

        }

    };

    /**
     * Adding 0x100 forces a three-digit hex number, and substring(1) keeps the last two, which
     * gives the leading zero: byte 0x0A becomes 266, "10a", then "0a"; byte -1 becomes 255 + 256 =
     * 511, "1ff", then "ff". Output is lowercase, two characters per byte.
     */
    private String byteArrayToHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            String str = Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }

    /**
     * 构造函数
     *
     * @param equipmentID 设备标识
     */
    public DHCSwiper(Context context, String equipmentID, DLContract.SwipeTaskImpl.SwipeCardTaskCallback listener) {
        // The listener is stored first so the else branch below can report through it.
        this.listener = listener;
        if (equipmentID.startsWith("BZ")) {
            //蓝牙设备
            this.hasKeyBoard = false;
            this.trackHead = "FF00";
            this.ICHead = "IC00";
            this.swiperName = "BZ";
            // Every branch of the "BZ" setup must run before connect or swipeCard, because those
            // calls use controller directly.
            this.controller = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH_2Mode);
            this.controller.setConext(context);
            this.controller.setAutomaticDisconnect(false);
            this.controller.initListener(new Handler(Looper.getMainLooper()),serviceListener);
        }else {
            // On this path no service is created and controller stays null; the error goes to the
            // listener with code 1.
            listener.onError(1,"\u521d\u59cb\u5316\u5931\u8d25");//设备创建错误
        }
    }

    public static byte hexChar2Byte(char ch) {
        // Returns the value 0 to 15 for a hex digit of either case, and -1 for any other
        // character, which callers treat as a parse failure.
        if (ch >= '0' && ch <= '9')
            return (byte) (ch - '0');
        else if (ch >= 'a' && ch <= 'f')
            return (byte) (ch - 'a' + 10);
        else if (ch >= 'A' && ch <= 'F')
            return (byte) (ch - 'A' + 10);
        else
            return -1;
    }

    public static byte[] hexString2ByteArray(String hexstr) {
        byte[] b = null;
        if (hexstr == null) {
            return null;

        }
        // Each byte needs two hex characters, so odd-length input returns null instead of a partly
        // filled array; an empty string passes this check and gives a zero-length array.
        if (hexstr.length() % 2 != 0) {
            return null;
        }
        b = new byte[hexstr.length() / 2];
        for (int i = 0; i < hexstr.length() / 2; i++) {
            char hc = hexstr.charAt(2 * i);
            char lc = hexstr.charAt(2 * i + 1);
            byte hb = hexChar2Byte(hc);
            byte lb = hexChar2Byte(lc);
            // A single invalid character makes the whole conversion return null.
            if (hb < 0 || lb < 0) {
                return null;
            }
            int highBit = hb << 4;
            // The high nibble is shifted into the top four bits and the low one added: "1A" gives
            // 1 << 4 = 16, plus 10, so 26; "FF" gives 240 + 15 = 255, which the byte cast stores
            // as -1.
            b[i] = (byte) (highBit + lb);
        }
        return b;
    }

    @Override
    public void setSwipeCardTaskCallback(DLContract.SwipeTaskImpl.SwipeCardTaskCallback callback) {
        // Replaces the target of every later device callback, including ones for a trade already
        // under way.
        this.listener = callback;
    }

    /**
     * 连接读卡器
     */
    @Override
    public void connect(String param) {
        // The param string is passed to the service unchanged, together with the fixed value 200.
        this.controller.connectBluetoothDevice(200,param);
    }

    /**
     * 交易执行
     *
     * @param amount      交易金额
     * @param workKey     工作密钥编码
     * @param randomCrypt 随机因子
     */
    @Override
    public void swipeCard(String amount, String workKey, byte[] randomCrypt) {

        // The trade time uses the same 14-digit format that onRequestTime sends.
        String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        // The amount must be set before doTrade starts the trade; it is passed on as text,
        // unchanged.
        this.controller.setAmount(amount, "", "156", QPOSService.TransactionType.GOODS);
        // randomCrypt is turned into lowercase hex; a null array throws NullPointerException in
        // byteArrayToHexString before the device is contacted.
        this.controller.doTrade(terminalTime, byteArrayToHexString(randomCrypt), "0000000000000000", 0, 45);
    }
    /**
     * 查询二维码支付结果，本设备不支持，始终返回false
     */
    @Override
    public boolean requestQRcodePayResult(String amount, int payQrType) {

        // The answer does not depend on amount or payQrType.
        return false;
    }

    /**
     * 判断swiper内部是否有键盘
     */
    @Override
    public boolean isHasKeyBoard() {
        return this.hasKeyBoard;
    }

    /**
     * 是否支持蓝牙连接
     */
    @Override
    public boolean isHasBlueTooth() {
        return this.hasBlueTooth;
    }

    /**
     * 断开读卡器连接
     */
    @Override
    public void disconnectSwipe() {
        // Only the Bluetooth link is closed; a trade in progress is not reset first, unlike
        // stopSwipe.
        this.controller.disconnectBT();
    }

    /**
     * 终止交易流程
     */
    @Override
    public void stopSwipe() {
        if (this.controller != null){
            // The reader is reset before the link is dropped, so it leaves the current trade while
            // it can still receive the command.
            this.controller.resetQPOS();
            this.controller.disconnectBT();
        }
    }

    /**
     * 显示二维码，本设备不支持，始终返回false
     */
    @Override
    public boolean showQRcode(String paySource, String qrcodeTxt, int payQrType) {
        // No data is sent to the reader for any input.
        return false;

    }
}
