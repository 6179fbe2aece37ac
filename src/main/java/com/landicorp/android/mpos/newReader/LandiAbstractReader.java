/*
 * Wraps an asynchronous card-reader driver with a higher-level API for connecting, loading keys,
 * reading cards, PIN entry, M1 card operations and firmware update; a subclass supplies the driver
 * through createReaderImpl and getReaderImpl. Configuration calls such as addAid, loadKey, calMac
 * and getTerminalBaseParam block the calling thread on a one-count CountDownLatch until a driver
 * callback fires, and pass their results back through shared instance fields. readCard waits for a
 * card and then hands off by card type to proMagCard, proIcCard or proRfCard. Each of these builds
 * an MposCardInfo, may ask for a PIN, and ends in getTusnStep, which reports to readCardDelegate.
 * The connect methods store their listener so the broadcast receiver registered in the constructor
 * can report a disconnect, and closeDevice or closeDeviceUseCmd unregister that receiver once.
 */
package com.landicorp.android.mpos.newReader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landicorp.android.mpos.newReader.PublicInterface.KeyType;
import com.landicorp.android.mpos.newReader.PublicInterface.ReadCardListener;
import com.landicorp.android.mpos.newReader.PublicInterface.TradeType;
import com.landicorp.android.mpos.newReader.PublicInterface.UpdateFirmwareListener;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.commonClass.EncryptPinData;
import com.landicorp.mpos.commonClass.LoadKeyParameter;
import com.landicorp.mpos.commonClass.M1CardAuthModel;
import com.landicorp.mpos.commonClass.MPosDeviceInfo;
import com.landicorp.mpos.commonClass.MPosEMVCompleteResult;
import com.landicorp.mpos.commonClass.MPosEMVContinueTradeResult;
import com.landicorp.mpos.commonClass.MPosEMVProcessResult;
import com.landicorp.mpos.commonClass.MPosEMVStartParameter;
import com.landicorp.mpos.commonClass.MPosInputPinDataIn;
import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.commonClass.MPosTrackParameter;
import com.landicorp.mpos.commonClass.MPosTusnInfo;
import com.landicorp.mpos.commonClass.MposTrackData;
import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.BasicReaderListeners;
import com.landicorp.mpos.readerBase.BasicReaderListeners.ActiveM1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.AddAidListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.AddDataToM1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.AddPubKeyListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.AuthM1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CalcMacListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CardType;
import com.landicorp.mpos.readerBase.BasicReaderListeners.ClearAidsListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.ClearPubKeysListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CopyDataFromM1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.CreateQrCodeImageListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.EMVCompleteListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.EMVContinueTradeListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.EMVProcessListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.EMVStopListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.EncryptPinDataListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.EnterFirmwareUpdateModeListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetDeviceInfoListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetPANListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetTerminalInfoListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetTrackDataCipherListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetTrackDataListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.GetTusnInfoListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.InputPinListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.LoadMacKeyListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.LoadMasterKeyListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.LoadPinKeyListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.LoadTrackKeyListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.OpenDeviceListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.PowerOffW1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.QpbocStartListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.QpbocStartTrade;
import com.landicorp.mpos.readerBase.BasicReaderListeners.ReadAmountListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.ReadM1CardDataListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.SetTerminalInfoListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.StartEmvTradeListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.SubDataFromM1CardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.WaitCardType;
import com.landicorp.mpos.readerBase.BasicReaderListeners.WaitingCardListener;
import com.landicorp.mpos.readerBase.BasicReaderListeners.WriteM1CardDataListener;
import com.landicorp.mpos.readerBase.basicCommand.BERTLV;
import com.landicorp.mpos.readerBase.basicCommand.CardHolderValidationStep;
import com.landicorp.mpos.readerBase.basicCommand.MPocCalculateMacDataIn;
import com.landicorp.mpos.readerBase.basicCommand.MPosCardHolderValidResult;
import com.landicorp.mpos.readerBase.basicCommand.MPosPBOCOnlineData;
import com.landicorp.mpos.readerBase.basicCommand.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.readerBase.basicCommand.MPosTerminalInfo;
import com.landicorp.mpos.readerBase.basicCommand.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

public abstract class LandiAbstractReader {

    /**
     * getLibVersion uses this as a prefix and appends the driver's own version string directly,
     * with no separator between them.
     */
    private static final String sdkVersion = "V3.0.9_20180921";
    /**
     * Every key load, PIN block, MAC and track-encryption request in this class uses this one
     * slot, so changing the value moves all of them together.
     */
    protected static final byte LOAD_KEY_INDEX = 0;
    private Context mContext;
    /**
     * Stays null until connectDeviceWithAudio or connectDeviceWithBluetooth stores its listener.
     * ReceiveBroadCast calls deviceDisconnect on whatever is stored here.
     */
    private PublicInterface.ConnectDeviceListener connectDeviceListener = null;
    /**
     * 最近一次读取的设备信息
     */
    protected MPosDeviceInfo glbDevInfo = null;
    /**
     * Success slot shared by the blocking methods. Each method resets it to false, the success
     * callback sets it to true, and the method returns it after the latch opens. Calls made from
     * two threads at once share this single field.
     */
    private boolean flag = false;
    private String pinBlockString = null;
    /**
     * Only a successful calculateMac callback writes this value. Nothing ever clears it.
     */
    private byte[] macOut;
    /**
     * Listener for the full read flow started by readCard. proMagCard, proIcCard, proRfCard,
     * getTusnStep and emvSecondIssuance all report to it, so it must be set before any of them
     * runs.
     */
    protected PublicInterface.ReadCardListener readCardDelegate = null;
    /**
     * Listener for getCardNo, which reads only the PAN. It is kept apart from readCardDelegate so
     * each flow reports to its own caller.
     */
    protected PublicInterface.ReadCardListener readPanDelegate = null;
    /**
     * Result slot for getTerminalBaseParam. It is reset to null on each call, so a failed or
     * interrupted read returns null.
     */
    private TerminalBaseParam param = null;
    private ReceiveBroadCast broadCastRecevier = new ReceiveBroadCast();
    /**
     * Guards unregistering. Android throws IllegalArgumentException when asked to unregister a
     * receiver that is not registered, so the close methods clear this flag and unregister only on
     * the first call.
     */
    private boolean hasRegisterBC = false;
    /**
     * Set by readCard. proIcCard and proRfCard send its value() as the transaction type, so they
     * depend on readCard having stored it first.
     */
    protected PublicInterface.TradeType tradeType = null;
    /**
     * Set by readCard. When true, proRfCard skips PIN entry even if needPin is true. The magnetic
     * and IC paths ignore it.
     */
    protected boolean isQps = false;

    /**
     * createReaderImpl runs inside the superclass constructor, before the subclass's own field
     * initializers, so the driver it creates must not depend on those fields. The context is kept
     * only so the close methods can unregister the receiver later.
     */
    public LandiAbstractReader(Context context) {
        // 由子类创建不同的实现类
        createReaderImpl(context);
        // 注册广播监听，设备断开连接时通知
        IntentFilter receiver = new IntentFilter("com.landicorp.bleBroadcast");
        // The receiver is registered with no Handler, so Android delivers its onReceive on the
        // main thread.
        context.registerReceiver(broadCastRecevier, receiver);
        hasRegisterBC = true;
        this.mContext = context;
    }

    /**
     * 激活M1卡片
     */
    public void activeM1Card(final ActiveM1CardListener listener) {
        // Forwards straight to the driver. The result arrives only through the given listener.
        getReaderImpl().activeM1Card(listener);
    }

