/*
 * Runs one card-reader sale through CardReaderDriver and reports each outcome to a SwipeListener.
 * startTransaction stores a 12-digit amount and sends the transaction; readCard then waits for a
 * card and dispatches on the first byte of the reader's reply to the track, chip or contactless
 * processor. Each processor reads card data, asks for a PIN through encryptPin, builds a PIN
 * security string, takes the KSN from the static transInfoData and hands everything to
 * onDecodeCompleted. Chip and contactless reads use the amount stored by the last
 * startTransaction, null if it has not run. SDKException codes are turned into timeout, cancel,
 * interrupted or error callbacks.
 */
package app.swipe;

import android.content.Context;

import com.welvimex.mposlib.exception.SDKException;
import com.welvimex.mposlib.model.PinResult;
import com.welvimex.mposlib.model.SwipeCardResponse;
import com.welvimex.mposlib.model.TransInfoData;
import com.welvimex.mposlib.util.ByteUtil;
import com.welvimex.mposlib.util.LogUtil;
import com.welvimex.mposlib.util.TlvUtil;

import app.mpos.core.api.SwipeController;
import app.mpos.core.api.SwipeListener;
import app.mpos.core.event.SwipeEventHandler;
import app.mpos.core.reader.ReaderManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SwipeCardHandler implements SwipeController {
    /**
     * Built around this instance and installed on ReaderManager at every startSwipe.
     */
    private SwipeEventHandler eventHandler = new SwipeCardEventHandler(this);
    private Context context;
    /**
     * Read as the KSN by each card processor; while null or empty, a read card ends in error 5
     * instead of onDecodeCompleted. Being static, one value is shared by every instance.
     */
    static String transInfoData = "";
    /**
     * May be null: the notify methods then do nothing, and in the processors a null listener
     * becomes SDKException "99".
     */
    SwipeListener listener;
    /**
     * Zero-padded amount from startTransaction, sent as EMV tag 9F02 for chip and contactless
     * reads.
     */
    private String amount;
    private String terminalNo;
    private String batchNo;
    private String keyIndex;
    public  SwipeCardHandler(Context context, SwipeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Stops through ReaderManager, whereas stopSwiper goes through CardReaderDriver.finishSwipe.
     */
    public void cancelSwipe() {
        ReaderManager.getInstance().stopRead();
    }

    @Override
    public void startSwipe(int timeout, String amount) {
        // The handler is installed before startRead so that events raised by the read reach it.
        ReaderManager.getInstance().setEventHandler(eventHandler);
        ReaderManager.getInstance().startRead(amount);
    }

    @Override
    public void startTransaction(String tranAmount, String tranTerminalNo, String transBatchNo, String transKeyIndex) {
        // Example: "1500" becomes "000000001500"; amounts of 12 or more characters are kept
        // unchanged.
        if (tranAmount.length() < 12) {
            tranAmount = ByteUtil.padLeft(tranAmount, 12, '0');
        }
        amount = tranAmount;
        terminalNo = tranTerminalNo;
        batchNo = transBatchNo;
        keyIndex = transKeyIndex;
        // The batch number is formatted to at least four digits, "12" giving "0012"; a non-numeric
        // value throws NumberFormatException, which this catch does not handle.
        String serialNo = String.format(Locale.US, "%04d", Integer.parseInt(transBatchNo));
        try {
            CardReaderDriver.sendTransaction(amount, serialNo, transKeyIndex);
        } catch (SDKException e) {
            // Nothing is reported when the listener is null.
            String errCode = e.getErrorCode();
            if (listener != null) {
                if (errCode.equals("99")) {
                    // 设备连接中断
                    notifyInterrupted();
                } else {
                    // Any code other than "99" must parse as an int, or NumberFormatException
                    // leaves this method.
                    notifyError(Integer.parseInt(errCode), SDKException.getErrorMessage(errCode));
                }
            }
        }
    }

    public void readCard(byte[] amount, byte[] others, int simultaneityMode) {
        try {
            // The amount bytes become a hex string whose ASCII bytes are sent, so {0x00, 0x15}
            // becomes "0015", four bytes.
            byte[] amount1 = ByteUtil.bytesToHexString(amount).getBytes();
            if (listener != null) {
                listener.onWaitingForCardSwipe();
            }
            byte[] readCardData = CardReaderDriver.startReading((byte) 7, simultaneityMode, amount1, others);
            // An empty reply throws ArrayIndexOutOfBoundsException, which the Throwable catch
            // reports as error 13.
            byte onCardModel = readCardData[0];
            switch (onCardModel) {
                case 0x01:
                    if (listener != null) {
                        listener.onDetectTrack();
                    }
                    processTrackCard(amount, simultaneityMode);
                    break;
                case 0x02:
                    if (listener != null) {
                        listener.onDetectIC();
                    }
                    processIcCard(amount, simultaneityMode);
                    break;
                // Contactless also reports onDetectIC before taking its own processing path.
                case 0x04:
                    if (listener != null) {
                        listener.onDetectIC();
                    }
                    processContactless(amount, simultaneityMode);
                    break;
                default:
                    notifyError(13, "刷卡失败");
                    break;
            }

        } catch (Throwable e) {
            if (e instanceof SDKException) {
                SDKException esdk = (SDKException) e;
                String errCode = esdk.getErrorCode();
                if (listener != null) {
                    LogUtil.info("ErrCode = " + esdk.getErrorCode());
                    // Mapping: "07" timeout, "09" cancel, "99" interrupted, anything else onError
                    // with the numeric code.
                    if (errCode.equals("07")) {
                        notifyTimeout();
                    } else if (errCode.equals("09")) {
                        notifyCancel();
                    } else if (errCode.equals("99")) {
                        // 设备连接中断
                        notifyInterrupted();
                    } else {
                        // A non-numeric code throws NumberFormatException out of this catch block
                        // and out of readCard.
                        notifyError(Integer.parseInt(errCode), SDKException.getErrorMessage(errCode));
                    }
                }
            } else {
                notifyError(13, "刷卡失败");
            }
        }
    }

    /**
     * A failure is only printed and the result only logged; the listener hears of neither.
     */
    public void stopSwiper() {
        LogUtil.info("stopCSwiper---");
        try {
            boolean retVal = stopReading();
            LogUtil.info("retVal = " + retVal);
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on this instance, so concurrent stopSwiper calls on one handler reach
     * finishSwipe one at a time.
     */
    private synchronized boolean stopReading() throws SDKException {
        boolean retVal = CardReaderDriver.finishSwipe();
        LogUtil.info("dev01->retval = " + retVal);
        return retVal;
    }

    private void processTrackCard(byte[] amount, int simultaneityMode) throws SDKException {
        // A null response is treated as a lost connection: the "99" thrown here reaches readCard's
        // catch, which calls notifyInterrupted.
        SwipeCardResponse queryCardResponse = CardReaderDriver.queryCardInfo((byte) 6);
        if (queryCardResponse == null) {
            throw new SDKException("99");
        }
        TransInfoData info = new TransInfoData();
        String pan = queryCardResponse.getPan();
        info.setPan(pan);
        // The swipe-way codes 100101, 100102 and 100103 mark track, chip and contactless reads;
        // card type is "0" here and "1" on both chip paths.
        info.setHandBrushWay("100101");
        info.setCardType("0");
        info.setTrack1Len(0);
        info.setCardMac(queryCardResponse.getCardMac());
        info.setCardRandom(queryCardResponse.getCardRandom());
        info.setEncTracks(queryCardResponse.getEncTracks());
        info.setTrackRandom(queryCardResponse.getTrackRandom());
        info.setExpireDate(queryCardResponse.getExpireDate());

        info.setCardMac(queryCardResponse.getCardMac());
        info.setCardRandom(queryCardResponse.getCardRandom());
        info.setIsIC(false);
        // A null PIN result ends with error 15 and no onDecodeCompleted.
        PinResult pinRet = encryptPin(pan, simultaneityMode);
        if (pinRet == null) {
            LogUtil.error("输入密码失败-----");
            notifyError(15, "读取密码错误");
            return;
        }
        LogUtil.info("pinRet = " + pinRet.toString());
        // Status 0 uses filler values: a 16-character F block and 6-character F random, giving a
        // 24-character security string; any other status appends the amount's hex, e.g. block +
        // random + "FF" + "0015".
        if (pinRet.getStatus() == 0) {
            info.setPinBlock("FFFFFFFFFFFFFFFF");
        } else {
            info.setPinBlock(pinRet.getPinBlock());
        }
        if (pinRet.getStatus() == 0) {
            info.setPinRandom("FFFFFF");
        } else {
            info.setPinRandom(pinRet.getPinRandom());
        }
        String pinSecurityInfo;
        if (pinRet.getStatus() == 0) {
            pinSecurityInfo = info.getPinBlock() + info.getPinRandom() + "FF";
        } else {
            pinSecurityInfo = info.getPinBlock() + info.getPinRandom() + "FF" + ByteUtil.bytesToHexString(amount);
        }
        LogUtil.info("pinInfo = " + pinSecurityInfo);

        // Without a KSN the data already read is dropped and error 5 is reported.
        if (transInfoData != null && transInfoData.length() > 0) {
            String ksn = transInfoData;
            info.setKsn(ksn);


            LogUtil.info("transInfoData = " + info.toString());
            if (listener != null) {
                // MAC and random, and IC data and its random, are passed concatenated as single
                // strings; the boolean argument is false on all three paths.
                listener.onDecodeCompleted(null, info.getKsn(), info.getEncTracks(), info.getTrack1Len(), info.getTrack2Len(), info.getTrack3Len(),
                        info.getTrackRandom(), info.getPan(), info.getExpireDate(), info.getCardHolderName(),
                        info.getCardType(), info.getCardMac() + info.getCardRandom(), info.getIcData() + info.getIcDataRandom(), false,
                        pinSecurityInfo, info.getHandBrushWay());
            } else {
                // readCard's catch notifies only when the listener is non-null, so this exception
                // is logged and nothing else.
                throw new SDKException("99");
            }
        } else {
            notifyError(5, "获取设备信息错误");
        }
    }

    private void processIcCard(byte[] amount, int simultaneityMode) throws SDKException {
        // EMV tags 9C (transaction type) and 9F02 (amount) are packed as TLV and handed to the
        // chip read.
        Map<String, String> icParams = new HashMap<String, String>();
        icParams.put("9C", "00");
        // Uses the field set by startTransaction, not the amount bytes passed to this method.
        icParams.put("9F02", this.amount);
        byte[] icParam = TlvUtil.buildTlv(icParams);
        // A null result below is handled like a lost connection, as on the track path.
        TransInfoData transInfo = CardReaderDriver.readIcData(simultaneityMode, icParam);
        if (transInfo == null) {
            throw new SDKException("99");
        }
        transInfo.setHandBrushWay("100102");
        transInfo.setCardType("1");
        transInfo.setIsIC(true);
        PinResult pinRet = encryptPin(transInfo.getPan(), simultaneityMode);
        if (pinRet == null) {
            LogUtil.error("输入密码失败-----");
            notifyError(15, "读取密码错误");
            return;
        }
        LogUtil.info("pinRet = " + pinRet.toString());
        if (pinRet.getStatus() == 0) {
            transInfo.setPinBlock("FFFFFFFFFFFFFFFF");
        } else {
            transInfo.setPinBlock(pinRet.getPinBlock());
        }
        if (pinRet.getStatus() == 0) {
            transInfo.setPinRandom("FFFFFF");
        } else {
            transInfo.setPinRandom(pinRet.getPinRandom());
        }
        String pinSecurityInfo;
        if (pinRet.getStatus() == 0) {
            pinSecurityInfo = transInfo.getPinBlock() + transInfo.getPinRandom() + "FF";
        } else {
            pinSecurityInfo = transInfo.getPinBlock() + transInfo.getPinRandom() + "FF" + ByteUtil.bytesToHexString(amount);
        }
        LogUtil.info("pinInfo = " + pinSecurityInfo);

        if (transInfoData != null && transInfoData.length() > 0) {
            String ksn = transInfoData;
            transInfo.setKsn(ksn);
            LogUtil.info("transInfoData = " + transInfo.toString());
            if (listener != null) {
                listener.onDecodeCompleted(null, transInfo.getKsn(), transInfo.getEncTracks(), transInfo.getTrack1Len(), transInfo.getTrack2Len(), transInfo.getTrack3Len(),
                        transInfo.getTrackRandom(), transInfo.getPan(), transInfo.getExpireDate(), transInfo.getCardHolderName(),
                        transInfo.getCardType(), transInfo.getCardMac() + transInfo.getCardRandom(), transInfo.getIcData() + transInfo.getIcDataRandom(), false,
                        pinSecurityInfo, transInfo.getHandBrushWay());
            } else {
                throw new SDKException("99");
            }
        } else {
            notifyError(5, "获取设备信息错误");
        }
    }

    private void processContactless(byte[] amount, int simultaneityMode) throws SDKException {
        Map<String, String> icParams = new HashMap<String, String>();
        icParams.put("9C", "00");
        icParams.put("9F02", this.amount);
        byte[] icParam = TlvUtil.buildTlv(icParams);
        // Same sequence as processIcCard, but read through readContactlessData and marked with
        // swipe way 100103.
        TransInfoData transInfo = CardReaderDriver.readContactlessData(simultaneityMode, icParam);
        if (transInfo == null) {
            throw new SDKException("99");
        }
        transInfo.setHandBrushWay("100103");
        transInfo.setCardType("1");
        transInfo.setIsIC(true);
        PinResult pinRet = encryptPin(transInfo.getPan(), simultaneityMode);
        if (pinRet == null) {
            LogUtil.error("输入密码失败-----");
            notifyError(15, "读取密码错误");
            return;
        }
        LogUtil.info("pinRet = " + pinRet.toString());
        if (pinRet.getStatus() == 0) {
            transInfo.setPinBlock("FFFFFFFFFFFFFFFF");
        } else {
            transInfo.setPinBlock(pinRet.getPinBlock());
        }
        if (pinRet.getStatus() == 0) {
            transInfo.setPinRandom("FFFFFF");
        } else {
            transInfo.setPinRandom(pinRet.getPinRandom());
        }
        String pinSecurityInfo;
        if (pinRet.getStatus() == 0) {
            pinSecurityInfo = transInfo.getPinBlock() + transInfo.getPinRandom() + "FF";
        } else {
            pinSecurityInfo = transInfo.getPinBlock() + transInfo.getPinRandom() + "FF" + ByteUtil.bytesToHexString(amount);
        }
        LogUtil.info("pinInfo = " + pinSecurityInfo);

        if (transInfoData != null && transInfoData.length() > 0) {
            String ksn = transInfoData;
            transInfo.setKsn(ksn);
            LogUtil.info("transInfoData = " + transInfo.toString());
            if (listener != null) {
                listener.onDecodeCompleted(null, transInfo.getKsn(), transInfo.getEncTracks(), transInfo.getTrack1Len(), transInfo.getTrack2Len(), transInfo.getTrack3Len(),
                        transInfo.getTrackRandom(), transInfo.getPan(), transInfo.getExpireDate(), transInfo.getCardHolderName(),
                        transInfo.getCardType(), transInfo.getCardMac() + transInfo.getCardRandom(), transInfo.getIcData() + transInfo.getIcDataRandom(), false,
                        pinSecurityInfo, transInfo.getHandBrushWay());
            } else {
                throw new SDKException("99");
            }
        } else {
            notifyError(5, "获取设备信息错误");
        }
    }

    private PinResult encryptPin(String pan, int simultaneityMode) throws SDKException {
        // The PAN is right-padded with 'F' to 20 characters and sent as ASCII bytes; a 19-digit
        // PAN gains one 'F'.
        byte[] acc_b = ByteUtil.padRight(pan, 20, 'F').getBytes();

        // Fixed byte array passed to exchangeData as is.
        byte[] will_pin = new byte[]{0x00, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C};
        PinResult datasRet = CardReaderDriver.exchangeData((byte) 2, (byte) 0, acc_b, will_pin, (byte) 1, simultaneityMode);
        // Returns whatever exchangeData returned, null included; callers treat null as a failed
        // PIN entry.
        if (datasRet != null) {
            return datasRet;
        }
        return null;
    }

    /**
     * Exceptions thrown by the listener are printed and swallowed so they never reach readCard or
     * the processors.
     */
    private void notifyError(int error, String errorInfo) {
        LogUtil.info("error =" + error + " desc =" + errorInfo);
        try {
            if (listener != null) {
                listener.onError(error, errorInfo);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Like notifyError, a throwing listener is printed and swallowed.
     */
    private void notifyTimeout() {
        try {
            if (listener != null) {
                listener.onSwipeCardTimeOut();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reached from readCard when the reader reports code "09".
     */
    private void notifyCancel() {
        try {
            if (listener != null) {
                listener.onTradeCancel();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reached for code "99" from startTransaction and readCard, including the processors' own "99"
     * throws.
     */
    private void notifyInterrupted() {
        try {
            if (listener != null) {
                listener.onInterrupte();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
