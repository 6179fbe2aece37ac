/*
 * Drives the card reader through a payment read. A Bluetooth connect comes first, then the amount
 * is set, then a swipe starts: the swipe fetches a random code, waits for a magnetic, IC or
 * contactless card and branches to the matching process method. Each step hands a listener object
 * to the reader, and those listeners call back into this controller and its state listener, so
 * results arrive asynchronously and in chained order. The reader sits in a static field that the
 * listener classes use directly, and the amount and ksn fields are read by those listeners when
 * they report.
 */
package com.landicorp.mpos.rennemex;

import android.annotation.SuppressLint;
import android.content.Context;

import com.landicorp.mpos.commonClass.MPosEMVStartParameter;
import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.basicCommand.BERTLV;
import com.landicorp.mpos.readerBase.basicCommand.MPosPBOCOnlineData;
import com.landicorp.mpos.readerBase.basicCommand.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.readerBase.basicCommand.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

public class CLDSwiperController {
    /**
     * Static so the callback classes can issue follow-up reader commands without a controller
     * reference; each constructor call replaces it for every instance.
     */
    static RenneMexReader mBasicReader = null;
    CLDSwiperStateChangedListener swiperStateChangedListener = null;
    String ksnString = null;
    /**
     * Set by setAmount and formatted to 12 zero-padded digits wherever it is sent to the reader.
     */
    long authAmount = 0;
    String tusn = "";
    /**
     * Read as the MAC key index by the IC, magnetic and contactless PIN callbacks.
     */
    static byte LOAD_KEY_ID;
    private static final String jalnoMexVersion = "V1.0.1_20181011";
    String amountDescribe;
    /**
     * Latch for the blocking TUSN getters; each call creates a fresh one-count latch before
     * issuing its request.
     */
    CountDownLatch startSignal;

    public CLDSwiperController(Context context, CLDSwiperStateChangedListener swiperStateChangedListener) {
        mBasicReader = new RenneMexReader(context);
        mBasicReader.setLogCtrl(true);
        this.swiperStateChangedListener = swiperStateChangedListener;
    }

    public static String getLibVersion() {
        StringBuilder sb = new StringBuilder();
        sb.append(jalnoMexVersion);
        sb.append(BasicReader.getLibVersion());
        return sb.toString();
    }

    @SuppressLint("SimpleDateFormat")
    final void processIcCard(byte[] bArr, byte[] bArr2, int i) {
        this.swiperStateChangedListener.onDetectIC();
        MPosEMVStartParameter passBankParam = new MPosEMVStartParameter();
        // Zero-pads the amount to 12 digits, e.g. 1500 becomes "000000001500".
        passBankParam.setAuthorizedAmount(String.format("%012d", new Object[]{Long.valueOf(authAmount)}));
        passBankParam.setOtherAmount("000000000000");
        passBankParam.setTransactionType((byte) 0);
        passBankParam.setForceOnline(true);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The 14-character stamp yyyyMMddHHmmss is cut to yyMMdd by characters 2 to 8 and to
        // HHmmss by characters 8 to 14.
        passBankParam.setDate(simpleDateFormat.format(new Date()).substring(2, 8));
        passBankParam.setTime(simpleDateFormat.format(new Date()).substring(8, 14));
        // The IC path continues in EmvStartListener, which carries the index forward.
        mBasicReader.startEMVTrade(passBankParam, new EmvStartListener(this, i));
    }

    final void processMagCard(byte[] bArr, byte[] bArr2, int i) {
        this.swiperStateChangedListener.onDetectTrack();
        // The magnetic path starts with the plain PAN; PanCallback then asks for the cipher tracks
        // and PIN entry follows.
        mBasicReader.getPANPlain(new PanCallback(this, i));
    }

