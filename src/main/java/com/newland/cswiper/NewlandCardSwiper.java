/*
 * Drives a card terminal for a host app over either an audio-jack link or a Bluetooth link. It
 * turns swipe, chip and contactless reads, EMV runs, PIN entry, KSN queries and printing into
 * callbacks on a CNLSwiperListener. The public read, EMV, KSN and Bluetooth-connect calls start
 * their own thread, which blocks on the device library. Each thread hands results back by posting
 * a prepared Runnable to a Handler created on the constructing thread. Those threads and the
 * posted tasks share mutable fields: device, the connection flags, ksn, cardData, the card keys
 * and errorCode. A headset broadcast receiver, registered in the constructor and removed in
 * deleteCSwiper, tracks audio plug state and clears the cached KSN on each change.
 */
package com.newland.cswiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.newland.me.ME11Driver;
import com.newland.me.module.emv.AbstractEmvController;
import com.newland.me.module.emv.ME11EmvModule;
import com.newland.me.module.emv.level2.InnerLevel2EmvModule;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.DeviceType;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.QPBOCModule;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.module.external.me11.ME11External;
import com.newland.mtype.module.external.me11.ME11SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.swiper.audio.api.AudioPortListener;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The read, EMV, KSN and Bluetooth-connect overrides return at once and leave device work to a new
 * thread. The printer, time and online-result methods run on the caller's thread.
 */
final class NewlandCardSwiper extends CSwiper {
    /**
     * Set once in the constructor and used for both the audio connect and the Bluetooth connect.
     */
    private DeviceDriver driver;
    /**
     * The live device. It is null until a connect succeeds and is set back to null by
     * disconnectAudio, so most methods that use it assume a connect has already happened.
     */
    private Device device;
    /**
     * Last headset state seen by HeadsetReceiver. It is used only to turn repeated broadcasts into
     * single plug and unplug edges.
     */
    private boolean audioPlugged = false;
    /**
     * Whether any device link, audio or Bluetooth, is in place. Both connect methods proceed only
     * from STATE_DISCONNECTED, and the connect and disconnect blocks synchronize on the current
     * value.
     */
    private ConnectionState audioState;
    private HeadsetReceiver headsetReceiver;
    /**
     * Bound to the Looper of the thread that runs the constructor, so every posted task and
     * listener callback runs there rather than on a worker thread.
     */
    private Handler handler;
    /**
     * Kept so stopCSwiper can interrupt the thread started by doEmvApp; getKsnThread and
     * cardReaderThread play the same role for getKSN and startCSwiper.
     */
    private Thread emvThread;
    private Thread getKsnThread;
    private Thread cardReaderThread;
    private Thread pollThread;
    private Context context;
    private CNLSwiperListener listener;
    private EmvTransController emvController;
    /**
     * Cached key serial number, where empty means unknown; over audio, getKSN reports a non-empty
     * value without reconnecting. It is cleared on every plug and unplug.
     */
    private String ksn = "";
    /**
     * Decimal strings turned into BigDecimal when a contactless or EMV run starts. setAmount
     * replaces these defaults, and doEmvApp turns null or empty into "0".
     */
    private String amount = "10";
    private String otherAmount = "10";
    /**
     * Result of the latest read, written on a worker thread and then reported and cleared by
     * decodeTask.
     */
    private CardData cardData = null;
    /**
     * Keys remembered when a chip card is detected, so a later doEmvApp can pass them to the EMV
     * controller and the PIN step. startCSwiper clears cardKeyA before each Bluetooth read.
     */
    private byte[] cardKeyA;
    private byte[] cardKeyB;
    private DeviceLogger logger;
    private DeviceType deviceType;
    // EMV tags put into the external info package of a level-2 EMV transaction
    private static List externalTags;
    /**
     * Result of the last audio-path read made in startCSwiper.
     */
    private ME11SwipResult swipResult;
    private ME11External me11External;
    /**
     * Set to true only after connectBluetoothDevice succeeds, and the audio connect leaves it
     * false. doEmvApp, getKSN and startCSwiper therefore take their audio branch whenever no
     * Bluetooth link is up.
     */
    private boolean connected;
    /**
     * Set by stopCSwiper and cleared when an audio read begins. This lets the read's catch block
     * tell exceptions caused by a stop apart from real failures.
     */
    private boolean stopped;
    /**
     * Error reported by the next errorTask run. It must be set before errorTask is posted, and
     * errorTask clears it after reporting.
     */
    private SwiperError errorCode;
    /**
     * One prepared Runnable per listener callback, each skipping the call when no listener is set.
     * Posting one moves that callback onto the handler's thread.
     */
    private Runnable unpluggedTask;
    private Runnable pluggedTask;
    private Runnable interruptedTask;
    private Runnable timeoutTask;
    private Runnable cancelTask;
    private Runnable errorTask;
    private Runnable waitingDeviceTask;
    private Runnable deviceDetectedTask;
    private Runnable waitingCardTask;
    private Runnable ksnTask;
    private Runnable detectIccTask;
    private Runnable decodeTask;
    
    static {
        // Filled once at class load and not changed anywhere in this class, so all instances share
        // the same list.
        NewlandCardSwiper.externalTags = new ArrayList();
        NewlandCardSwiper.externalTags.add(40742);
        NewlandCardSwiper.externalTags.add(40743);
        NewlandCardSwiper.externalTags.add(40720);
        NewlandCardSwiper.externalTags.add(40759);
        NewlandCardSwiper.externalTags.add(40758);
        NewlandCardSwiper.externalTags.add(149);
        NewlandCardSwiper.externalTags.add(154);
        NewlandCardSwiper.externalTags.add(156);
        NewlandCardSwiper.externalTags.add(40706);
        NewlandCardSwiper.externalTags.add(24362);
        NewlandCardSwiper.externalTags.add(130);
        NewlandCardSwiper.externalTags.add(40730);
        NewlandCardSwiper.externalTags.add(40707);
        NewlandCardSwiper.externalTags.add(40755);
        NewlandCardSwiper.externalTags.add(40756);
        NewlandCardSwiper.externalTags.add(40757);
        NewlandCardSwiper.externalTags.add(87);
        NewlandCardSwiper.externalTags.add(132);
        NewlandCardSwiper.externalTags.add(40713);
        NewlandCardSwiper.externalTags.add(90);
        NewlandCardSwiper.externalTags.add(24356);
        NewlandCardSwiper.externalTags.add(24372);
        NewlandCardSwiper.externalTags.add(40710);
        NewlandCardSwiper.externalTags.add(40737);
        NewlandCardSwiper.externalTags.add(40734);
        NewlandCardSwiper.externalTags.add(79);
        NewlandCardSwiper.externalTags.add(40761);
        NewlandCardSwiper.externalTags.add(40768);
        NewlandCardSwiper.externalTags.add(40769);
    }
    
