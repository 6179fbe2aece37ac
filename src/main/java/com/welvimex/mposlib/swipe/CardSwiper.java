/*
 * Runs one card payment on a card-reader terminal and reports its stages to the caller's
 * SwiperCallback. bindDevice connects through ConnectionManager, and a successful connection
 * stores the terminal's KSN. startTransaction then sends the transaction parameters, and swipeCard
 * reads the card. swipeCard branches on the reader's first result byte into a magnetic-stripe,
 * contact or contactless path. Each path fills a TransInfoData, asks for a PIN and builds a PIN
 * string, then calls onDecodeCompleted only if the static ksn is non-empty. SDKException codes
 * from the device become timeout, cancel, interrupt or onError callbacks.
 */
package com.welvimex.mposlib.swipe;

import android.content.Context;

import com.welvimex.mposlib.callback.SwiperCallback;
import com.welvimex.mposlib.connection.ConnectionManager;
import com.welvimex.mposlib.exception.SDKException;
import com.welvimex.mposlib.listener.DeviceConnectListener;
import com.welvimex.mposlib.model.InputPinResponse;
import com.welvimex.mposlib.model.SwipeCardResponse;
import com.welvimex.mposlib.model.TerminalInfo;
import com.welvimex.mposlib.model.TransInfoData;
import com.welvimex.mposlib.util.ByteUtil;
import com.welvimex.mposlib.util.LogUtil;
import com.welvimex.mposlib.util.TlvUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CardSwiper {
    private Context context;

    //外部的监听
    private SwiperCallback callback;
    /**
     * Set by startTransaction, after zero-padding, and later sent by processIcCard and
     * processEmvCard as the value of TLV tag 9F02. Either path therefore needs startTransaction to
     * have run first.
     */
    private String pan;
    private String amount;
    private String currencyCode;
    private String cardMode;
    /**
     * Static, so every CardSwiper instance shares it. A successful connect sets it to the
     * terminal's KSN, and a failed terminal-info read resets it to "". All three card paths refuse
     * to finish with error 5 while it is null or empty.
     */
    private static String ksn = "";

    /**
     * 所有设备的监听事件
     */
    private DeviceConnectListener deviceListener = new DeviceConnectListener() {
        @Override
        public void onBluetoothBonding() {
            if(callback != null){
                callback.onBluetoothBounding();
            }
        }

        // A true flag means the link is up. The terminal info is then read at once so that ksn is
        // ready before a card is processed. A false flag is reported as a connection timeout.
        @Override
        public void onConnectedDevice(boolean flag) {
            LogUtil.debug("trace->onConnectedDevice isConnected=" + flag);
            if(flag){
                // The terminal info is fetched only inside this null check. Without a callback, a
                // new connection leaves ksn at its previous value.
                if(callback != null){
                    callback.onBluetoothBounded();
                    //get TerminalInfo
                    try {
                        TerminalInfo terminalInfo = SwipeDevice.getTerminalInfo();
                        if(terminalInfo != null){
                            ksn = terminalInfo.getKsn();
                            callback.onGetKsnCompleteted(terminalInfo.getKsn());
                        }else{
                            // A null TerminalInfo and a thrown SDKException get the same handling:
                            // ksn is cleared and error 5 is reported.
                            ksn = "";
                            reportError(5,"获取设备信息错误");
                        }
                    } catch (SDKException e) {
                        ksn = "";
                        reportError(5,"获取设备信息错误");
                    }
                }
            }else {
                if(callback != null){
                    callback.onConnectTimeOut();//连接蓝牙设备超时
                }
            }
        }

        @Override
        public void onDisconnectedDevice() {
            LogUtil.debug("onDisconnectedDevice");
            if(callback != null){
                callback.onDeviceDisConnected();
            }
        }
    };

    /**
     * 设置设备控制回调监听
     *
     * @param context
     * @param cb
     *            回调
     */
    public CardSwiper(Context context, SwiperCallback cb){
        // Only stores the references. Nothing talks to the device until bindDevice is called.
        this.context = context;
        callback = cb;
    }

    /**
     * 输入PIN
     *
     * @param cardno
     *            卡号
     * @param pinKeyIndex
     *            密钥索引号
     * @return PIN输入结果, 失败时为null
     * @throws SDKException
     */
    private InputPinResponse getPinBlock(String cardno, int pinKeyIndex) throws SDKException {
        // The key index passed in is the same keyId that swipeCard uses for card reading, so PIN
        // encryption and card reading share one key slot.
        byte btType = 2;
        byte btPinAlgo = 0;
        // The card number is right-padded with 'F' to width 20 by ByteUtil.padRight before it is
        // turned into bytes for the device.
        byte[] lPanB = ByteUtil.padRight(cardno, 20, 'F').getBytes();
        byte[] lCapabList = {0, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        byte btXorFlag = 1;
        InputPinResponse iIPR = SwipeDevice.inputPin((byte) btType, btPinAlgo, lPanB, lCapabList, btXorFlag, pinKeyIndex);
        if (iIPR == null) {
            return null;
        }
        return iIPR;
    }

    /*
     * 处理磁道方式
     *
     * @throws SDKException
     */
    private void processTrack(byte[] cardData, int szKeyID) throws SDKException {
        // 获取磁道信息
        SwipeCardResponse trackData = SwipeDevice.getSwipeCardData((byte) 6);

        // A null read becomes code "99", which swipeCard's catch turns into onInterrupte.
        if (trackData == null) {
            throw new SDKException("99");
        }

        // 返回数据
        TransInfoData transInfoData = new TransInfoData();
        String cardno = trackData.getPan();
        transInfoData.setPan(cardno);
        // The card type and the entry-way code are later joined into one string for
        // onDecodeCompleted. For a stripe card that gives "0" + "100101" = "0100101".
        transInfoData.setHandBrushWay("100101"); //"100101":磁条卡刷卡 "100102":接触IC卡刷卡    "100103":非接触IC刷卡
        transInfoData.setCardType("0"); //卡类型 0：磁条卡 1：IC卡(包括非接IC卡)
        transInfoData.setTrack1Len(0);
        transInfoData.setEncTracks(trackData.getEncTracks());
        transInfoData.setTrackRandom(trackData.getTrackRandom());
        transInfoData.setTrack2Len(trackData.getTrack2Len());
        transInfoData.setTrack3Len(trackData.getTrack3Len());
        transInfoData.setExpireDate(trackData.getExpireDate());
        transInfoData.setCardMac(trackData.getCardMac());
        transInfoData.setCardRandom(trackData.getCardRandom());
        transInfoData.setIsIc(false);

        // 输入PIN
        InputPinResponse respPin = getPinBlock(cardno, szKeyID);
        // A null PIN response ends the path with error 15 and no decode callback. A zero PIN
        // length means no PIN was entered, so fixed F-filled placeholders replace the block and
        // random.
        if(respPin != null){
            LogUtil.debug("pinRet received");
            if(respPin.getPinLength() == 0){
                // 无PIN时用F填充
                transInfoData.setPinBlock("FFFFFFFFFFFFFFFF");
                transInfoData.setPinRandom("FFFFFF");
            }else{
                transInfoData.setPinBlock(respPin.getPinBlock());
                transInfoData.setPinRandom(respPin.getPinRandom());
            }
        }else{
            LogUtil.error("输入密码失败-----");
            reportError(15,"读取密码错误");
            return;
        }
        // With no PIN, pinInfo is 16 + 6 + 2 = 24 'F' characters. With a PIN, the hex form of the
        // bcdBuf that swipeCard received is appended after the "FF" separator.
        String pinInfo = "";
        if(respPin.getPinLength() == 0){
            pinInfo = transInfoData.getPinBlock() + transInfoData.getPinRandom() + "FF";
        }else{
            pinInfo = transInfoData.getPinBlock() + transInfoData.getPinRandom() + "FF" + ByteUtil.bytesToHexString(cardData);
        }
        LogUtil.debug("pinInfo ready");
        // The shared ksn set at connect time is the gate here. If the connect failed, or nothing
        // was ever connected, the card data is dropped and error 5 is reported instead.
        if(ksn != null && ksn.length() > 0){
            transInfoData.setKsn(ksn);
            LogUtil.debug("transInfoData ready");
            if (callback != null) {
                callback.onDecodeCompleted(null, transInfoData.getKsn(), transInfoData.getEncTracks(), transInfoData.getTrack1Len(),
                        transInfoData.getTrack2Len(), transInfoData.getTrack3Len(), transInfoData.getTrackRandom(), transInfoData.getPan(), transInfoData.getExpireDate(),
                        transInfoData.getCardMac(), transInfoData.getCardRandom(), transInfoData.getCardType() + transInfoData.getHandBrushWay(),
                        transInfoData.getPanSequence() + transInfoData.getServiceCode(), false, pinInfo, transInfoData.getIcData());
            }else{
                // This exception carries code "99", so swipeCard's catch turns it into
                // onInterrupte. Because callback is null, however, that handler does nothing.
                throw new SDKException("99");//未定义错误
            }
        }else{
            reportError(5,"获取设备信息错误");
        }

    }

    /**
     * 上报错误
     *
     * @param error
     *            错误码
     * @param errMsg
     *            错误描述
     */
    private void reportError(final int error, final String errMsg) {
        // Exceptions thrown by the callback's onError are caught and printed, so an error report
        // can't break the caller's flow.
        LogUtil.debug("error =" + error + " desc =" + errMsg);
        try {
            if (callback != null){
                callback.onError(error, errMsg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * IC卡交易处理函数
     *
     * @throws SDKException
     */
    private void processIcCard(byte[] cardData, int szKeyID) throws SDKException {
        // The request to the reader is a TLV map with tag 9C set to "00" and tag 9F02 set to the
        // pan field. Those are EMV tags for transaction type and authorised amount. The map is
        // encoded by TlvUtil.buildTlv.
        Map<String, String> map = new HashMap<>();
        map.put("9C", "00");
        map.put("9F02",pan);
        byte[] dataValue = TlvUtil.buildTlv(map);
        // For contact chip cards the device returns a filled TransInfoData directly, unlike the
        // stripe path, which copies fields from a SwipeCardResponse.
        TransInfoData transInfoData = SwipeDevice.readIcCard(szKeyID, dataValue);
        if (transInfoData == null) {
            throw new SDKException("99");
        }
        transInfoData.setHandBrushWay("100102"); //"100101":磁条卡刷卡 "100102":接触IC卡刷卡    "100103":非接触IC刷卡
        transInfoData.setCardType("1"); //卡类型 0：磁条卡 1：IC卡(包括非接IC卡)
        transInfoData.setIsIc(true);
        // 输入PIN
        InputPinResponse respPin = getPinBlock(transInfoData.getPan(), szKeyID);
        // Same PIN handling as the stripe path. The PIN is bound to the PAN the chip reported, not
        // to a PAN read from tracks.
        if(respPin != null){
            LogUtil.debug("pinRet received");
            if(respPin.getPinLength() == 0){
                // 无PIN时用F填充
                transInfoData.setPinBlock("FFFFFFFFFFFFFFFF");
                transInfoData.setPinRandom("FFFFFF");
            }else{
                transInfoData.setPinBlock(respPin.getPinBlock());
                transInfoData.setPinRandom(respPin.getPinRandom());
            }
        }else{
            LogUtil.error("输入密码失败-----");
            reportError(15,"读取密码错误");
            return;
        }
        String pinInfo = "";

        if(respPin.getPinLength() == 0){
            pinInfo = transInfoData.getPinBlock() + transInfoData.getPinRandom() + "FF";
        }else{
            pinInfo = transInfoData.getPinBlock() + transInfoData.getPinRandom() + "FF" + ByteUtil.bytesToHexString(cardData);
        }
        LogUtil.debug("pinInfo ready");
        if(ksn != null && ksn.length() > 0){
            transInfoData.setKsn(ksn);
            LogUtil.debug("transInfoData ready");
            if (callback == null) {
                throw new SDKException("99");//未定义错误
            }
            callback.onDecodeCompleted(null, transInfoData.getKsn(), transInfoData.getEncTracks(), transInfoData.getTrack1Len(),
                    transInfoData.getTrack2Len(), transInfoData.getTrack3Len(), transInfoData.getTrackRandom(), transInfoData.getPan(), transInfoData.getExpireDate(),
                    transInfoData.getCardMac(), transInfoData.getCardRandom(), transInfoData.getCardType() + transInfoData.getHandBrushWay(),
                    transInfoData.getPanSequence() + transInfoData.getServiceCode(), false, pinInfo, transInfoData.getIcData());
        }else{
            reportError(5,"获取设备信息错误");
        }
    }

    private void notifyTradeCancel() {
        try {
            if (callback != null)
                callback.onTradeCancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 非接触式CPU交易处理函数
     *
     * @throws SDKException
     */
    private void processEmvCard(byte[] cardData, int szKeyID) throws SDKException {
        Map<String, String> map = new HashMap<>();
        map.put("9C", "00");
        map.put("9F02", pan);
        byte[] dataValue = TlvUtil.buildTlv(map);
        // Builds the same TLV request as the contact path but reads through the contactless
        // command. Only the entry-way code "100103" distinguishes the result afterwards.
        TransInfoData transInfoData = SwipeDevice.readContactlessCard(szKeyID, dataValue);

        if (transInfoData == null) {
            throw new SDKException("99");
        }
        transInfoData.setHandBrushWay("100103"); //"100101":磁条卡刷卡 "100102":接触IC卡刷卡    "100103":非接触IC刷卡
        transInfoData.setCardType("1"); //卡类型 0：磁条卡 1：IC卡(包括非接IC卡)
        transInfoData.setIsIc(true);
        // 输入PIN
        InputPinResponse respPin = getPinBlock(transInfoData.getPan(), szKeyID);
        if(respPin != null){
            LogUtil.debug("pinRet received");
            if(respPin.getPinLength() == 0){
                // 无PIN时用F填充
                transInfoData.setPinBlock("FFFFFFFFFFFFFFFF");
                transInfoData.setPinRandom("FFFFFF");
            }else{
                transInfoData.setPinBlock(respPin.getPinBlock());
                transInfoData.setPinRandom(respPin.getPinRandom());
            }
        }else{
            LogUtil.error("输入密码失败-----");
            reportError(15,"读取密码错误");
            return;
        }
        String pinInfo = "";

        if(respPin.getPinLength() == 0){
            pinInfo = transInfoData.getPinBlock() + transInfoData.getPinRandom() + "FF";
        }else{
            pinInfo = transInfoData.getPinBlock() + transInfoData.getPinRandom() + "FF" + ByteUtil.bytesToHexString(cardData);
        }
        LogUtil.debug("pinInfo ready");
        if(ksn != null && ksn.length() > 0){
            transInfoData.setKsn(ksn);
            LogUtil.debug("transInfoData ready");
            if (callback == null) {
                throw new SDKException("99");//未定义错误
            }
            callback.onDecodeCompleted(null, transInfoData.getKsn(), transInfoData.getEncTracks(), transInfoData.getTrack1Len(),
                    transInfoData.getTrack2Len(), transInfoData.getTrack3Len(), transInfoData.getTrackRandom(), transInfoData.getPan(), transInfoData.getExpireDate(),
                    transInfoData.getCardMac(), transInfoData.getCardRandom(), transInfoData.getCardType() + transInfoData.getHandBrushWay(),
                    transInfoData.getPanSequence() + transInfoData.getServiceCode(), false, pinInfo, transInfoData.getIcData());
        }else{
            reportError(5,"获取设备信息错误");
        }
    }

    /**
     * 交易超时处理
     */
    private void notifyTimeout() {
        try {
            if (callback != null)
                callback.onSwipeCardTimeOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 交易中断处理
     */
    private void notifyInterrupted() {
        try {
            if (callback != null)
                callback.onInterrupte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 停止交易
     */
    private synchronized boolean stopDevice() throws SDKException {
        // Synchronized on this instance, so two stop requests on the same CardSwiper don't reach
        // the device at the same time.
        boolean retval = SwipeDevice.stopTransaction();
        LogUtil.debug("trace->retval = "+retval);
        return retval;
    }

    /**
     * 停止交易命令
     *
     */
    public void stopSwipe() {
        LogUtil.debug("stopCSwiper---");
        try {
            // The device's stop result and any SDKException are only logged, so the caller gets no
            // signal that stopping failed.
            boolean retval = stopDevice();
            LogUtil.debug("retVal = " + retval);
        } catch (SDKException e) {
            e.printStackTrace();
        }

    }

    /**
     * 连接设备
     *
     * @param type
     *            连接类型
     * @param addr
     *            连接地址
     */
    public void bindDevice(int type, String addr) {
        // The listener has to be registered before connect, so that the connect result, and with
        // it the KSN fetch, reaches this instance's deviceListener.
        ConnectionManager.getInstance().setConnectListener(deviceListener);
        ConnectionManager.getInstance().connect(addr);
    }

    /**
     * 开始交易
     *
     * @param currencyCode
     *          币种
     */
    public void startTransaction(String pan, String amount, String currencyCode, String cardMode) {

        // pan must not be null. Values shorter than 12 characters are handed to ByteUtil.padLeft
        // with width 12 and fill '0'. Longer values pass through unchanged.
        if(pan.length() < 12) {
            pan = ByteUtil.padLeft(pan, 12, '0');
        }
        // The fields keep the caller's currencyCode. Only the local copy below is reformatted for
        // the device.
        this.pan = pan;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.cardMode = cardMode;

        // The code is parsed as a decimal integer and zero-padded to four digits, so "156" becomes
        // "0156". A non-numeric code throws NumberFormatException, which the catch below does not
        // handle.
        String tmp = String.format(Locale.US, "%04d", Integer.parseInt(currencyCode));
        currencyCode = tmp;
        try {
            SwipeDevice.startTransaction(pan, currencyCode, cardMode);
        } catch (SDKException sdkException) {
            String errCode = sdkException.getErrorCode();
            if (callback != null) {
                // Code "99" becomes onInterrupte. Any other code is turned into an int and passed
                // to onError with its message from SDKException. Without a callback, failures are
                // silent.
                if(errCode.equals("99")){//错误代码：99
                    notifyInterrupted();
                }else{
                    reportError(Integer.parseInt(errCode), SDKException.getErrorMessage(errCode));
                }
            }
        }
    }

    /**
     * 开始刷卡, 按检测到的卡类型处理
     *
     * @param bcdBuf
     * @param pinKeysets
     */
    public void swipeCard(byte[] bcdBuf, byte[] pinKeysets, int keyId) {
        try {
            // The BCD bytes are sent to the reader as the ASCII characters of their hex form. For
            // example, bytes 0x12 0x34 become the characters "1234".
            byte esc2ascii[] = ByteUtil.bytesToHexString(bcdBuf).getBytes();
            if (callback != null)
                callback.onWaitingForCardSwipe();
            // Blocks on the reader. The first byte of the reply tells which kind of card was
            // presented, and the same bcdBuf and keyId are handed on to the chosen path.
            byte[] result = SwipeDevice.startCardReading((byte) 7, keyId, esc2ascii, pinKeysets);
            byte mode = result[0];

            switch (mode) {
                case 1: // mag
                    if (callback != null)
                        callback.onDetectTrack();
                    processTrack(bcdBuf, keyId);
                    break;
                case 2: // ic
                    if (callback != null)
                        callback.onDetectIC();
                    processIcCard(bcdBuf, keyId);
                    break;
                case 4: // emv
                    if (callback != null)
                        callback.onDetectIC();
                    processEmvCard(bcdBuf, keyId);
                    break;
                // Any mode byte other than 1, 2 or 4 is reported as error 13, swipe failed.
                default:
                    reportError(13,"刷卡失败");
                    break;
            }
        } catch (Throwable throwable) {
            // Everything thrown from the device call or a card path lands here, including runtime
            // errors. Only SDKException codes are mapped in detail.
            if (throwable instanceof SDKException) {
                SDKException sdkException = (SDKException) throwable;
                String err;
                err = sdkException.getErrorCode();
                if (callback != null) {
                    LogUtil.debug("ErrCode = " + sdkException.getErrorCode());
                    // "07" becomes onSwipeCardTimeOut, "09" becomes onTradeCancel and "99" becomes
                    // onInterrupte. Any other code is turned into an int and sent to onError with
                    // its message.
                    if(err.equals("07")) {//错误代码：07
                       notifyTimeout();
                    }else if(err.equals("09")){//错误代码：09
                        notifyTradeCancel();
                    }else if(err.equals("99")){//错误代码：99
                        notifyInterrupted();
                    }else{
                        reportError(Integer.parseInt(err), SDKException.getErrorMessage(err));
                    }
                }
            } else {
                // Exceptions that are not SDKException, and errors, are all reported as error 13
                // with no further detail.
                reportError(13,"刷卡失败");
            }
        }
    }

    /**
     * 卸载设备
     */
    public void disconnectDevice(){
        // Closes the shared connection. The listener registered by bindDevice then receives
        // onDisconnectedDevice, which forwards it to onDeviceDisConnected.
        ConnectionManager.getInstance().disconnect();
    }
}