    @SuppressLint("SimpleDateFormat")
    final void processRFCard(byte[] bArr, byte[] bArr2, int i) {
        this.swiperStateChangedListener.onDetectRF();
        MPosQPBOCStartTradeParameter mPosQPBOCStartTradeParameter = new MPosQPBOCStartTradeParameter();
        mPosQPBOCStartTradeParameter.setTradeAmount(String.format("%012d", new Object[]{Long.valueOf(authAmount)}));
        mPosQPBOCStartTradeParameter.setOtherAmount("000000000000");
        mPosQPBOCStartTradeParameter.setTradeType((byte) 0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        mPosQPBOCStartTradeParameter.setDate(simpleDateFormat.format(new Date()).substring(2, 8));
        mPosQPBOCStartTradeParameter.setTime(simpleDateFormat.format(new Date()).substring(8, 14));
        mPosQPBOCStartTradeParameter.setOnlineFlag((byte) 1);
        // The contactless path continues in QpbocStartCallback, which reaches PIN entry only when
        // the reader turns the trade online.
        mBasicReader.qpbocStartTrade(mPosQPBOCStartTradeParameter, new QpbocStartCallback(this, i));
    }

    public void connectBluetooth(int i, String str) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setIdentifier(str);
        deviceInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        this.swiperStateChangedListener.onBluetoothBounding();
        // Opens str as a Bluetooth device; onBluetoothBounding fires before the open request, and
        // DeviceOpenListener reports the outcome.
        mBasicReader.openDevice(deviceInfo, new DeviceOpenListener(this));
    }

    public void disConnectBT() {
        mBasicReader.disconnectLink();
    }

    public void setAmount(String str, String str2, String str3, String str4) {
        // Integer.parseInt throws NumberFormatException on non-digits or on values past the int
        // range, e.g. "3000000000"; a parsed value is widened to long.
        this.authAmount = (long) Integer.parseInt(str);
        this.amountDescribe = str2;
    }

    public String getTUSN() {
        this.tusn = "";
        // Clears tusn and makes a new latch before the request, so an old value or an old latch is
        // never used by this call.
        this.startSignal = new CountDownLatch(1);
        mBasicReader.getTusnInfo("000000", new TusnInfoListener(this));
        // Blocks until the listener fills in tusn and counts down startSignal.
        try {
            this.startSignal.await();
        } catch (InterruptedException e) {
            // On interruption the trace is printed and the current tusn, possibly still empty, is
            // returned.
            e.printStackTrace();
        }
        return this.tusn;
    }

    public String getTUSNClipherText(String str) {
        this.tusn = "";
        this.startSignal = new CountDownLatch(1);
        // Only the last six characters of str are sent, e.g. "ABC1234567" sends "234567"; str
        // shorter than six characters throws StringIndexOutOfBoundsException. TusnEncInfoListener
        // fills tusn and releases the latch.
        mBasicReader.getTusnInfo(str.substring(str.length() - 6, str.length()), new TusnEncInfoListener(this));
        try {
            this.startSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return this.tusn;
    }

    public boolean isDevicePresent() {
        return mBasicReader.isConnected();
    }

    public void onGetKsn() {
        // Reports ksnString as it stands, which may still be null.
        this.swiperStateChangedListener.onGetKsnCompleted(this.ksnString);
    }

    public Boolean printData(String str) {
        return Boolean.valueOf(true);
    }

    public void restartCSwiper() {
    }

    public void sendOnlineProcessResult(String str, String str2) {
        MPosPBOCOnlineData mPosPBOCOnlineData = new MPosPBOCOnlineData();
        // The response code is sent as the raw bytes of str.
        mPosPBOCOnlineData.setAuthorizationRespCode(str.getBytes());
        // str2 is hex TLV data; tags 91, 71 and 72 are looked up by their hex tag text, and any
        // tag that is absent is simply left unset.
        Hashtable parseTLV = TlvUtils.parseTLV(StringUtil.hexStr2Bytes(str2));
        BERTLV bertlv = (BERTLV) parseTLV.get("91");
        if (bertlv != null) {
            mPosPBOCOnlineData.setIssuerAuthentication(bertlv.getValueBytes());
        }
        BERTLV bertlv2 = (BERTLV) parseTLV.get("71");
        if (bertlv2 != null) {
            mPosPBOCOnlineData.setScript71(bertlv2.getValueBytes());
        }

        BERTLV bertlv3 = (BERTLV) parseTLV.get("72");
        if (bertlv3 != null) {
            mPosPBOCOnlineData.setScript72(bertlv3.getValueBytes());
        }

        // EmvCompleteListener reports the outcome of completing the EMV trade.
        mBasicReader.EMVComplete(mPosPBOCOnlineData, new EmvCompleteListener(this));
    }

    public void startCSwiper(byte[] bArr, byte[] bArr2, int i) {
        // Starts a read; RandomCodeCallback calls waitingCard once the random code arrives, and i
        // travels down the whole callback chain as the index.
        mBasicReader.getRandomCode_JF(bArr, bArr2, new RandomCodeCallback(this, i, bArr2, bArr));
    }

    public void stopCSwiper() {
        mBasicReader.cancelExchange();
    }
}