    public NewlandCardSwiper(final Context context, final CNLSwiperListener listener) {
        // The Handler is created here, so the constructor must run on a thread that has a Looper.
        // The headset receiver is registered last, so a plug broadcast can only arrive once every
        // task and the handler exist.
        this.logger = DeviceLoggerFactory.getLogger(NewlandCardSwiper.class);
        this.audioState = ConnectionState.STATE_DISCONNECTED;
        this.connected = false;
        this.stopped = false;
        this.unpluggedTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    NewlandCardSwiper.this.listener.onDeviceUnplugged();
                }
            }
        };
        this.pluggedTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    NewlandCardSwiper.this.listener.onDevicePlugged();
                }
                // A newly plugged device may report a different KSN, so the cached value is
                // dropped and the next getKSN fetches it again.
                NewlandCardSwiper.this.ksn = "";
            }
        };
        this.interruptedTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    NewlandCardSwiper.this.listener.onInterrupted();
                }
            }
        };
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    NewlandCardSwiper.this.listener.onTimeout();
                }
            }
        };
        this.cancelTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    NewlandCardSwiper.this.listener.onTradeCancel();
                }
            }
        };
        this.errorTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    // errorCode is read when the task runs, not when it was posted. It is then
                    // cleared so the same code is not reported twice.
                    NewlandCardSwiper.this.listener.onError(NewlandCardSwiper.this.errorCode.code, NewlandCardSwiper.this.errorCode.message);
                }
                NewlandCardSwiper.this.errorCode = null;
            }
        };
        this.waitingDeviceTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    NewlandCardSwiper.this.listener.onWaitingForDevice();
                }
            }
        };
        this.deviceDetectedTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    NewlandCardSwiper.this.listener.onDeviceDetected();
                }
            }
        };
        this.waitingCardTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    NewlandCardSwiper.this.listener.onWaitingForCardSwipe();
                }
            }
        };
        this.ksnTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    NewlandCardSwiper.this.listener.onGetKsnCompleted(NewlandCardSwiper.this.ksn);
                }
            }
        };
        this.detectIccTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null) {
                    NewlandCardSwiper.this.listener.onDetectIcc();
                }
            }
        };
        this.decodeTask = new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.listener != null && NewlandCardSwiper.this.cardData != null) {
                    // Track 2 and track 3 hex are joined into one argument, and KSN and PSAM are
                    // joined into another; the first argument is always empty.
                    NewlandCardSwiper.this.listener.onDecodeCompleted("", NewlandCardSwiper.this.cardData.getKsn(), NewlandCardSwiper.this.cardData.getTrack2Data() + NewlandCardSwiper.this.cardData.getTrack3Data(), NewlandCardSwiper.this.cardData.getLenTrack1(), NewlandCardSwiper.this.cardData.getLenTrack2(), NewlandCardSwiper.this.cardData.getLenTrack3(), NewlandCardSwiper.this.cardData.getRandomNum(), NewlandCardSwiper.this.cardData.getMaskedPan(), NewlandCardSwiper.this.cardData.getValidThru(), NewlandCardSwiper.this.cardData.getHolderName(), NewlandCardSwiper.this.cardData.getStrMac(), NewlandCardSwiper.this.cardData.getKsn() + NewlandCardSwiper.this.cardData.getPsam(), NewlandCardSwiper.this.cardData.isIcCard(), NewlandCardSwiper.this.cardData.getPinblock(), NewlandCardSwiper.this.cardData.getIcData(), NewlandCardSwiper.this.cardData.getHandBrushWay());
                }
                // Cleared even when no listener is set, so each read is reported at most once.
                NewlandCardSwiper.this.cardData = null;
            }
        };
        this.context = context;
        this.listener = listener;
        this.driver = new ME11Driver();
        this.handler = new Handler();
        this.registerHeadsetReceiver();
    }
    
    /**
     * Turns a finished device event into a result: the event itself on success, or null when the
     * user cancelled. With no cause, it throws DeviceRTException -100 and puts the caller's
     * default code i in the message. A RuntimeException cause is rethrown unchanged, and any other
     * cause is wrapped with code 1003.
     */
    private <T extends AbstractProcessDeviceEvent> T checkEvent(final T t, final int i) {
        if (t.isSuccess()) {
            return t;
        }
        if (t.isUserCanceled()) {
            return null;
        }
        if (t.getException() == null) {
            throw new DeviceRTException(-100, "unknown exception!defaultExCode:" + i);
        }
        if (t.getException() instanceof RuntimeException) {
            throw (RuntimeException)t.getException();
        }
        throw new DeviceRTException(1003, "open card reader meet error!", t.getException());
    }
    
    /**
     * Produces lowercase hex, two digits per byte; masking with 0xFF stops negative bytes from
     * sign-extending. Example: {0x0A, (byte)0xFF} gives "0aff". A null array throws, so the swipe
     * paths check for null before calling.
     */
    public static String toHex(final byte[] array) {
        final StringBuilder sb = new StringBuilder();
        for (final byte b : array) {
            final String hexString = Integer.toHexString(b & 0xFF);
            sb.append((hexString.length() < 2) ? ("0" + hexString) : hexString);
        }
        return sb.toString();
    }
    
    /**
     * Reads length bytes as 2*length BCD digits, shows each E digit as '*', and cuts at the first
     * F digit (char code 70 is 'F'). Example: digits "1234E5F000" become "1234*5". If F is the
     * first digit or absent, the whole string is returned.
     */
    public static String bcdToString(final byte[] array, final int offset, final int length) {
        final String replace = ISOUtils.bcd2str(array, offset, length * 2, false).replace('E', '*');
        final int index = replace.indexOf(70);
        return (index > 0) ? replace.substring(0, index) : replace;
    }
    
    /**
     * Asks the device for a PIN with a 60-second limit, using the account and the bytes passed as
     * subProcess. On success it stores a PIN block in cardData and posts decodeTask; any other
     * outcome throws. Callers turn a ProcessTimeoutException into timeoutTask and anything else
     * into errorTask. cardData must already be set before the call.
     */
    private void startPinInput(final String account, final byte[] subProcess) throws Exception {
        final PinInputEvent pinInputEvent = ((PinInput)this.device.getStandardModule(ModuleType.COMMON_PININPUT)).startStandardPinInput(new WorkingKey(4), PinManageType.MKSK, AccountInputType.JIFUBAO, account, 12, subProcess, true, "\u8bf7\u8f93\u5165\u5bc6\u7801", 60L, TimeUnit.SECONDS);
        System.out.println("isSuccess" + pinInputEvent.isSuccess());
        System.out.println("isUserCanceled" + pinInputEvent.isUserCanceled());
        System.out.println("isFailed" + pinInputEvent.isFailed());
        if (pinInputEvent == null) {
            this.handler.post(this.cancelTask);
            return;
        }
        if (pinInputEvent.isSuccess()) {
            // The block is the hex of the encrypted PIN, then the first 8 hex digits of the PIN
            // KSN, a literal FF, then the hex of subProcess. Example: an 8-byte PIN and a 4-byte
            // subProcess give 16+8+2+8 = 34 characters. A PIN KSN shorter than 4 bytes makes
            // substring throw, which callers treat as a failure.
            this.cardData.setPinblock(ISOUtils.hexString(pinInputEvent.getEncrypPin()) + ISOUtils.hexString(pinInputEvent.getKsn()).substring(0, 8) + "FF" + ISOUtils.hexString(subProcess));
            this.handler.post(this.decodeTask);
            return;
        }
        // Reached on a failed or cancelled entry; the plain Exception makes callers report
        // SWIPE_FAILED or EMV_FAILED.
        throw new Exception();
    }
    
    /**
     * Runs on the card-reader thread when a Bluetooth link exists. It sets the device clock, opens
     * the swipe, chip and contactless readers together, and blocks until one reports. It then
     * decodes that read. Most failures, including an interrupted wait, end as SWIPE_FAILED through
     * the outer catch; user cancel posts cancelTask instead.
     */
    private void startCardReader(final byte[] keyA, final byte[] keyB, final byte[] timeBytes, final int duration) {
        try {
            // timeBytes are read as hex digits in yyMMddHHmmss order, so 6 bytes supply the 12
            // digits the pattern needs. A parse failure jumps to the outer catch before any reader
            // opens.
            this.device.setDeviceDate(new SimpleDateFormat("yyMMddHHmmss").parse(ISOUtils.hexString(timeBytes)));
            Log.e("\u542f\u52a8\u5237\u5361", "startCSwiperByMe30");
            this.handler.post(this.waitingCardTask);
            final CardReader cardReader = (CardReader)this.device.getStandardModule(ModuleType.COMMON_CARDREADER);
            if (cardReader == null) {
                throw new DeviceRTException(1003, "not support read card!");
            }
            // Created before openCardReader, so an event delivered before await is still seen
            // through the listener's done flag.
            final BlockingListener<OpenCardReaderEvent> blockingListener = new BlockingListener<OpenCardReaderEvent>();
            cardReader.openCardReader(new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD, OpenCardType.NCCARD }, duration, TimeUnit.SECONDS, "\u8bf7\u5237\u5361\u6216\u63d2\u5361", CardRule.UN_ALLOW_LOWER, blockingListener);
            try {
                blockingListener.await();
            }
            catch (InterruptedException ex2) {
                // An interrupt, such as one from stopCSwiper, cancels the read on the device. The
                // event stays null, and the check below then throws.
                cardReader.cancelCardRead();
            }
            finally {
                // Clears the LCD on every outcome, interrupted or not, before the event is
                // examined.
                this.clearLcd();
            }
            final OpenCardReaderEvent openCardReaderEvent = blockingListener.event;
            if (openCardReaderEvent == null) {
                throw new DeviceRTException(1003, "no event accept.");
            }
            // A null result here means the user cancelled, which leads to cancelTask below.
            final OpenCardReaderEvent checkedEvent = this.checkEvent(openCardReaderEvent, 1003);
            final ModuleType[] openedCardReaders = (checkedEvent == null) ? null : checkedEvent.getOpenedCardReaders();
            if (openedCardReaders == null || openedCardReaders.length <= 0) {
                this.logger.info("start cardreader,but return is none!may user canceled?");
                this.handler.post(this.cancelTask);
                return;
            }
            // Exactly one reader must report; more than one is treated as a device error.
            if (openedCardReaders.length > 1) {
                this.logger.warn("should return only one type of cardread action!but is " + openedCardReaders.length);
                throw new DeviceRTException(1003, "should return only one type of cardread action!but is " + openedCardReaders.length);
            }
            Log.e("openedModuleTypes", "" + openedCardReaders[0]);
            switch (openedCardReaders[0]) {
                default: {
                    throw new DeviceRTException(1003, "not support cardreader module:" + openedCardReaders[0]);
                }
                case COMMON_SWIPER: {
                    // Reads tracks 2 and 3 encrypted under working key 4, with the caller's two
                    // keys.
                    final SwipResult encryptResult = ((Swiper)this.device.getStandardModule(ModuleType.COMMON_SWIPER)).readEncryptResult(new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK, SwiperReadModel.READ_THIRD_TRACK }, new WorkingKey(4), "BY_JIFUBAO_MODEL", keyA, keyB);
                    final byte[] ksnBytes = encryptResult.getKsn();
                    final String ksnHex = (ksnBytes == null) ? "" : toHex(ksnBytes);
                    // KSN hex shorter than 20 digits (10 bytes) gives an empty short KSN;
                    // otherwise the first 4 digits are dropped. Example: a 10-byte KSN gives a
                    // 16-digit short KSN.
                    final String shortKsn = (ksnHex.length() < 20) ? "" : ksnHex.substring(4);
                    final byte[] secondTrackData = encryptResult.getSecondTrackData();
                    final String secondTrack = (secondTrackData == null) ? "" : toHex(secondTrackData);
                    // Track lengths are byte counts, half the hex length, and 0 when the track is
                    // absent.
                    final int secondTrackLength = secondTrack.equals("") ? 0 : secondTrack.length() / 2;
                    final byte[] thirdTrackData = encryptResult.getThirdTrackData();
                    final String thirdTrack = (thirdTrackData == null) ? "" : toHex(thirdTrackData);
                    final int thirdTrackLength = thirdTrack.equals("") ? 0 : thirdTrack.length() / 2;
                    final byte[] extInfo = encryptResult.getExtInfo();
                    final String extInfoHex = (extInfo == null) ? "" : toHex(extInfo);
                    // The extra info needs at least 12 hex digits (6 bytes): the first 8 digits
                    // are the random number and the rest is the MAC. Example: a 12-byte block
                    // gives 8 and 16 digits.
                    final String randomNumber = (extInfoHex.length() < 12) ? "" : extInfoHex.substring(0, 8);
                    final String mac = (extInfoHex.length() < 12) ? "" : extInfoHex.substring(8);
                    String acctNo;
                    // A missing account number or expiry date becomes an empty string, so CardData
                    // gets no nulls for them.
                    if (encryptResult.getAccount().getAcctNo() == null) {
                        acctNo = "";
                    }
                    else {
                        acctNo = encryptResult.getAccount().getAcctNo();
                    }
                    String validDate;
                    if (encryptResult.getValidDate() == null) {
                        validDate = "";
                    }
                    else {
                        validDate = encryptResult.getValidDate();
                    }
                    // Swipe results are marked as not IC, carry no IC data, and use TRANS_TYPE_1.
                    this.cardData = new CardData(ksnHex, shortKsn, acctNo, validDate, "", randomNumber, mac, 0, "", secondTrackLength, secondTrack, thirdTrackLength, thirdTrack, false, "", CardData.TRANS_TYPE_1);
                    // Only these three device types take a PIN on the device before the result is
                    // reported; the others report at once, with no PIN block.
                    if (this.deviceType == DeviceType.ME30 || this.deviceType == DeviceType.ME31S || this.deviceType == DeviceType.ME31) {
                        try {
                            // keyA is passed as subProcess, so its hex ends the PIN block.
                            this.startPinInput(acctNo, keyA);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            if (ex instanceof ProcessTimeoutException) {
                                this.handler.post(this.timeoutTask);
                            }
                            else {
                                this.errorCode = SwiperError.SWIPE_FAILED;
                                this.handler.post(this.errorTask);
                            }
                        }
                    }
                    else {
                        this.handler.post(this.decodeTask);
                    }
                    break;
                }
                case COMMON_ICCARD: {
                    Log.e("COMMON_ICCARD", "==COMMON_ICCARD");
                    // The chip read stops here. The keys are kept for the EMV run that doEmvApp
                    // starts, and the listener only hears that a chip card was detected.
                    this.cardKeyA = keyA;
                    this.cardKeyB = keyB;
                    this.handler.post(this.detectIccTask);
                    break;
                }
                case COMMON_RFCARD: {
                    Log.e("COMMON_RFCARD", "==COMMON_RFCARD");
                    // The contactless run completes inside this call, using the stored amount, a
                    // 60-second limit and both keys joined into one array.
                    final EmvTransInfo qpbocInfo = ((QPBOCModule)this.device.getStandardModule(ModuleType.COMMON_QPBOC)).startQPBOCByJIFU(new BigDecimal(this.amount), 60L, TimeUnit.SECONDS, true, ISOUtils.concat(keyA, keyB));
                    System.out.println("emvTransInfo==" + qpbocInfo.toString());
                    final int executeRslt = qpbocInfo.getExecuteRslt();
                    System.out.println("result=" + executeRslt);
                    // the encrypted block carries account, track 2, random number, MAC, expiry date and KSN at fixed offsets
                    final byte[] encrypt_data = qpbocInfo.getEncrypt_data();
                    final String encHex = toHex(encrypt_data);
                    // Bytes 0 to 9 hold the account as BCD, cut at the first F digit.
                    final String account = bcdToString(encrypt_data, 0, 10);
                    // Hex positions 20 to 67 are bytes 10 to 33, which is 24 bytes of track 2. The
                    // length below therefore always comes out as 24.
                    final String secondTrack = encHex.substring(20, 68);
                    // Bytes 34 to 37 hold the random number, and bytes 38 to 45 hold the 8-byte
                    // MAC.
                    final String randomNumber = encHex.substring(68, 76);
                    final String mac = encHex.substring(76, 92);
                    // Bytes 46 to 52 are read as characters rather than hex, and the first four of
                    // them are kept as the expiry date.
                    final String expiryDate = bytesToString(encrypt_data, 46, 7).substring(0, 4);
                    // Bytes 53 to 62 are the 10-byte KSN; dropping 4 hex digits gives the same
                    // 16-digit short form as the swipe path.
                    final String ksnHex = encHex.substring(106, 126);
                    final String shortKsn = ksnHex.substring(4);
                    int length;
                    if (secondTrack.equals("")) {
                        length = 0;
                    }
                    else {
                        length = secondTrack.length() / 2;
                    }
                    // Everything from byte 63 onward is passed on as IC data. A block shorter than
                    // 63 bytes makes these substring calls throw, which ends in SWIPE_FAILED.
                    final String icData = encHex.substring(126);
                    // Contactless results are IC results with no track 3 and use TRANS_TYPE_3.
                    this.cardData = new CardData(ksnHex, shortKsn, account, expiryDate, "", randomNumber, mac, 0, "", length, secondTrack, 0, "", true, icData, CardData.TRANS_TYPE_3);
                    if (this.deviceType == DeviceType.ME30 || this.deviceType == DeviceType.ME31S || this.deviceType == DeviceType.ME31) {
                        try {
                            this.startPinInput(account, keyA);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            if (ex instanceof ProcessTimeoutException) {
                                this.handler.post(this.timeoutTask);
                            }
                            else {
                                this.errorCode = SwiperError.EMV_FAILED;
                                this.handler.post(this.errorTask);
                            }
                        }
                    }
                    else {
                        this.handler.post(this.decodeTask);
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.errorCode = SwiperError.SWIPE_FAILED;
            this.handler.post(this.errorTask);
        }
    }
    
    /**
     * Copies length bytes starting at srcPos and decodes them with the platform default charset.
     * The range must lie inside src, or arraycopy throws.
     */
    public static String bytesToString(final byte[] src, final int srcPos, final int length) {
        final byte[] dest = new byte[length];
        System.arraycopy(src, srcPos, dest, 0, length);
        return new String(dest);
    }
    
    /**
     * Checks the state and microphone extras of a HEADSET_PLUG intent, and both must be at least
     * 1. A headset without a microphone, or a null intent when no sticky broadcast exists, counts
     * as not inserted.
     */
    private static boolean isHeadsetInserted(final Intent intent) {
        if (intent == null) {
            return false;
        }
        final int state = intent.getExtras().getInt("state");
        final int microphone = intent.getExtras().getInt("microphone");
        return state >= 1 && microphone >= 1;
    }
    
    /**
     * Connects over the audio port with a listener that handles every device event as a connection
     * close. It returns without doing anything when a link already exists, and callers then carry
     * on with the existing device. A failure resets the state to disconnected and rethrows.
     */
    private void connectAudioDevice() throws Exception {
        // Cleared first because an audio link is never counted as connected; only the Bluetooth
        // path sets this flag.
        this.connected = false;
        synchronized (this.audioState) {
            if (ConnectionState.STATE_DISCONNECTED != this.audioState) {
                this.logger.info("illegal audio state to connect!" + this.audioState);
                return;
            }
            try {
                this.device = this.driver.connect(this.context, new AudioPortV100ConnParams(new AudioPortCallback()), new DeviceEventListener() {
                    public void handleClose(final ConnectionCloseEvent connectionCloseEvent, final Handler handler) {
                        // A close posts interruptedTask and then tears the link down, so the next
                        // call can connect again.
                        NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.interruptedTask);
                        NewlandCardSwiper.this.disconnectAudio();
                    }
                    
                    @Override
                    public Handler getUIHandler() {
                        return null;
                    }
                    
                    @Override
                    public void onEvent(final DeviceEvent deviceEvent, final Handler handler) {
                        // Every event is cast to ConnectionCloseEvent and handled as a close.
                        this.handleClose((ConnectionCloseEvent)deviceEvent, handler);
                    }
                });
                // Marked connected only after connect returns, so a throw leaves the state
                // disconnected.
                this.audioState = ConnectionState.STATE_CONNECTED;
            }
            catch (Throwable t) {
                this.logger.error("connect to audio device failed!", t);
                this.audioState = ConnectionState.STATE_DISCONNECTED;
                if (t instanceof Exception) {
                    throw (Exception)t;
                }
                if (t instanceof Error) {
                    throw (Error)t;
                }
            }
        }
    }
    
    /**
     * Stops any running work first, then destroys the device if it is still alive. In every case
     * it drops the device and resets both connection flags. It serves both link kinds and is
     * called from the close listeners, disconnectBT and deleteCSwiper.
     */
    private void disconnectAudio() {
        synchronized (this.audioState) {
            try {
                this.stopCSwiper();
            }
            catch (Exception ex) {
                this.logger.info("stopCSwiper failed", ex);
            }
            finally {
                try {
                    if (this.device != null && this.device.isAlive()) {
                        this.device.destroy();
                    }
                }
                catch (Exception ex2) {
                    this.logger.info("failed to destroy audio device!", ex2);
                }
                finally {
                    // Runs even when stop or destroy throws, so a later connect is not refused by
                    // a stale state.
                    this.device = null;
                    this.audioState = ConnectionState.STATE_DISCONNECTED;
                    this.connected = false;
                }
            }
        }
    }
    
    private void clearLcd() {
        // Devices without an LCD module are skipped.
        final LCD lcd = (LCD)this.device.getStandardModule(ModuleType.COMMON_LCD);
        if (lcd != null) {
            lcd.clearScreen();
        }
    }
    
    /**
     * Registers only once. The top priority puts this receiver first for ordered broadcasts, so it
     * can abort media-button intents before lower-priority receivers see them.
     */
    private void registerHeadsetReceiver() {
        try {
            if (this.headsetReceiver == null) {
                this.headsetReceiver = new HeadsetReceiver();
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.intent.action.HEADSET_PLUG");
                intentFilter.addAction("android.intent.action.MEDIA_BUTTON");
                intentFilter.setPriority(Integer.MAX_VALUE);
                this.context.registerReceiver(this.headsetReceiver, intentFilter);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Clears the reference even when unregistering throws, so a second call does nothing.
     */
    private void unregisterHeadsetReceiver() {
        try {
            if (this.headsetReceiver != null) {
                this.context.unregisterReceiver(this.headsetReceiver);
            }
            this.headsetReceiver = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Registering a null receiver returns the last sticky HEADSET_PLUG intent without subscribing,
     * which gives the current headset state at once.
     */
    private boolean checkHeadsetPlugged() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        return isHeadsetInserted(this.context.registerReceiver(null, intentFilter));
    }
    
    /**
     * The value stored as ksn is the device's CSN; on an error the old ksn is kept.
     */
    private void loadKsn() {
        try {
            final DeviceInfo deviceInfo = this.device.getDeviceInfo();
            deviceInfo.getKSN();
            this.ksn = deviceInfo.getCSN();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Called from the Bluetooth connect thread; posting moves the listener call onto the handler's
     * thread. The two methods below work the same way.
     */
    public void notifyBluetoothBounded() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                NewlandCardSwiper.this.listener.onBluetoothBounded();
            }
        });
    }
    
    public void notifyBluetoothBounding() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                NewlandCardSwiper.this.listener.onBluetoothBounding();
            }
        });
    }
    
    public void notifyNoBluetooth() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                NewlandCardSwiper.this.listener.onDetectNoBlueTooth();
            }
        });
    }
    
    /**
     * Connects on a new thread while holding the state lock. The listener always hears
     * onBluetoothBounding first, then onBluetoothBounded on success or onDetectNoBlueTooth on
     * failure. If a link already exists, it hears only the bounding notice.
     */
    @Override
    public void connectBluetoothDevice(final int mode, final String address) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (NewlandCardSwiper.this.audioState) {
                    Log.e("\u5f00\u59cb\u8fde\u63a5\u84dd\u7259", "connectBluetoothDevice");
                    NewlandCardSwiper.this.notifyBluetoothBounding();
                    if (NewlandCardSwiper.this.audioState != ConnectionState.STATE_DISCONNECTED) {
                        Log.e("AudioDeviceInnerState.STATE_DISCONNECTED", "AudioDeviceInnerState.STATE_DISCONNECTED");
                        return;
                    }
                    try {
                        // address is handed unchanged to the Bluetooth connection parameters.
                        NewlandCardSwiper.this.device = NewlandCardSwiper.this.driver.connect(NewlandCardSwiper.this.context, new BlueToothV100ConnParams(address), new DeviceEventListener() {
                            public void handleClose(final ConnectionCloseEvent connectionCloseEvent, final Handler handler) {
                                if (connectionCloseEvent.isSuccess()) {
                                    Log.e("\u8fde\u63a5\u6210\u529f", "user to disconnect device!");
                                }
                                else {
                                    Log.e("device try to disconnect!meeting error!", "" + connectionCloseEvent.getException());
                                }
                                // A close of either kind, by the user or after an error, reports
                                // an interruption and tears the link down.
                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.interruptedTask);
                                NewlandCardSwiper.this.disconnectAudio();
                                NewlandCardSwiper.this.connected = false;
                            }
                            
                            @Override
                            @Deprecated
                            public Handler getUIHandler() {
                                return null;
                            }
                            
                            @Override
                            public void onEvent(final DeviceEvent deviceEvent, final Handler handler) {
                                this.handleClose((ConnectionCloseEvent)deviceEvent, handler);
                            }
                        });
                        NewlandCardSwiper.this.audioState = ConnectionState.STATE_CONNECTED;
                        // This is the only line that sets connected to true.
                        NewlandCardSwiper.this.connected = true;
                        NewlandCardSwiper.this.notifyBluetoothBounded();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        NewlandCardSwiper.this.audioState = ConnectionState.STATE_DISCONNECTED;
                        NewlandCardSwiper.this.notifyNoBluetooth();
                    }
                    Log.e("\u8fde\u63a5\u84dd\u7259\u7ed3\u675f", "connectBluetoothDevice");
                }
            }
        }).start();
    }
    
    /**
     * The level-2 extension module must be initialised with the context before a controller
     * is taken from it.
     */
    public EmvModule getLevel2EmvModule() {
        Log.e("getLevel2EmvModule", "++++++++++++++++getLevel2EmvModule");
        // Called from the EMV thread in doEmvApp for ME15B devices.
        final EmvModule emvModule = (EmvModule)this.device.getExModule(InnerLevel2EmvModule.EX_MODULE_TYPE);
        emvModule.initEmvModule(this.context);
        return emvModule;
    }
    
    /**
     * Tears down in order: the link, then the headset receiver, then the base class. Every
     * exception is swallowed, so the call never fails.
     */
    @Override
    public void deleteCSwiper() {
        Log.d("sk", "deleteCSwiper");
        try {
            this.disconnectAudio();
            this.unregisterHeadsetReceiver();
            super.deleteCSwiper();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Uses the same teardown as the audio link.
     */
    @Override
    public void disconnectBT() {
        this.disconnectAudio();
        this.connected = false;
    }
    
    /**
     * Starts an EMV run on a new thread along one of three paths. With a Bluetooth link and any
     * device type but ME15B, it uses the standard EMV module and passes the stored card keys. With
     * a Bluetooth link and ME15B, it uses the level-2 extension module. Without a link, it
     * connects over audio and uses the ME11 EMV module; neither of these last two passes keys.
     */
    @Override
    public void doEmvApp() {
        Log.e("doEmvApp", "==doEmvApp");
        (this.emvThread = new Thread(new Runnable() {
            private EmvModule level2Module;
            
            @Override
            public void run() {
                final EmvTransController controller;
                if (NewlandCardSwiper.this.connected) {
                    // The device type is read fresh here, because onRequestOnline below uses it to
                    // decide on PIN entry.
                    NewlandCardSwiper.this.deviceType = NewlandCardSwiper.this.device.getDeviceInfo().getPID();
                    if (NewlandCardSwiper.this.deviceType != DeviceType.ME15B) {
                        NewlandCardSwiper.this.emvController = ((EmvModule)NewlandCardSwiper.this.device.getStandardModule(ModuleType.COMMON_EMV)).getEmvTransController(new EmvControllerListener() {
                            @Override
                            public void onEmvFinished(final boolean b, final EmvTransInfo emvTransInfo) {
                                Log.d("sk", "onEmvFinished");
                                // A finished run is reported as an interruption; card data reaches
                                // the listener only from onRequestOnline.
                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.interruptedTask);
                            }
                            
                            @Override
                            public void onError(final EmvTransController emvTransController, final Exception ex) {
                                Log.d("sk", "onError");
                                NewlandCardSwiper.this.errorCode = SwiperError.EMV_FAILED;
                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                            }
                            
                            @Override
                            public void onFallback(final EmvTransInfo emvTransInfo) {
                                Log.e("sk", "onFallback");
                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.interruptedTask);
                            }
                            
                            @Override
                            public void onRequestOnline(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                                try {
                                    Log.d("sk", "onRequestOnline");
                                    // Uses the same fixed layout as the contactless path: account,
                                    // track 2, random number, MAC, expiry text, KSN, then IC data
                                    // from byte 63 onward.
                                    final byte[] encrypt_data = emvTransInfo.getEncrypt_data();
                                    final String encHex = toHex(encrypt_data);
                                    Log.e("strEncData", "==" + encHex);
                                    final String account = bcdToString(encrypt_data, 0, 10);
                                    final String secondTrack = encHex.substring(20, 68);
                                    final String randomNumber = encHex.substring(68, 76);
                                    final String mac = encHex.substring(76, 92);
                                    final String expiryDate = bytesToString(encrypt_data, 46, 7).substring(0, 4);
                                    final String ksnHex = encHex.substring(106, 126);
                                    final String shortKsn = ksnHex.substring(4);
                                    int length;
                                    if (secondTrack.equals("")) {
                                        length = 0;
                                    }
                                    else {
                                        length = secondTrack.length() / 2;
                                    }
                                    final String icData = encHex.substring(126);
                                    NewlandCardSwiper.this.cardData = new CardData(ksnHex, shortKsn, account, expiryDate, "", randomNumber, mac, 0, "", length, secondTrack, 0, "", true, icData, CardData.TRANS_TYPE_1);
                                    Log.e("cardData", "==" + NewlandCardSwiper.this.cardData.toString());
                                    if (NewlandCardSwiper.this.deviceType == DeviceType.ME30 || NewlandCardSwiper.this.deviceType == DeviceType.ME31S || NewlandCardSwiper.this.deviceType == DeviceType.ME31) {
                                        try {
                                            // PIN entry uses the key saved at chip detection, so
                                            // its hex ends the PIN block.
                                            NewlandCardSwiper.this.startPinInput(account, NewlandCardSwiper.this.cardKeyA);
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                            if (ex instanceof ProcessTimeoutException) {
                                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.timeoutTask);
                                            }
                                            else {
                                                NewlandCardSwiper.this.errorCode = SwiperError.EMV_FAILED;
                                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                                            }
                                        }
                                    }
                                    else {
                                        NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.decodeTask);
                                    }
                                }
                                catch (Exception ex2) {
                                    NewlandCardSwiper.this.errorCode = SwiperError.EMV_FAILED;
                                    NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                                }
                            }
                            
                            @Override
                            public void onRequestPinEntry(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                            }
                            
                            @Override
                            public void onRequestSelectApplication(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                            }
                            
                            @Override
                            public void onRequestTransferConfirm(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                            }
                        });
                        // A null or empty amount becomes zero, so BigDecimal always gets a number.
                        if (NewlandCardSwiper.this.otherAmount == null || NewlandCardSwiper.this.otherAmount.equals("")) {
                            NewlandCardSwiper.this.otherAmount = "0";
                        }
                        if (NewlandCardSwiper.this.amount == null || NewlandCardSwiper.this.amount.equals("")) {
                            NewlandCardSwiper.this.amount = "0";
                        }
                        ((AbstractEmvController)NewlandCardSwiper.this.emvController).startEmv(new BigDecimal(NewlandCardSwiper.this.amount), new BigDecimal(NewlandCardSwiper.this.otherAmount), true, ISOUtils.concat(NewlandCardSwiper.this.cardKeyA, NewlandCardSwiper.this.cardKeyB));
                        return;
                    }
                    // ME15B devices go through the level-2 extension module instead.
                    this.level2Module = NewlandCardSwiper.this.getLevel2EmvModule();
                    NewlandCardSwiper.this.emvController = this.level2Module.getEmvTransController(new EmvControllerListener() {
                        @Override
                        public void onEmvFinished(final boolean b, final EmvTransInfo emvTransInfo) {
                            Log.d("sk", "onEmvFinished");
                            NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.interruptedTask);
                        }
                        
                        @Override
                        public void onError(final EmvTransController emvTransController, final Exception ex) {
                            Log.d("sk", "onError");
                            NewlandCardSwiper.this.errorCode = SwiperError.EMV_FAILED;
                            NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                        }
                        
                        @Override
                        public void onFallback(final EmvTransInfo emvTransInfo) {
                            Log.d("sk", "onFallback");
                            NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.interruptedTask);
                        }
                        
                        @Override
                        public void onRequestOnline(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                            try {
                                Log.d("sk", "onRequestOnline");
                                // A null transaction info ends the callback without reporting
                                // anything to the listener.
                                if (emvTransInfo == null) {
                                    Log.e("context", "context\u4e3a\u7a7a");
                                    return;
                                }
                                // Collects the listed tags from the transaction into a TLV
                                // package. Its packed bytes go as hex to the swiper, which returns
                                // data encrypted with the card keys.
                                final TLVPackage tlvPackage = emvTransInfo.setExternalInfoPackage(NewlandCardSwiper.externalTags);
                                final String cardNo = emvTransInfo.getCardNo();
                                final String cardExpirationDate = emvTransInfo.getCardExpirationDate();
                                emvTransInfo.getInterface_device_serial_number();
                                final String encryptData = ((Swiper)NewlandCardSwiper.this.device.getStandardModule(ModuleType.COMMON_SWIPER)).readEncryptICCardData(ISOUtils.hexString(tlvPackage.pack()), ISOUtils.concat(NewlandCardSwiper.this.cardKeyA, NewlandCardSwiper.this.cardKeyB)).getEncryptData();
                                // The first 10 hex digits (5 bytes) of the returned string are
                                // skipped, and then the same offsets as the other EMV paths apply.
                                // Card number and expiry come from the transaction info instead of
                                // the block.
                                final String encHex = encryptData.substring(10, encryptData.length());
                                encHex.substring(0, 20);
                                final String expiryDate = cardExpirationDate.substring(0, 4);
                                final String secondTrack = encHex.substring(20, 68);
                                final String randomNumber = encHex.substring(68, 76);
                                final String mac = encHex.substring(76, 92);
                                final String ksnHex = encHex.substring(106, 126);
                                final String shortKsn = ksnHex.substring(4);
                                int length;
                                if (secondTrack.equals("")) {
                                    length = 0;
                                }
                                else {
                                    length = secondTrack.length() / 2;
                                }
                                final String icData = encHex.substring(126);
                                NewlandCardSwiper.this.cardData = new CardData(ksnHex, shortKsn, cardNo, expiryDate, "", randomNumber, mac, 0, "", length, secondTrack, 0, "", true, icData, CardData.TRANS_TYPE_1);
                                // This path has no PIN step, so the result is reported directly.
                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.decodeTask);
                            }
                            catch (Exception ex) {
                                NewlandCardSwiper.this.errorCode = SwiperError.EMV_FAILED;
                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                            }
                        }
                        
                        @Override
                        public void onRequestPinEntry(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                        }
                        
                        @Override
                        public void onRequestSelectApplication(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                        }
                        
                        @Override
                        public void onRequestTransferConfirm(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                        }
                    });
                    if (NewlandCardSwiper.this.otherAmount == null || NewlandCardSwiper.this.otherAmount.equals("")) {
                        NewlandCardSwiper.this.otherAmount = "0";
                    }
                    if (NewlandCardSwiper.this.amount == null || NewlandCardSwiper.this.amount.equals("")) {
                        NewlandCardSwiper.this.amount = "0";
                    }
                    Log.e("startEmv", "==startEmv");
                    // The level-2 controller falls through to the shared startEmv call below and
                    // gets no card keys.
                    controller = NewlandCardSwiper.this.emvController;
                }
                else {
                    try {
                        // With no Bluetooth link the audio link is made here, and a failure ends
                        // the run with DEVICE_CONNECT_FAILED.
                        NewlandCardSwiper.this.connectAudioDevice();
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                        NewlandCardSwiper.this.errorCode = SwiperError.DEVICE_CONNECT_FAILED;
                        NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                        return;
                    }
                    if (NewlandCardSwiper.this.otherAmount == null || NewlandCardSwiper.this.otherAmount.equals("")) {
                        NewlandCardSwiper.this.otherAmount = "0";
                    }
                    if (NewlandCardSwiper.this.amount == null || NewlandCardSwiper.this.amount.equals("")) {
                        NewlandCardSwiper.this.amount = "0";
                    }
                    controller = ((ME11EmvModule)NewlandCardSwiper.this.device.getStandardModule(ModuleType.COMMON_ME11EMV)).getEmvTransController(new EmvControllerListener() {
                        @Override
                        public void onEmvFinished(final boolean b, final EmvTransInfo emvTransInfo) {
                            // A failed finish is reported as an error. A successful one carries
                            // the result, decoded exactly like onRequestOnline below.
                            if (!b) {
                                NewlandCardSwiper.this.errorCode = SwiperError.EMV_FAILED;
                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                                return;
                            }
                            final byte[] encrypt_data = emvTransInfo.getEncrypt_data();
                            final String encHex = toHex(encrypt_data);
                            final String account = bcdToString(encrypt_data, 0, 10);
                            final String secondTrack = encHex.substring(20, 68);
                            final String randomNumber = encHex.substring(68, 76);
                            final String mac = encHex.substring(76, 92);
                            final String expiryDate = bytesToString(encrypt_data, 46, 7).substring(0, 4);
                            final String ksnHex = encHex.substring(106, 126);
                            final String shortKsn = ksnHex.substring(4);
                            int length;
                            if (secondTrack.equals("")) {
                                length = 0;
                            }
                            else {
                                length = secondTrack.length() / 2;
                            }
                            final String icData = encHex.substring(126);
                            // ME11 EMV results use TRANS_TYPE_2, and neither callback on this path
                            // asks for a PIN.
                            NewlandCardSwiper.this.cardData = new CardData(ksnHex, shortKsn, account, expiryDate, "", randomNumber, mac, 0, "", length, secondTrack, 0, "", true, icData, CardData.TRANS_TYPE_2);
                            NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.decodeTask);
                        }
                        
                        @Override
                        public void onError(final EmvTransController emvTransController, final Exception ex) {
                            NewlandCardSwiper.this.errorCode = SwiperError.EMV_FAILED;
                            NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                        }
                        
                        @Override
                        public void onFallback(final EmvTransInfo emvTransInfo) {
                        }
                        
                        @Override
                        public void onRequestOnline(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                            final byte[] encrypt_data = emvTransInfo.getEncrypt_data();
                            final String encHex = toHex(encrypt_data);
                            final String account = bcdToString(encrypt_data, 0, 10);
                            final String secondTrack = encHex.substring(20, 68);
                            final String randomNumber = encHex.substring(68, 76);
                            final String mac = encHex.substring(76, 92);
                            final String expiryDate = bytesToString(encrypt_data, 46, 7).substring(0, 4);
                            final String ksnHex = encHex.substring(106, 126);
                            final String shortKsn = ksnHex.substring(4);
                            int length;
                            if (secondTrack.equals("")) {
                                length = 0;
                            }
                            else {
                                length = secondTrack.length() / 2;
                            }
                            final String icData = encHex.substring(126);
                            NewlandCardSwiper.this.cardData = new CardData(ksnHex, shortKsn, account, expiryDate, "", randomNumber, mac, 0, "", length, secondTrack, 0, "", true, icData, CardData.TRANS_TYPE_2);
                            NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.decodeTask);
                        }
                        
                        @Override
                        public void onRequestPinEntry(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                        }
                        
                        @Override
                        public void onRequestSelectApplication(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                        }
                        
                        @Override
                        public void onRequestTransferConfirm(final EmvTransController emvTransController, final EmvTransInfo emvTransInfo) {
                        }
                    });
                }
                // Shared start for the level-2 and audio paths: it passes amount and other amount
                // but no keys.
                controller.startEmv(new BigDecimal(NewlandCardSwiper.this.amount), new BigDecimal(NewlandCardSwiper.this.otherAmount), true);
            }
        })).start();
    }
    
    @Override
    protected CNLSwiperListener getDelegate() {
        return this.listener;
    }
    
    /**
     * Reports the KSN on a new thread. Over Bluetooth it reads the value from the device on every
     * call. Over audio it posts waiting-for-device when no headset with a microphone is plugged
     * in, and reports the cached value when one exists. Otherwise it connects and posts nothing on
     * success, leaving the result to AudioPortCallback.
     */
    @Override
    public void getKSN() {
        (this.getKsnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.connected) {
                    NewlandCardSwiper.this.loadKsn();
                    NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.ksnTask);
                }
                else if (!NewlandCardSwiper.this.checkHeadsetPlugged()) {
                    NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.waitingDeviceTask);
                }
                else if (!NewlandCardSwiper.this.ksn.equals("")) {
                    NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.ksnTask);
                }
                else {
                    try {
                        NewlandCardSwiper.this.connectAudioDevice();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        NewlandCardSwiper.this.errorCode = SwiperError.DEVICE_CONNECT_FAILED;
                        NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                    }
                }
            }
        })).start();
    }
    
    /**
     * Returns null without a Bluetooth link, because connected stays false on the audio path.
     */
    @Override
    public PrinterStatus getPrinterStatus() {
        if (!this.connected) {
            return null;
        }
        return ((Printer)this.device.getStandardModule(ModuleType.COMMON_PRINTER)).getStatus();
    }
    
    /**
     * Based on audioState, which is set for either link kind, unlike connected.
     */
    @Override
    public boolean isDevicePresent() {
        return ConnectionState.STATE_CONNECTED == this.audioState;
    }
    
    /**
     * Each print method initialises the printer first and passes a timeout; this one uses 30
     * seconds.
     */
    @Override
    public void printBitMap(final int position, final Bitmap bitmap) {
        final Printer printer = (Printer)this.device.getStandardModule(ModuleType.COMMON_PRINTER);
        printer.init();
        printer.print(position, bitmap, 30L, TimeUnit.SECONDS);
    }
    
    /**
     * The script is encoded as GBK, and an encoding failure becomes DeviceRTException -1. Printing
     * uses the default print context and a 60-second timeout.
     */
    @Override
    public PrinterResult printScript(final String script) {
        final Printer printer = (Printer)this.device.getStandardModule(ModuleType.COMMON_PRINTER);
        printer.init();
        byte[] bytes;
        try {
            bytes = script.getBytes("GBK");
        }
        catch (UnsupportedEncodingException cause) {
            cause.printStackTrace();
            throw new DeviceRTException(-1, "Script execution failure!");
        }
        return printer.printByScript(PrintContext.defaultContext(), bytes, 60L, TimeUnit.SECONDS);
    }
    
    /**
     * Plain text with a 30-second timeout; the printer's result is returned.
     */
    @Override
    public PrinterResult printString(final String text) {
        final Printer printer = (Printer)this.device.getStandardModule(ModuleType.COMMON_PRINTER);
        printer.init();
        return printer.print(text, 30L, TimeUnit.SECONDS);
    }
    
    /**
     * Feeds an online result, given as hex TLV, into the current EMV controller. Tags 113 and 114
     * become the two issuer script templates, and tag 145 becomes the issuer authentication data.
     * Null input does nothing, and with no controller the parsed data is dropped.
     */
    @Override
    public void sendOnlineProcessResult(final String tlvData) {
        if (tlvData == null) {
            return;
        }
        final TLVPackage tlvPackage = ISOUtils.newTlvPackage();
        tlvPackage.unpack(ISOUtils.hex2byte(tlvData));
        final SecondIssuanceRequest secondIssuanceRequest = new SecondIssuanceRequest();
        secondIssuanceRequest.setIssuerScriptTemplate1(tlvPackage.getValue(113));
        secondIssuanceRequest.setIssuerScriptTemplate2(tlvPackage.getValue(114));
        secondIssuanceRequest.setIssuerAuthenticationData(tlvPackage.getValue(145));
        if (this.emvController != null) {
            this.emvController.secondIssuance(secondIssuanceRequest);
        }
    }
    
    /**
     * Both values are stored as given and parsed only when a run starts; extra is not kept.
     */
    @Override
    public void setAmount(final String amount, final String otherAmount, final String extra) {
        this.amount = amount;
        this.otherAmount = otherAmount;
    }
    
    @Override
    protected void setDelegate(final CNLSwiperListener listener) {
        this.listener = listener;
    }
    
    /**
     * Device errors are printed and swallowed; a null device also ends up in this catch.
     */
    @Override
    public void setPosTime(final Date deviceDate) {
        try {
            this.device.setDeviceDate(deviceDate);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The device type is read first when a device is present. When connected, it uses the
     * standard card reader. Otherwise it connects over
     * audio and uses the ME11 external reader, which returns the swipe result directly.
     */
    @Override
    public void startCSwiper(final int mode, final byte[] keyA, final byte[] keyB, final byte[] timeBytes, final int timeout) {
        (this.cardReaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (NewlandCardSwiper.this.device != null) {
                    // Read whenever a device exists, even on the audio path, so the PIN decision
                    // in startCardReader uses the current type.
                    NewlandCardSwiper.this.deviceType = NewlandCardSwiper.this.device.getDeviceInfo().getPID();
                }
                if (NewlandCardSwiper.this.connected) {
                    // Cleared before the read, and the chip branch sets it again, so doEmvApp sees
                    // keyA only from the latest chip detection.
                    NewlandCardSwiper.this.cardKeyA = null;
                    NewlandCardSwiper.this.startCardReader(keyA, keyB, timeBytes, timeout);
                }
                else {
                    try {
                        // If an audio link already exists, connectAudioDevice returns early and
                        // the read goes ahead on that device.
                        NewlandCardSwiper.this.connectAudioDevice();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        NewlandCardSwiper.this.errorCode = SwiperError.DEVICE_CONNECT_FAILED;
                        NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                        return;
                    }
                    try {
                        // Cleared before the read, so only a stop during this read suppresses its
                        // errors.
                        NewlandCardSwiper.this.stopped = false;
                        NewlandCardSwiper.this.me11External = (ME11External)NewlandCardSwiper.this.device.getExModule("ME11_EXTERNAL");
                        NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.waitingCardTask);
                        // A single blocking call opens swipe and chip reading with tracks 2 and 3,
                        // passing timeBytes and both keys, and returns the result.
                        NewlandCardSwiper.this.swipResult = NewlandCardSwiper.this.me11External.openCardReader(new ModuleType[] { ModuleType.COMMON_SWIPER, ModuleType.COMMON_ICCARD }, timeout, TimeUnit.SECONDS, new SwiperReadModel[] { SwiperReadModel.READ_SECOND_TRACK, SwiperReadModel.READ_THIRD_TRACK }, (byte)100, "BY_JIFUBAO_MODEL", new WorkingKey(4), timeBytes, keyA, keyB);
                        if (NewlandCardSwiper.this.swipResult != null && NewlandCardSwiper.this.swipResult.getRsltType() == SwipResultType.SUCCESS) {
                            final ModuleType[] readModels = NewlandCardSwiper.this.swipResult.getReadModels();
                            // Only the first reported reader type is checked; a chip card stops at
                            // detection, as on the Bluetooth path.
                            if (readModels[0] == ModuleType.COMMON_ICCARD) {
                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.detectIccTask);
                            }
                            else if (readModels[0] == ModuleType.COMMON_SWIPER) {
                                final byte[] ksnBytes = NewlandCardSwiper.this.swipResult.getKsn();
                                final String ksnHex = (ksnBytes == null) ? "" : toHex(ksnBytes);
                                final String shortKsn = (ksnHex.length() < 20) ? "" : ksnHex.substring(4);
                                final byte[] secondTrackData = NewlandCardSwiper.this.swipResult.getSecondTrackData();
                                final String secondTrack = (secondTrackData == null) ? "" : toHex(secondTrackData);
                                final int secondTrackLength = secondTrack.equals("") ? 0 : secondTrack.length() / 2;
                                final byte[] thirdTrackData = NewlandCardSwiper.this.swipResult.getThirdTrackData();
                                final String thirdTrack = (thirdTrackData == null) ? "" : toHex(thirdTrackData);
                                final int thirdTrackLength = thirdTrack.equals("") ? 0 : thirdTrack.length() / 2;
                                final byte[] extInfo = NewlandCardSwiper.this.swipResult.getExtInfo();
                                final String extInfoHex = (extInfo == null) ? "" : toHex(extInfo);
                                final String randomNumber = (extInfoHex.length() < 12) ? "" : extInfoHex.substring(0, 8);
                                final String mac = (extInfoHex.length() < 12) ? "" : extInfoHex.substring(8);
                                String acctNo;
                                if (NewlandCardSwiper.this.swipResult.getAccount().getAcctNo() == null) {
                                    acctNo = "";
                                }
                                else {
                                    acctNo = NewlandCardSwiper.this.swipResult.getAccount().getAcctNo();
                                }
                                String validDate;
                                if (NewlandCardSwiper.this.swipResult.getValidDate() == null) {
                                    validDate = "";
                                }
                                else {
                                    validDate = NewlandCardSwiper.this.swipResult.getValidDate();
                                }
                                // Decoded like the Bluetooth swipe path, but with no PIN step.
                                NewlandCardSwiper.this.cardData = new CardData(ksnHex, shortKsn, acctNo, validDate, "", randomNumber, mac, 0, "", secondTrackLength, secondTrack, thirdTrackLength, thirdTrack, false, "", CardData.TRANS_TYPE_1);
                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.decodeTask);
                            }
                            else {
                                NewlandCardSwiper.this.errorCode = SwiperError.SWIPE_FAILED;
                                Log.e("errorCode", "==" + NewlandCardSwiper.this.errorCode);
                                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                            }
                        }
                        else {
                            NewlandCardSwiper.this.errorCode = SwiperError.SWIPE_FAILED;
                            NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                        }
                    }
                    catch (Exception ex) {
                        // After a stop, an InterruptedException or NullPointerException ends the
                        // thread silently. Otherwise an interrupt posts interruptedTask and
                        // anything else posts OPEN_SWIPER_FAILED. Example: stopCSwiper during the
                        // read sets stopped and interrupts the thread, so no error is reported.
                        if (!NewlandCardSwiper.this.stopped || !(ex instanceof InterruptedException)) {
                            if (!NewlandCardSwiper.this.stopped || !(ex instanceof NullPointerException)) {
                                if (ex instanceof InterruptedException) {
                                    NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.interruptedTask);
                                }
                                else {
                                    NewlandCardSwiper.this.errorCode = SwiperError.OPEN_SWIPER_FAILED;
                                    NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                                }
                            }
                        }
                    }
                }
            }
        })).start();
    }
    
    /**
     * Marks the stop, interrupts every worker thread it holds and forgets them. It then asks the
     * device, on a separate thread, to cancel the current operation and reset, so the caller never
     * waits on the device. All exceptions are swallowed.
     */
    @Override
    public void stopCSwiper() {
        Log.d("sk", "stopCSwiper");
        this.stopped = true;
        try {
            if (this.getKsnThread != null) {
                this.getKsnThread.interrupt();
                this.getKsnThread = null;
            }
            if (this.cardReaderThread != null) {
                this.cardReaderThread.interrupt();
                this.cardReaderThread = null;
            }
            if (this.emvThread != null) {
                this.emvThread.interrupt();
                this.emvThread = null;
            }
            if (this.pollThread != null) {
                this.pollThread.interrupt();
                this.pollThread = null;
            }
        }
        catch (Exception ex) {}
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (NewlandCardSwiper.this.device != null) {
                            NewlandCardSwiper.this.device.cancelCurrentExecute();
                        }
                        NewlandCardSwiper.this.device.reset();
                    }
                    catch (Exception ex) {}
                }
            }).start();
        }
        catch (Exception ex2) {}
    }
    
    /**
     * STATE_CONNECTED covers both audio and Bluetooth links.
     */
    public enum ConnectionState
    {
        STATE_CONNECTED, 
        STATE_DISCONNECTED;
    }
    
    /**
     * Receives callbacks from the audio connection. Only onDeviceReady does any work: it
     * checks and stores the KSN that getKSN waits for when it has to connect first. All the other
     * callbacks are empty on purpose.
     */
    private class AudioPortCallback implements AudioPortListener
    {
        @Override
        public void onDevicePlugged() {
        }
        
        @Override
        public void onTransferTimeout(final int n) {
        }
        
        @Override
        public void onError(final int n, final String s) {
        }
        
        @Override
        public void onDeviceReady(final String str) {
            // A null value is reported as GET_KSN_FAILED.
            if (str == null) {
                NewlandCardSwiper.this.errorCode = SwiperError.GET_KSN_FAILED;
                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
            }
            else {
                // Builds a string of "3F" pairs as long as the value. Example: a 6-character value
                // is compared with "3F3F3F"; an odd-length value never matches, since the built
                // string is one character short.
                final int n = str.length() / 2;
                String str2 = "";
                for (int i = 0; i < n; ++i) {
                    str2 += "3F";
                }
                // An empty value, or one made only of those pairs, means NOT_INITIALIZED; anything
                // else is cached and reported.
                if (str.equals("") || str.equalsIgnoreCase(str2)) {
                    NewlandCardSwiper.this.errorCode = SwiperError.NOT_INITIALIZED;
                    NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.errorTask);
                }
                else {
                    NewlandCardSwiper.this.ksn = str;
                    NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.ksnTask);
                }
            }
        }
        
        @Override
        public void onDataReceived(final byte[] array, final int n) {
        }
        
        @Override
        public void onDeviceUnplugged() {
        }
        
        @Override
        public void onWaitingForDevice() {
        }
        
        @Override
        public void onNoDeviceDetected() {
        }
        
        @Override
        public void onDeviceDisconnected() {
        }
    }
    
    /**
     * Turns one asynchronous device event into a blocking wait. onEvent stores the event and sets
     * done under the lock, and await waits only while done is false, so an event that arrives
     * before await is not missed. It has no reset, so each instance serves one wait.
     */
    private class BlockingListener<T extends DeviceEvent> implements DeviceEventListener<T>
    {
        private final Object lock;
        private T event;
        private boolean done;
        
        private BlockingListener() {
            this.lock = new Object();
            this.done = false;
        }
        
        void await() throws InterruptedException {
            synchronized (this.lock) {
                // Waiting is skipped when the event has already arrived.
                if (!this.done) {
                    this.lock.wait();
                }
            }
        }
        
        @Override
        public Handler getUIHandler() {
            return null;
        }
        
        @Override
        public void onEvent(final T event, final Handler handler) {
            // The event is written before the lock is taken; the waiter reads it after await
            // returns.
            this.event = event;
            synchronized (this.lock) {
                this.done = true;
                this.lock.notify();
            }
        }
    }
    
    /**
     * Turns HEADSET_PLUG broadcasts into plug and unplug edges using audioPlugged, ignoring
     * repeats of the same state. An unplug marks the link disconnected without destroying the
     * device.
     */
    private class HeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equalsIgnoreCase("android.intent.action.MEDIA_BUTTON")) {
                // abortBroadcast only takes effect for ordered broadcasts; media-button intents
                // then fail the HEADSET_PLUG check below and never reach the plug logic.
                this.abortBroadcast();
            }
            if (!intent.getAction().equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
                return;
            }
            final boolean headsetInserted = isHeadsetInserted(intent);
            if (NewlandCardSwiper.this.audioPlugged && !headsetInserted) {
                NewlandCardSwiper.this.audioPlugged = false;
                NewlandCardSwiper.this.ksn = "";
                // Resetting the state lets the next audio connect go ahead.
                NewlandCardSwiper.this.audioState = ConnectionState.STATE_DISCONNECTED;
                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.unpluggedTask);
            }
            else {
                // Plugged to plugged, or unplugged to unplugged, leaves nothing to report.
                if (NewlandCardSwiper.this.audioPlugged || !headsetInserted) {
                    return;
                }
                NewlandCardSwiper.this.audioPlugged = true;
                NewlandCardSwiper.this.ksn = "";
                NewlandCardSwiper.this.handler.post(NewlandCardSwiper.this.pluggedTask);
            }
        }
    }
}