    /**
     * 将AID写到读卡器
     */
    public boolean addAid(byte[] aid) {
        // Turns the driver's asynchronous AddAid into a blocking call: reset flag, start the
        // command, wait on a latch that either callback releases, then return flag. If the driver
        // delivers callbacks on the calling thread, the await never returns.
        flag = false;
        final CountDownLatch latch = new CountDownLatch(1);
        getReaderImpl().AddAid(aid, new AddAidListener() {

            @Override
            public void onAddAidSucc() {
                flag = true;
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String description) {
                latch.countDown();
            }
        });
        try {
            // An interrupt is only logged, and the method returns whatever flag holds at that
            // moment, which is false unless the success callback already ran.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 向M1卡增加数据
     *
     * @param secInfo M1卡的第几扇区
     */
    public void addDataToM1Card(int secInfo, int length, AddDataToM1CardListener listener) {
        // Forwards the sector number and length unchanged. The listener receives the result.
        getReaderImpl().addDataToM1Card(secInfo, length, listener);
    }

    /**
     * 将公钥写到读卡器
     */
    public boolean addPuk(byte[] mainKey) {
        // Same blocking pattern as addAid, for a public-key entry. Returns true only if
        // onAddPubKeySucc fired before the latch opened.
        flag = false;
        final CountDownLatch latch = new CountDownLatch(1);
        getReaderImpl().addPubKey(mainKey, new AddPubKeyListener() {

            @Override
            public void onAddPubKeySucc() {
                flag = true;
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String description) {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 认证M1卡
     */
    public void authM1Card(M1CardAuthModel m1CardAuthModel, AuthM1CardListener listener) {
        // Forwards the authentication model unchanged to the driver.
        getReaderImpl().authM1Card(m1CardAuthModel, listener);
    }

    /**
     * 使用终端内部保存的MAC KEY计算MAC
     *
     * @param macData 待Mac计算的数据
     * @return 返回MAC数据，失败时返回上一次的结果
     */
    public byte[] calMac(byte[] macData) {
        // The reader computes the MAC with the key stored in slot LOAD_KEY_INDEX. The caller
        // passes only the raw data.
        MPocCalculateMacDataIn macDataIn = new MPocCalculateMacDataIn();
        macDataIn.setMacKeyIndex(LOAD_KEY_INDEX);
        macDataIn.setMacDataIn(macData);
        final CountDownLatch latch = new CountDownLatch(1);
        // Blocks until either callback fires. The error path leaves macOut as it was, so the
        // return value depends on earlier calls.
        getReaderImpl().calculateMac(macDataIn, new CalcMacListener() {

            @Override
            public void onCalcMacSucc(byte[] result) {
                macOut = result;
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String description) {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return this.macOut;
    }

    /**
     * 取消刷卡，取消当前的刷卡操作
     */
    public void cancelTrade() {
        // Asks the driver to abort the exchange in progress. Any flow that is waiting then ends
        // through that flow's own error callback.
        getReaderImpl().cancelExchange();
    }

    /**
     * 清除所有AID数据
     */
    public boolean clearAids() {
        // Same blocking pattern as addAid. Returns true only when the driver confirms that every
        // AID was cleared.
        flag = false;
        final CountDownLatch latch = new CountDownLatch(1);
        getReaderImpl().clearAids(new ClearAidsListener() {

            @Override
            public void onClearAidsSucc() {
                flag = true;
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String description) {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 清除所有公钥
     */
    public boolean clearPuks() {
        flag = false;
        final CountDownLatch latch = new CountDownLatch(1);

        // Passes the byte 0 to the driver together with the listener. The outcome is returned
        // through flag, as in addAid.
        getReaderImpl().clearPubKey((byte) 0, new ClearPubKeysListener() {

            @Override
            public void onClearPubKeysSucc() {
                flag = true;
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String description) {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 断开与设备的連接
     */
    public void closeDevice() {
        // The receiver is unregistered before the driver closes the link, so a broadcast sent
        // during the close does not reach this receiver.
        if (hasRegisterBC) {
            hasRegisterBC = false;
            mContext.unregisterReceiver(broadCastRecevier);
        }
        getReaderImpl().closeDevice();
    }

    /**
     * 断开与设备的連接
     */
    public void closeDeviceUseCmd() {
        // Same receiver handling as closeDevice, but the link is shut down through
        // disconnectLinkUseCmd instead of closeDevice.
        if (hasRegisterBC) {
            hasRegisterBC = false;
            mContext.unregisterReceiver(broadCastRecevier);
        }
        getReaderImpl().disconnectLinkUseCmd();
    }

    /**
     * 通过音频口连接设备
     */
    public void connectDeviceWithAudio(final PublicInterface.ConnectDeviceListener listener) {
        // Connecting takes two steps: open the audio channel, then read device info into
        // glbDevInfo. connectSuccess fires only after both succeed, so getDeviceInfo can be used
        // once connectSuccess has arrived.
        this.connectDeviceListener = listener;
        DeviceInfo devInfo = new DeviceInfo();
        devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK);
        getReaderImpl().openDevice(devInfo, new OpenDeviceListener() {

            @Override
            public void openSucc() {
                getReaderImpl().getDeviceInfo(new GetDeviceInfoListener() {

                    @Override
                    public void onError(int errorCode, String description) {
                        // The result is posted to the main Looper, so the listener runs on the UI
                        // thread for the device-info outcomes.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.connectFailed(null);
                            }
                        });
                    }

                    @Override
                    public void onGetDeviceInfoSucc(MPosDeviceInfo glbDevInfo) {
                        // Caches the device info for the synchronous getDeviceInfo call. A later
                        // successful connect replaces it.
                        LandiAbstractReader.this.glbDevInfo = glbDevInfo;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.connectSuccess();
                            }
                        });
                    }
                });
            }

            @Override
            public void openFail() {
                // Unlike the posted callbacks, this failure is delivered on whatever thread the
                // driver uses for openFail, so the listener cannot assume it is on the main thread
                // here.
                listener.connectFailed(null);
            }
        });
    }

    /**
     * 连接蓝牙
     *
     * @param identifier 连接蓝牙的ID
     */
    public void connectDeviceWithBluetooth(String identifier, final PublicInterface.ConnectDeviceListener listener) {
        // Logs the combined library version at error level on every Bluetooth connect attempt.
        Log.e("LandiAbstractReader", "ver = " + getLibVersion());
        // Same two-step open-then-read flow as connectDeviceWithAudio, over the Bluetooth channel.
        this.connectDeviceListener = listener;
        DeviceInfo devInfo = new DeviceInfo();
        devInfo.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        // The identifier picks which remote device the driver opens. The driver receives it
        // unchanged.
        devInfo.setIdentifier(identifier);
        getReaderImpl().openDevice(devInfo, new OpenDeviceListener() {
            @Override
            public void openSucc() {
                getReaderImpl().getDeviceInfo(new GetDeviceInfoListener() {

                    @Override
                    public void onError(int errorCode, String description) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.connectFailed(null);
                            }
                        });
                    }

                    @Override
                    public void onGetDeviceInfoSucc(MPosDeviceInfo glbDevInfo) {
                        LandiAbstractReader.this.glbDevInfo = glbDevInfo;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.connectSuccess();
                            }
                        });
                    }
                });
            }

            @Override
            public void openFail() {
                // As in the audio path, an open failure is not posted to the main thread.
                listener.connectFailed(null);
            }
        });

    }

    /**
     * 从M1卡 复制secInfo数的数据，长度为datalen
     */
    public void copyDataFromM1Card(int secInfo, int datalen, CopyDataFromM1CardListener listener) {
        // Forwards the sector and data length to the driver. The listener receives the outcome.
        getReaderImpl().copyDataFromM1Card(secInfo, datalen, listener);
    }

    /**
     * Called once from the constructor. The implementation must create the driver that
     * getReaderImpl later returns.
     */
    protected abstract void createReaderImpl(Context context);

    /**
     * 断开连接
     */
    public void disconnectLink() {
        // Unlike closeDevice, this leaves the broadcast receiver registered, so later disconnect
        // broadcasts still reach connectDeviceListener.
        getReaderImpl().disconnectLink();
    }

    /**
     * 读卡器显示二维码图片
     */
    public void displayQrcode(String qrcodeStr, byte showMode, CreateQrCodeImageListener listener) {
        // Forwards the text and show mode to the driver's craeteQrcodImage. The listener reports
        // the result.
        getReaderImpl().craeteQrcodImage(qrcodeStr, showMode, listener);
    }

    /**
     * 二次发卡 自带了EMVComplete
     */
    public void emvSecondIssuance(String respCode, String outHex) {
        // Finishes an IC transaction with the host response. It builds online data from a
        // two-character response code and optional TLV hex, runs EMVComplete, reports approval or
        // decline through readCardDelegate, and then issues EMVStop with its result ignored.
        final MPosPBOCOnlineData onlineData = new MPosPBOCOnlineData();
        // Any response code that is not exactly two characters fails at once with null card info,
        // and no device command is sent. For example, "00" passes and "0" fails.
        if (respCode == null || respCode.length() != 2) {
            readCardDelegate.emvSecondIssuanceFail(null);
            return;
        }

        // getBytes uses the platform default charset. For an ASCII code such as "00" this gives
        // the two bytes 0x30 0x30.
        onlineData.setAuthorizationRespCode(respCode.getBytes());
        if (outHex != null && outHex.length() > 0) {

            // The hex is parsed into a table keyed by tag string. Only tags 91, 71 and 72 are
            // copied, each when present: the issuer authentication data and the two issuer script
            // templates. Any other tag is ignored, and a missing tag leaves its field unset.
            Hashtable<String, BERTLV> btlv = TlvUtils.parseTLV(StringUtil.hexStr2Bytes(outHex));
            BERTLV tlv = btlv.get("91");
            if (tlv != null) {
                onlineData.setIssuerAuthentication(tlv.getValueBytes());
            }

            tlv = btlv.get("71");
            if (tlv != null) {
                onlineData.setScript71(tlv.getValueBytes());
            }

            tlv = btlv.get("72");
            if (tlv != null) {
                onlineData.setScript72(tlv.getValueBytes());
            }
        }

        // EMVComplete is given the online data built above. Both callbacks end the EMV session
        // with EMVStop after reporting.
        getReaderImpl().EMVComplete(onlineData, new EMVCompleteListener() {

            @Override
            public void onEMVCompleteSucc(MPosEMVCompleteResult result) {
                MposCardInfo cardInfo = new MposCardInfo();
                // Tag 55 data carries the response DOL on both the approve and the decline path.
                cardInfo.setIcTag55Data(result.getResponDOL());
                // Only AC_APPROVE counts as success. Any other AC value goes to
                // emvSecondIssuanceFail, still carrying the card info.
                if (result.getAc() == MPosEMVCompleteResult.AC.AC_APPROVE) {
                    readCardDelegate.emvSecondIssuanceSuccess(cardInfo);
                } else {
                    readCardDelegate.emvSecondIssuanceFail(cardInfo);
                }

                // The EMV session is stopped after the delegate has been told. The stop outcome is
                // deliberately ignored in both callbacks.
                getReaderImpl().EMVStop(new EMVStopListener() {

                    @Override
                    public void onEMVStopSucc() {
                    }

                    @Override
                    public void onError(int errorCode, String description) {
                    }
                });
            }

            @Override
            public void onError(int errorCode, String description) {
                // On a completion error the delegate gets null card info, and the session is still
                // stopped.
                readCardDelegate.emvSecondIssuanceFail(null);
                getReaderImpl().EMVStop(new EMVStopListener() {

                    @Override
                    public void onEMVStopSucc() {
                    }

                    @Override
                    public void onError(int errorCode, String description) {
                    }
                });
            }
        });
    }

    /**
     * 明文传密码，由设备加密后返回密码密文
     */
    public String encClearPin(String pwd, String cardNo) {
        // The device encrypts the plaintext PIN with the PIN key in slot LOAD_KEY_INDEX, bound to
        // the card number. The call blocks in the same way as addAid.
        EncryptPinData encryptPinData = new EncryptPinData();
        encryptPinData.setPinKeyIndex(LOAD_KEY_INDEX);
        encryptPinData.setPinData(pwd);
        encryptPinData.setCardNO(cardNo);

        pinBlockString = null;
        final CountDownLatch latch = new CountDownLatch(1);
        getReaderImpl().encryptPin(encryptPinData, new EncryptPinDataListener() {

            @Override
            public void onEncryptPinSucc(String encryptPin) {
                // pinBlockString is reset per call. A failed encryption returns null.
                pinBlockString = encryptPin;
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String description) {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return this.pinBlockString;
    }

    /**
     * 获取卡号，但是还未读磁道信息
     */
    public void getCardNo(int waitTime, String otherAmount, final ReadCardListener readCardListener) {

        // Waits for any card type and then reads only the plain PAN. It reads no track data and
        // asks for no PIN, and every result goes to readPanDelegate rather than readCardDelegate.
        this.readPanDelegate = readCardListener;
        WaitCardType cardType = WaitCardType.MAGNETIC_IC_CARD_RFCARD;
        // The amount is passed as twelve zeros, so no transaction amount goes to the device. Only
        // otherAmount comes from the caller.
        getReaderImpl().waitingCard(cardType, "000000000000", otherAmount, waitTime, new WaitingCardListener() {

            @Override
            public void onWaitingCardSucc(final CardType cardType) {
                // After a card is detected, only the plain PAN is requested. The detected card
                // type is saved alongside it in the result.
                getReaderImpl().getPANPlain(new GetPANListener() {

                    @Override
                    public void onGetPANSucc(String accountStr) {
                        final MposCardInfo info = new MposCardInfo();
                        info.setCardType(cardType);
                        info.setAccount(accountStr);
                        readPanDelegate.readCardSuccess(info);
                    }

                    @Override
                    public void onError(int errorCode, String description) {
                        readPanDelegate.failReadCard();
                    }
                });

            }

            @Override
            public void onError(int errorCode, String description) {
                // 0x8E11 and 0x8E12 go to cancelReadCard, 0x8E10 goes to operaTimeOut, and every
                // other code goes to failReadCard. readCard uses the same mapping.
                if (errorCode == 0x8e11 || errorCode == 0x8e12) {
                    readPanDelegate.cancelReadCard();
                } else if (errorCode == 0x8e10) {
                    readPanDelegate.operaTimeOut();
                } else {
                    readPanDelegate.failReadCard();
                }
            }

            @Override
            public void onProgressMsg(String msg) {
                // Progress messages from the driver are matched against four exact prompt texts,
                // ignoring case, and each maps to its own callback. Any other message is dropped
                // silently.
                if (msg.equalsIgnoreCase("请刷卡或插入IC卡")) {
                    readPanDelegate.notifyReadCard();
                } else if (msg.equalsIgnoreCase("请插入IC卡")) {
                    readPanDelegate.insertICcard();
                } else if (msg.equalsIgnoreCase("请重刷")) {
                    readPanDelegate.reswipeCard();
                } else if (msg.equalsIgnoreCase("请刷卡或插入IC卡,设备电量低,请及时充电!")) {
                    readPanDelegate.notifyReadCardAndLowPower();
                }
            }
        });
    }

    /**
     * 得到设备基本信息
     */
    public MposDeviceInfo getDeviceInfo() {
        // Builds the result from glbDevInfo cached by the last successful connect and sends no
        // device command, so a connect must have succeeded first.
        MposDeviceInfo mposInfo = new MposDeviceInfo();
        mposInfo.setCSN(glbDevInfo.clientSN);
        // 产品型号
        mposInfo.setDevTyoe(glbDevInfo.productModel);
        // 终端SN
        mposInfo.setLandiSn(glbDevInfo.deviceSN);
        // PinPad序列号
        mposInfo.setPinpadSn(glbDevInfo.pinpadSN);
        // The battery percentage arrives as text and is parsed to an int. For example, "85" gives
        // 85, and non-numeric text throws NumberFormatException.
        int ele = Integer.parseInt(glbDevInfo.electPercent);
        mposInfo.setBatteryPercent(ele);
        mposInfo.setBootVer(glbDevInfo.bootSoftVer);
        mposInfo.setCtrlVer(glbDevInfo.ctrlSoftVer);
        mposInfo.setUserVer(glbDevInfo.userSoftVer);
        mposInfo.setBtMac(glbDevInfo.macAddress);
        return mposInfo;
    }

    /**
     * 获取输入的金额
     */
    public void getInputAmount(int amountMaxLength, ReadAmountListener listener) {
        getReaderImpl().getInputAmount(amountMaxLength, listener);
    }

    /**
     * 得到库版本信息
     */
    public String getLibVersion() {
        // The driver's version is appended to sdkVersion to form one string.
        String version = getReaderImpl().getLibVersion();
        return sdkVersion + version;
    }

    /**
     * Multi-step flows such as openDevice followed by getDeviceInfo call this separately at each
     * step, so they reach the same device only if it keeps returning the same driver instance.
     */
    protected abstract BasicReader getReaderImpl();

    /**
     * 读取参数
     */
    public TerminalBaseParam getTerminalBaseParam() {
        // Blocking read of the terminal parameters. It returns null on a driver error or on
        // interrupt, and a fresh object on success.
        param = null;
        final CountDownLatch latch = new CountDownLatch(1);
        getReaderImpl().getTerminalInfo(new GetTerminalInfoListener() {

            @Override
            public void onGetTerminalInfoSucc(MPosTerminalInfo terminalInfo) {
                param = new TerminalBaseParam();
                param.setBathcNO(terminalInfo.getBatchNo());
                param.setSerialNO(terminalInfo.getTraceNo());
                param.setMerchantName(terminalInfo.getMerchantName());
                param.setMerchantNO(terminalInfo.getMerchantNo());
                param.setTerminalNO(terminalInfo.getTerminalNo());
                try {
                    // The custom field is decoded from GBK bytes. If GBK is unsupported the
                    // exception is only logged, the custom field stays unset, and the object is
                    // still returned.
                    param.setCustomParam(new String(terminalInfo.getTaximeterData(), "gbk"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Counted down only after every field is filled, so the caller never sees a
                // half-built param.
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String description) {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * 读取TUSN信息后回调读卡成功，读取失败时改用设备SN
     */
    protected void getTusnStep(final MposCardInfo cardInfo) {
        // Final step of every card flow: the last six PAN characters go to getTusnInfo. For
        // example, a PAN ending in "567890" sends "567890". A PAN shorter than six characters
        // makes substring throw StringIndexOutOfBoundsException.
        String pan = cardInfo.getAccount();
        String panPart = pan.substring(pan.length() - 6);
        getReaderImpl().getTusnInfo(panPart, new GetTusnInfoListener() {

            @Override
            public void onGetTusnInfoSucc(MPosTusnInfo mPosTusnInfo) {
                // On success both the TUSN and its encrypted form come from the driver.
                cardInfo.setTusn(mPosTusnInfo.getTusn());
                cardInfo.setTusnEnc(mPosTusnInfo.getTusnEnc());
                readCardDelegate.readCardSuccess(cardInfo);
            }

            @Override
            public void onError(int errorCode, String description) {
                // Fallback: read the device info again, use deviceSN as the TUSN, and put eight
                // spaces in place of the encrypted value.
                getReaderImpl().getDeviceInfo(new GetDeviceInfoListener() {

                    @Override
                    public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
                        cardInfo.setTusn(mPosDeviceInfo.deviceSN);
                        cardInfo.setTusnEnc("        ");
                        readCardDelegate.readCardSuccess(cardInfo);
                    }

                    @Override
                    public void onError(int errorCode, String description) {
                        // If even the device info fails, only the eight-space placeholder is set
                        // and success is still reported. TUSN errors never turn a card read into a
                        // failure.
                        cardInfo.setTusnEnc("        ");
                        readCardDelegate.readCardSuccess(cardInfo);
                    }
                });
            }
        });
    }

    /**
     * 输入密码
     *
     * @param amount 金额
     * @param pinLen 密码长度
     * @param panStr 卡号
     */
    public void inputPin(long amount, int pinLen, final String panStr, final ReadCardListener readCardListener) {
        // The amount is zero-padded to twelve digits and then turned into bytes. For example, 1234
        // becomes "000000001234" and then the six bytes 00 00 00 00 12 34.
        String money = String.format("%012d", amount);
        // pinLen is narrowed to a byte. The PAN is passed as given, and the PIN is encrypted with
        // the key in slot LOAD_KEY_INDEX.
        MPosInputPinDataIn in_InputPin = MposLibUtils.createMPosInputPinDataIn((byte) 1, LOAD_KEY_INDEX, (byte) pinLen, StringUtil.hexStr2Bytes(money), panStr);
        getReaderImpl().inputPin(in_InputPin, new InputPinListener() {

            @Override
            public void onInputPinSucc(byte[] pin) {
                final MposCardInfo info = new MposCardInfo();
                info.setEncrypPin(pin);
                // An inline copy of the TUSN step that reports to readCardListener with only the
                // PIN and TUSN set. Its fallback uses terminalSn, where getTusnStep uses deviceSN.
                getReaderImpl().getTusnInfo(panStr.substring(panStr.length() - 6), new GetTusnInfoListener() {

                    @Override
                    public void onGetTusnInfoSucc(MPosTusnInfo mPosTusnInfo) {
                        info.setTusn(mPosTusnInfo.getTusn());
                        info.setTusnEnc(mPosTusnInfo.getTusnEnc());
                        readCardListener.readCardSuccess(info);
                    }

                    @Override
                    public void onError(int errorCode, String description) {
                        getReaderImpl().getDeviceInfo(new GetDeviceInfoListener() {

                            @Override
                            public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
                                info.setTusn(mPosDeviceInfo.terminalSn);
                                info.setTusnEnc("        ");
                                readCardListener.readCardSuccess(info);
                            }

                            @Override
                            public void onError(int errorCode, String description) {
                                info.setTusnEnc("        ");
                                readCardListener.readCardSuccess(info);
                            }
                        });
                    }
                });

            }

            @Override
            public void onError(int errorCode, String description) {
                // 0x8E10 goes to operaTimeOut, 0x8E11 and 0x8E12 go to cancelInputPin, and
                // anything else goes to failReadPin. Unlike the card flows, 0x8E03 gets no special
                // handling here.
                if (errorCode == 0x8E10) {
                    readCardListener.operaTimeOut();
                } else if (errorCode == 0x8E11 || errorCode == 0x8E12) {
                    readCardListener.cancelInputPin();
                } else {
                    readCardListener.failReadPin();
                }
            }
        });
    }

    /**
     * 返回设备是否连接
     */
    public boolean isConnect() {
        // Asks the driver directly each time. No connection state is cached in this class.
        return getReaderImpl().isConnected();
    }

    /**
     * 下载密钥
     */
    public boolean loadKey(KeyType type, byte[] key, byte[] checkBytes) {
        // Checks the inputs, builds the key block, picks the loader by key type, and blocks until
        // it answers. If the key is not 8, 16 or 24 bytes long, or checkBytes has fewer than 4
        // bytes, it returns false without sending anything.
        flag = false;
        if (key.length != 8 && key.length != 16 && key.length != 24) {
            return flag;
        }

        // Only the first four check bytes are used. Longer arrays are cut off at four.
        if (checkBytes.length < 4) {
            return flag;
        }

        // 8字节密钥后补8字节0，最后接4字节校验值
        byte[] pKey = null;
        // Block sizes: an 8-byte key gives 20 bytes (8 key + 8 zero + 4 check), a 16-byte key
        // gives 20, and a 24-byte key gives 28.
        if (key.length == 8) {
            pKey = new byte[8 + 8 + 4];
        } else {
            pKey = new byte[key.length + 4];
        }

        int index = 0;
        System.arraycopy(key, 0, pKey, 0 + index, key.length);
        index += key.length;
        if (key.length == 8) {
            System.arraycopy(StringUtil.hexStr2Bytes("0000000000000000"), 0, pKey, 0 + index, 8);
            index += 8;
        }
        System.arraycopy(checkBytes, 0, pKey, 0 + index, 4);

        // The PIN, MAC and track-key loaders use this parameter. The master-key path passes pKey
        // and the slot directly instead.
        LoadKeyParameter loadKeyParameter = new LoadKeyParameter();
        // 设置下载目标key
        loadKeyParameter.setKey(pKey);
        // 设置下载到的keyID

        loadKeyParameter.setKeyID(LOAD_KEY_INDEX);
        // 设置主密钥索引
        loadKeyParameter.setMasterKeyIndex((byte) 0);
        final CountDownLatch latch = new CountDownLatch(1);
        if (type == KeyType.PIN_KEY) {
            getReaderImpl().loadPinKey(loadKeyParameter, new LoadPinKeyListener() {

                @Override
                public void onLoadPinKeySucc() {
                    flag = true;
                    latch.countDown();
                }

                @Override
                public void onError(int errorCode, String description) {
                    latch.countDown();
                }
            });
        } else if (type == KeyType.MAC_KEY) {
            getReaderImpl().loadMacKey(loadKeyParameter, new LoadMacKeyListener() {

                @Override
                public void onLoadMacKeySucc() {
                    flag = true;
                    latch.countDown();
                }

                @Override
                public void onError(int errorCode, String description) {
                    latch.countDown();
                }
            });
        } else if (type == KeyType.TDK_KEY) {
            getReaderImpl().loadTrackKey(loadKeyParameter, new LoadTrackKeyListener() {

                @Override
                public void onLoadTrackKeySucc() {
                    flag = true;
                    latch.countDown();
                }

                @Override
                public void onError(int errorCode, String description) {
                    latch.countDown();
                }
            });
        } else if (type == KeyType.MASTER_KEY) {
            // The master key goes into slot LOAD_KEY_INDEX, which is 0. The working keys above
            // name master key index 0 through setMasterKeyIndex, so they refer to this slot.
            getReaderImpl().loadMasterKey(LOAD_KEY_INDEX, pKey, new LoadMasterKeyListener() {

                @Override
                public void onLoadMasterKeySucc() {
                    flag = true;
                    latch.countDown();
                }

                @Override
                public void onError(int errorCode, String description) {
                    latch.countDown();
                }
            });
        } else {
            // Any other type, including null, releases the latch at once, so the method returns
            // false without sending a command.
            latch.countDown();
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 使M1卡断电
     */
    public void powerDownM1Card(PowerOffW1CardListener listener) {
        // Forwards to the driver, which reports the power-down through the listener.
        getReaderImpl().powerDownM1Card(listener);
    }

    @SuppressLint("SimpleDateFormat")
    protected void proIcCard(final long amount, final boolean isEnc2Track, final boolean needPin, final int maxInput) {
        // Runs the EMV chain startEMVTrade, then EMVProcess, then EMVContinueTrade, and builds
        // card info only on ONLINE_REQUEST. An optional PIN and getTusnStep follow.
        // notifyInsertCard goes out before any command.
        readCardDelegate.notifyInsertCard();
        MPosEMVStartParameter in = new MPosEMVStartParameter();
        // The other amount is always zero here, whatever otherAmountBCD the caller gave to
        // readCard. That value reaches only waitingCard.
        in.setAuthorizedAmount(String.format("%012d", amount));
        in.setOtherAmount("000000000000");
        in.setTransactionType(tradeType.value());
        // Force-online is set on every IC trade started here.
        in.setForceOnline(true);
        // The yyyyMMddHHmmss pattern is cut by position: characters 2 to 8 give yyMMdd without the
        // century, and 8 to 14 give HHmmss. Each part reads the clock separately.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
        in.setDate(sf.format(new Date()).substring(2, 8));
        in.setTime(sf.format(new Date()).substring(8, 14));
        getReaderImpl().startEMVTrade(in, new StartEmvTradeListener() {

            @Override
            public void onStartEmvTradeSucc(MPosSelectApplicationResult selApp) {
                // EMVProcess is given null input. Its result supplies PAN, holder name, sequence
                // number and expiry.
                getReaderImpl().EMVProcess(null, new EMVProcessListener() {

                    @Override
                    public void onEMVProcessSucc(final MPosEMVProcessResult proResult) {
                        MPosCardHolderValidResult holderResult = new MPosCardHolderValidResult();
                        // The holder result carries only the step COMPLETE. No PIN outcome is sent
                        // to the kernel before the trade continues.
                        holderResult.setStep(CardHolderValidationStep.COMPLETE);

                        getReaderImpl().EMVContinueTrade(holderResult, new EMVContinueTradeListener() {

                            @Override
                            public void onEMVContinueTradeSucc(MPosEMVContinueTradeResult continueResult) {
                                // Any option other than ONLINE_REQUEST ends the flow as
                                // failReadCard.
                                if (continueResult.getOption() == MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) {
                                    // 需联机，返回卡信息给上层
                                    final MposCardInfo cardInfo = new MposCardInfo();
                                    cardInfo.setAccount(proResult.getPan());
                                    cardInfo.setCardHolderName(proResult.getCardHolderName());
                                    // Track 2 comes from the application-selection result, as
                                    // cipher or plain text depending on isEnc2Track.
                                    if (isEnc2Track) {
                                        cardInfo.setTrack2Data(selApp.getTracke2Cipher());
                                    } else {
                                        cardInfo.setTrack2Data(selApp.getTrack2());
                                    }
                                    cardInfo.setIcCardSeqNumber(proResult.getPanSerial());
                                    cardInfo.setIcTag55Data(continueResult.getDol());
                                    cardInfo.setCardType(BasicReaderListeners.CardType.IC_CARD);
                                    cardInfo.setCardExpDate(proResult.getExpireData());

                                    // notifyInputPin is raised before the PIN command, so the
                                    // caller can prompt the user.
                                    if (needPin) {
                                        readCardDelegate.notifyInputPin();
                                        MPosInputPinDataIn in_InputPin = MposLibUtils.createMPosInputPinDataIn((byte) 1, LOAD_KEY_INDEX, (byte) maxInput,
                                                StringUtil.hexStr2Bytes(String.format("%012d", amount)), proResult.getPan());
                                        getReaderImpl().inputPin(in_InputPin, new InputPinListener() {

                                            @Override
                                            public void onInputPinSucc(byte[] pin) {
                                                cardInfo.setEncrypPin(pin);
                                                getTusnStep(cardInfo);
                                            }

                                            @Override
                                            public void onError(int errorCode, String description) {
                                                // 0x8E03 reports success straight away with no PIN
                                                // and skips getTusnStep, so the card info then has
                                                // no TUSN.
                                                if (errorCode == 0x8E03) {
                                                    readCardDelegate.readCardSuccess(cardInfo);
                                                } else if (errorCode == 0x8E10) {
                                                    readCardDelegate.operaTimeOut();
                                                } else if (errorCode == 0x8E11 || errorCode == 0x8E12) {
                                                    readCardDelegate.cancelInputPin();
                                                } else {
                                                    readCardDelegate.failReadPin();
                                                }

                                            }
                                        });
                                    } else {
                                        getTusnStep(cardInfo);
                                    }

                                } else {
                                    readCardDelegate.failReadCard();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String description) {
                                readCardDelegate.failReadCard();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String description) {

                        readCardDelegate.failReadCard();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String description) {
                // Errors when starting the trade use the same cancel and timeout mapping as
                // waitingCard.
                if (errorCode == 0x8E10) {
                    readCardDelegate.operaTimeOut();
                } else if ((errorCode == 0x8E11) || (errorCode == 0x8E12)) {
                    readCardDelegate.cancelReadCard();
                } else {
                    readCardDelegate.failReadCard();
                }
            }
        });
    }

    /**
     * Reads the plain PAN and then either encrypted tracks (key slot LOAD_KEY_INDEX) or plain
     * tracks. Both paths build MAGNETIC_CARD info and end with the same PIN and TUSN steps as
     * proIcCard.
     */
    protected void proMagCard(final long amount, final boolean isEnc2Track, final boolean needPin, final int maxInputLen) {
        // 处理磁条卡
        getReaderImpl().getPANPlain(new GetPANListener() {
            @Override
            public void onGetPANSucc(final String pan) {
                if (isEnc2Track) {
                    // 加密磁道
                    MPosTrackParameter pra = new MPosTrackParameter();
                    pra.setTrackKeyIndex(LOAD_KEY_INDEX);
                    // In the encrypted path the expiry comes straight from the callback, with no
                    // fallback.
                    getReaderImpl().getTrackDataCipher(pra, new GetTrackDataCipherListener() {

                        @Override
                        public void onGetTrackDataCipherSucc(String enc_1Str, String enc_2Str, String enc_3Str, String expireDataStr) {

                            MposCardInfo info = new MposCardInfo();
                            info.setAccount(pan);
                            info.setTrack1Data(enc_1Str);
                            info.setTrack2Data(enc_2Str);
                            info.setTrack3Data(enc_3Str);
                            info.setCardExpDate(expireDataStr);
                            info.setCardType(BasicReaderListeners.CardType.MAGNETIC_CARD);

                            if (needPin) {
                                readCardDelegate.notifyInputPin();
                                MPosInputPinDataIn inputPin = MposLibUtils.createMPosInputPinDataIn((byte) 1, LOAD_KEY_INDEX, (byte) maxInputLen,
                                        StringUtil.hexStr2Bytes(String.format("%012d", amount)), pan);
                                getReaderImpl().inputPin(inputPin, new InputPinListener() {
                                    @Override
                                    public void onInputPinSucc(byte[] pin) {
                                        info.setEncrypPin(pin);
                                        getTusnStep(info);
                                    }

                                    @Override
                                    public void onError(int errorCode, String description) {
                                        if (errorCode == 0x8E03) {
                                            readCardDelegate.readCardSuccess(info);
                                        } else if (errorCode == 0x8E10) {
                                            readCardDelegate.operaTimeOut();
                                        } else if (errorCode == 0x8E11 || errorCode == 0x8E12) {
                                            readCardDelegate.cancelInputPin();
                                        } else {
                                            readCardDelegate.failReadPin();
                                        }
                                    }
                                });
                            } else {
                                // With no PIN needed, the card info goes directly to the TUSN
                                // step.
                                getTusnStep(info);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String description) {
                            readCardDelegate.failReadCard();
                        }
                    });

                } else {
                    // 明文磁道
                    MPosTrackParameter pra = new MPosTrackParameter();
                    // Plain tracks are requested with a default parameter, and no key index is
                    // set.
                    getReaderImpl().getTrackData(pra, new GetTrackDataListener() {
                        @Override
                        public void onGetTrackDataSucc(MposTrackData result) {
                            MposCardInfo info = new MposCardInfo();
                            info.setAccount(pan);
                            info.setTrack1Data(result.getTrack1());
                            info.setTrack2Data(result.getTrack2());
                            info.setTrack3Data(result.getTrack3());
                            info.setCardType(BasicReaderListeners.CardType.MAGNETIC_CARD);

                            // If the reported expiry is missing or shorter than four characters,
                            // track 2 is searched for the first 'D', 'd' or '=' and the next four
                            // characters are taken. For example, "1234567890123456=4912101" gives
                            // "4912". With no separator the expiry stays unset, and fewer than
                            // four characters after the separator throws
                            // StringIndexOutOfBoundsException.
                            if (result.getCardExpireDate() != null && result.getCardExpireDate().length() >= 4) {
                                info.setCardExpDate(result.getCardExpireDate());
                            } else {
                                // 从二磁道分隔符后取有效期
                                String track2 = result.getTrack2();
                                for (int i = 0; i < track2.length(); i++) {
                                    if (track2.charAt(i) == 'D' || track2.charAt(i) == 'd' || track2.charAt(i) == '=') {
                                        info.setCardExpDate(track2.substring(i + 1, i + 1 + 4));
                                        break;
                                    }
                                }
                            }

                            if (needPin) {
                                readCardDelegate.notifyInputPin();
                                MPosInputPinDataIn inputPin = MposLibUtils.createMPosInputPinDataIn((byte) 1, LOAD_KEY_INDEX, (byte) maxInputLen,
                                        StringUtil.hexStr2Bytes(String.format("%012d", amount)), pan);
                                getReaderImpl().inputPin(inputPin, new InputPinListener() {
                                    @Override
                                    public void onInputPinSucc(byte[] pin) {
                                        info.setEncrypPin(pin);
                                        getTusnStep(info);
                                    }

                                    @Override
                                    public void onError(int errorCode, String description) {
                                        if (errorCode == 0x8E03) {
                                            readCardDelegate.readCardSuccess(info);
                                        } else if (errorCode == 0x8E10) {
                                            readCardDelegate.operaTimeOut();
                                        } else if (errorCode == 0x8E11 || errorCode == 0x8E12) {
                                            readCardDelegate.cancelInputPin();
                                        } else {
                                            readCardDelegate.failReadPin();
                                        }
                                    }
                                });
                            } else {
                                getTusnStep(info);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String description) {
                            readCardDelegate.failReadCard();
                        }
                    });

                }
            }

            @Override
            public void onError(int errorCode, String description) {
                readCardDelegate.failReadCard();
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    protected void proRfCard(final long amount, final boolean isEnc2Track, final boolean needPin, final int maxInputLen) {

        // A single qpbocStartTrade call returns PAN, tracks, field 55 and expiry together. Only
        // the TURN_ONLINE option builds card info.
        MPosQPBOCStartTradeParameter parameter = new MPosQPBOCStartTradeParameter();
        parameter.setTradeAmount(String.format("%012d", amount));
        parameter.setOtherAmount("000000000000");
        parameter.setTradeType(tradeType.value());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        parameter.setDate(formatter.format(new Date()).substring(2, 8));
        parameter.setTime(formatter.format(new Date()).substring(8, 14));
        // Passes 0x01 as the online flag, along with the same 12-digit amounts and cut date and
        // time as the IC path.
        parameter.setOnlineFlag((byte) 0x01);
        getReaderImpl().qpbocStartTrade(parameter, new QpbocStartListener() {
            @Override
            public void onQpbocStartSucc(QpbocStartTrade option, String field_55_Str, String pan, String track2, String panSerialNo, String exipreData, String track2Enc) {
                if (option == QpbocStartTrade.TURN_ONLINE) {
                    // 读卡成功
                    MposCardInfo cardInfo = new MposCardInfo();
                    cardInfo.setAccount(pan);
                    if (isEnc2Track) {
                        cardInfo.setTrack2Data(track2Enc);
                    } else {
                        cardInfo.setTrack2Data(track2);
                    }
                    cardInfo.setIcCardSeqNumber(panSerialNo);
                    // Field 55 arrives here as hex text and is converted to bytes. The IC path
                    // receives the DOL directly.
                    cardInfo.setIcTag55Data(StringUtil.hexStr2Bytes(field_55_Str));
                    cardInfo.setCardType(BasicReaderListeners.CardType.RF_CARD);
                    cardInfo.setCardExpDate(exipreData);

                    // A PIN is asked for only when needPin is true and isQps is false.
                    if (needPin && (!isQps)) {
                        readCardDelegate.notifyInputPin();
                        MPosInputPinDataIn inputPin = MposLibUtils.createMPosInputPinDataIn((byte) 1, LOAD_KEY_INDEX, (byte) maxInputLen,
                                StringUtil.hexStr2Bytes(String.format("%012d", amount)), pan);
                        getReaderImpl().inputPin(inputPin, new InputPinListener() {
                            @Override
                            public void onInputPinSucc(byte[] pin) {
                                cardInfo.setEncrypPin(pin);
                                getTusnStep(cardInfo);
                            }

                            @Override
                            public void onError(int errorCode, String description) {
                                if (errorCode == 0x8E03) {
                                    readCardDelegate.readCardSuccess(cardInfo);
                                } else if (errorCode == 0x8E10) {
                                    readCardDelegate.operaTimeOut();
                                } else if (errorCode == 0x8E11 || errorCode == 0x8E12) {
                                    readCardDelegate.cancelInputPin();
                                } else {
                                    readCardDelegate.failReadPin();
                                }
                            }
                        });
                    } else {
                        getTusnStep(cardInfo);
                    }

                } else {
                    // Any other option is reported as failReadCard, without stopping the
                    // contactless trade.
                    readCardDelegate.failReadCard();
                }
            }

            @Override
            public void onError(int errorCode, String description) {
                readCardDelegate.failReadCard();
            }
        });
    }

    /**
     * 走读卡流程接口
     *
     * @param amount          交易金额
     * @param waitTime        等待用户输入或者其他支持的超时时间
     * @param otherAmountBCD 其他金额
     * @param isEnc2Track     是否加密二磁道
     * @param needPin         是否需要用户输入密码
     */
    public void readCard(long amount, int waitTime, String otherAmountBCD, final boolean isEnc2Track, final boolean needPin, final ReadCardListener readCardListener) {
        // Uses GOODS_AND_SERVER as the trade type and false for isQps.
        this.readCard(TradeType.GOODS_AND_SERVER, amount, waitTime, otherAmountBCD, isEnc2Track, needPin, false, readCardListener);
    }

    /**
     * 走读卡流程接口
     *
     * @param tradeType       交易的具体类型
     * @param amount          交易金额
     * @param waitTime        等待用户输入或者其他支持的超时时间
     * @param otherAmountBCD 其他金额
     * @param isEnc2Track     是否加密二磁道
     * @param needPin         是否需要用户输入密码
     */
    public void readCard(TradeType tradeType, long amount, int waitTime, String otherAmountBCD, final boolean isEnc2Track, final boolean needPin, final ReadCardListener readCardListener) {
        // Uses false for isQps, so contactless cards follow needPin.
        this.readCard(tradeType, amount, waitTime, otherAmountBCD, isEnc2Track, needPin, false, readCardListener);
    }

    /**
     * 走读卡流程接口
     *
     * @param tradeType       交易的具体类型
     * @param amount          交易金额
     * @param waitTime        等待用户输入或者其他支持的超时时间
     * @param otherAmountBCD 其他金额
     * @param isEnc2Track     是否加密二磁道
     * @param needPin         是否需要用户输入密码
     * @param isQps           为true时非接卡不输入密码
     */
    @SuppressLint("DefaultLocale")
    public void readCard(final TradeType tradeType, final long amount, final int waitTime, final String otherAmountBCD,
                         final boolean isEnc2Track, final boolean needPin, final boolean isQps, final ReadCardListener readCardListener) {
        // Trade type, isQps and the delegate are stored in fields before waiting, because the card
        // handlers and getTusnStep read them later from callbacks. Calling readCard again before
        // the first call ends overwrites them.
        this.tradeType = tradeType;
        this.isQps = isQps;
        // The amount becomes twelve digits, for example 100 becomes "000000000100". otherAmountBCD
        // goes to waitingCard unchanged.
        String amountString = String.format("%012d", amount);
        this.readCardDelegate = readCardListener;
        getReaderImpl().waitingCard(WaitCardType.MAGNETIC_IC_CARD_RFCARD, amountString, otherAmountBCD, waitTime, new WaitingCardListener() {

            @Override
            public void onWaitingCardSucc(final CardType cardType) {
                // Every card type gets MposLibUtils.MAX_PIN_LENGTH as its PIN limit. A detected
                // type outside the three handled ones reports failReadCard.
                if (cardType == CardType.MAGNETIC_CARD) {
                    proMagCard(amount, isEnc2Track, needPin, MposLibUtils.MAX_PIN_LENGTH);
                } else if (cardType == CardType.IC_CARD) {
                    proIcCard(amount, isEnc2Track, needPin, MposLibUtils.MAX_PIN_LENGTH);
                } else if (cardType == CardType.RF_CARD) {
                    proRfCard(amount, isEnc2Track, needPin, MposLibUtils.MAX_PIN_LENGTH);
                } else {
                    readCardDelegate.failReadCard();
                }

            }

            @Override
            public void onError(int errorCode, String description) {
                // Same mapping as getCardNo, but reported to readCardDelegate.
                if (errorCode == 0x8e11 || errorCode == 0x8e12) {
                    readCardDelegate.cancelReadCard();
                } else if (errorCode == 0x8e10) {
                    readCardDelegate.operaTimeOut();
                } else {
                    readCardDelegate.failReadCard();
                }
            }

            @Override
            public void onProgressMsg(String msg) {
                // Same four prompt texts as getCardNo, reported to readCardDelegate. Any other
                // message is ignored.
                if (msg.equalsIgnoreCase("请刷卡或插入IC卡")) {
                    readCardDelegate.notifyReadCard();
                } else if (msg.equalsIgnoreCase("请插入IC卡")) {
                    readCardDelegate.insertICcard();
                } else if (msg.equalsIgnoreCase("请重刷")) {
                    readCardDelegate.reswipeCard();
                } else if (msg.equalsIgnoreCase("请刷卡或插入IC卡,设备电量低,请及时充电!")) {
                    readCardDelegate.notifyReadCardAndLowPower();
                }
            }
        });
    }

    /**
     * 读M1卡secInfo扇区的内容
     */
    public void readDataFormM1Card(int secInfo, ReadM1CardDataListener listener) {
        // Forwards the sector number to the driver. The listener receives the data.
        getReaderImpl().readDataFormM1Card(secInfo, listener);
    }

    /**
     * 搜索蓝牙设备
     */
    public void searchBluetoothDev(int searchTime, DeviceSearchListener listener) {
        // searchTime goes to the driver unchanged. startSearchDev multiplies its value by 1000
        // first, and the two methods also pass different first boolean flags.
        getReaderImpl().startSearchDev(listener, false, true, searchTime);
    }

    /**
     * 设置是否启用硬件的命令日志
     */
    public void setLogCtrl(boolean OnOff) {
        // Only passes the switch on to the driver, with no local state kept.
        getReaderImpl().setLogCtrl(OnOff);
    }

    /**
     * 设置参数
     */
    public boolean setTerminalBaseParam(TerminalBaseParam param) {
        // Blocking write of the terminal parameters, following the addAid pattern. It returns true
        // only on driver confirmation.
        flag = false;
        final CountDownLatch latch = new CountDownLatch(1);
        MPosTerminalInfo terminalInfo = new MPosTerminalInfo();
        terminalInfo.setBatchNo(param.getBathcNO());
        terminalInfo.setTraceNo(param.getSerialNO());
        terminalInfo.setMerchantName(param.getMerchantName());
        terminalInfo.setMerchantNo(param.getMerchantNO());
        terminalInfo.setTerminalNo(param.getTerminalNO());
        // A null or empty custom parameter leaves the field unset. Otherwise getBytes encodes it
        // with the platform default charset.
        if (param.getCustomParam() != null && param.getCustomParam().length() > 0) {
            terminalInfo.setTaximeterData(param.getCustomParam().getBytes());
        }
        getReaderImpl().setTerminalInfo(terminalInfo, new SetTerminalInfoListener() {

            @Override
            public void onSetTerminalInfoSucc() {
                flag = true;
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String description) {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 搜索蓝牙
     */
    public void startSearchDev(int searchTime, DeviceSearchListener listener) {
        // searchTime is multiplied by 1000 before reaching the driver. For example, 10 becomes
        // 10000.
        getReaderImpl().startSearchDev(listener, true, true, searchTime * 1000);
    }

    /**
     * 停止搜索蓝牙
     */
    public void stopSearchDev() {
        // Only tells the driver to end the search started by either search method.
        getReaderImpl().stopSearchDev();
    }

    /**
     * 从M1卡secInfo扇区扣减数据
     */
    public void subDataFromM1Card(int secInfo, int datalen, SubDataFromM1CardListener listener) {
        // Forwards the sector and length unchanged. The listener reports the result.
        getReaderImpl().subDataFromM1Card(secInfo, datalen, listener);
    }

    /**
     * 更新设备固件
     */
    public void updateFirmware(final String filePath, final UpdateFirmwareListener listener) {
        // Two steps: enter update mode, then send the file at filePath. A failure to enter the
        // mode reports the driver's description, and download failures report a formatted message.
        getReaderImpl().enterFirmwareUpdateMode(new EnterFirmwareUpdateModeListener() {

            @Override
            public void onEnterFirmwareUpdateModeSucc() {
                getReaderImpl().updateFirmware(filePath, new DownloadCallback() {

                    @Override
                    public void onDownloadProgress(int progressInBytes, int dataLength) {
                        // Integer percentage. For example, 512 of 2048 bytes gives 51200 / 2048 =
                        // 25. A dataLength of 0 throws ArithmeticException.
                        int progress = progressInBytes * 100 / dataLength;
                        listener.onUpdateFirmwarePercent(progress);
                    }

                    @Override
                    public void onDownloadError(int errorCode) {
                        // The failure text embeds the raw driver code in decimal.
                        String retString = String.format("固件更新失败[%d]", errorCode);
                        listener.onUpdateFirmwareFailed(retString);
                    }

                    @Override
                    public void onDownloadComplete() {
                        listener.onUpdateFirmwareSuccess();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String description) {
                listener.onUpdateFirmwareFailed(description);
            }
        });
    }

    /**
     * 升级固件 更新失败时 带错误码
     */
    public void updateFirmwareRetErrCode(final String filePath, final PublicInterface.UpdateFirmwareWithErrorCodeListener listener) {
        // Same flow as updateFirmware, but failures come with numeric codes. Download codes are
        // translated, and errors on entering update mode pass the driver code through unchanged.
        getReaderImpl().enterFirmwareUpdateMode(new EnterFirmwareUpdateModeListener() {

            @Override
            public void onError(int errorCode, String msg) {
                listener.onUpdateFirmwareFailed(errorCode, msg);
            }

            @Override
            public void onEnterFirmwareUpdateModeSucc() {
                getReaderImpl().updateFirmware(filePath, new DownloadCallback() {

                    @Override
                    public void onDownloadProgress(int current, int total) {
                        // Same integer percentage as updateFirmware. For example, 300 of 1200
                        // gives 25.
                        int progress = current * 100 / total;
                        listener.onUpdateFirmwarePercent(progress);
                    }

                    @Override
                    public void onDownloadError(int errorCode) {
                        int errorCodeSdk = 0;
                        String errorCodeSdkWithString = "";
                        // Each listed negative driver code maps to its own 0xFB code and name. For
                        // example, -5 becomes 0xFB08 "FILE_OPERATE_FAILED". Codes without a case,
                        // including -8, fall to 0xFB0E "UNKNOWN_ERROR".
                        switch (errorCode) {
                            case -1:
                                errorCodeSdk = 0xFB01;
                                errorCodeSdkWithString = "NOT_SURPPORT_FILE_TYPE";
                                break;
                            case -2:
                                errorCodeSdk = 0xFB02;
                                errorCodeSdkWithString = "NOT_SURPPORT_FILE_TYPE_IN_UNS";
                                break;
                            case -3:
                                errorCodeSdk = 0xFB03;
                                errorCodeSdkWithString = "HANDSHARK_FAILED";
                                break;
                            case -4:
                                errorCodeSdk = 0xFB04;
                                errorCodeSdkWithString = "FILE_PATH_WRONG";
                                break;
                            case -5:
                                errorCodeSdk = 0xFB08;
                                errorCodeSdkWithString = "FILE_OPERATE_FAILED";
                                break;
                            case -6:
                                errorCodeSdk = 0xFB05;
                                errorCodeSdkWithString = "DEVICE_NOT_OPEN";
                                break;
                            case -7:
                                errorCodeSdk = 0xFB07;
                                errorCodeSdkWithString = "IS_DOWNLOADING_STATE";
                                break;
                            case -9:
                                errorCodeSdk = 0xFB11;
                                errorCodeSdkWithString = "WRONG_FRAM";
                                break;
                            case -10:
                                errorCodeSdk = 0xFB12;
                                errorCodeSdkWithString = "EXCHANGE_ERROR_STATE";
                                break;
                            case -11:
                                errorCodeSdk = 0xFB06;
                                errorCodeSdkWithString = "BLUETOOTH_DISCONNECTED";
                                break;
                            case -12:
                                errorCodeSdk = 0xFB13;
                                errorCodeSdkWithString = "HANDSHARK_TIMEOUT";
                                break;
                            case -13:
                                errorCodeSdk = 0xFB14;
                                errorCodeSdkWithString = "UNS_FILE_CRC_ERROR";
                                break;
                            case -14:
                                errorCodeSdk = 0xFB15;
                                errorCodeSdkWithString = "SUSPEND_OK";
                                break;
                            case -15:
                                errorCodeSdk = 0xFB16;
                                errorCodeSdkWithString = "SUSPEND_FAILED";
                                break;
                            case -16:
                                errorCodeSdk = 0xFB17;
                                errorCodeSdkWithString = "CLEAR_DEVICE_BUFFER_FAILED";
                                break;
                            case -17:
                                errorCodeSdk = 0xFB18;
                                errorCodeSdkWithString = "COM_MODE_NOT_DUPLEX";
                                break;
                            case -18:
                                errorCodeSdk = 0xFB19;
                                errorCodeSdkWithString = "NOT_FIND_MATCH_FILE";
                                break;
                            default:
                                errorCodeSdk = 0xFB0E;
                                errorCodeSdkWithString = "UNKNOWN_ERROR";
                                break;
                        }

                        listener.onUpdateFirmwareFailed(errorCodeSdk, errorCodeSdkWithString);
                    }

                    @Override
                    public void onDownloadComplete() {
                        listener.onUpdateFirmwareSuccess();
                    }
                });
            }
        });
    }

    /**
     * 写数据到M1卡的secinfo扇区
     */
    public void writeDataToM1Card(int secinfo, byte[] data, WriteM1CardDataListener listener) {
        // Forwards the sector and data to the driver. The listener reports the write result.
        getReaderImpl().writeDataToM1Card(secinfo, data, listener);
    }

    /**
     * Any broadcast matching the registered action counts as a disconnect. The intent's contents
     * are not inspected, and onReceive runs on the main thread. It calls whichever listener the
     * most recent connect call stored.
     */
    public class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("deviceDisconnect", "设备断开了连接xxx");
            connectDeviceListener.deviceDisconnect();
        }
    }
}
