package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.setting.BluetoothCommParam;
import com.landicorp.robert.comm.util.StringUtil;
import com.landicorp.uns.M3X_FILE_VersionInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The classic Bluetooth (SPP) link to a Landi reader, with ACKs. Every frame the phone sends waits
 * for the reader's ACK and goes again on a NAK or a late ACK; every data frame received is ACKed;
 * CtrlHandler holds those rules. Opening pairs a reader that isn't bonded, connects its RFCOMM socket
 * and starts three threads: one reads the socket, one unpacks frames from what it reads, and the
 * control thread (ManagerHolder) runs CtrlHandler. Device states: 0 closed, 1 opening, 2 connected,
 * 3 sending (waiting for the ACK), 4 receiving (waiting for the reply), 5 cancelling, 6 shutting
 * down.
 */
public class BluetoothManager extends CommunicationManagerBase {
    private static final String TAG = "BluetoothCommManager";
    /**
     * The Serial Port Profile's service UUID; the reader's RFCOMM channel is looked up by it.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int ERROR_NONE = 0;
    public static final int ERROR_INVALID_ARGUMENTS = -1;
    public static final int ERROR_BLUETOOTH_DISABLED = -2;
    public static final int ERROR_PAIR_FAILURE = -3;
    public static final int ERROR_CONNECT_FAILURE = -4;
    public static final int ERROR_DEVICE_NOT_OPEN = -5;
    public static final int ERROR_EXCHANGE_NOT_COMPLETE = -6;
    public static final int ERROR_SEARCH_FAILURE = -7;

    /** What the control thread gets in msg.arg1 besides 0 (a frame in msg.obj). */
    static final int CODE_ACK_TIMEOUT = 5;
    static final int CODE_FRAME_FORMAT_ERROR = 7;
    static final int CODE_DATA_TIMEOUT = 14;
    static final int CODE_DISCONNECTED = 20;

    /**
     * A frame is STX, type (1 byte), number (2), length (2), data, LRC and ETX.
     */
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    /**
     * onFrame takes data (68) and message (77) frames as content from the reader. Cancel (67) and
     * shutdown (83) only go out through sendControl.
     */
    private static final byte TYPE_CANCEL = 67;
    static final byte TYPE_DATA = 68;
    private static final byte TYPE_MESSAGE = 77;
    private static final byte TYPE_SHUTDOWN = 83;

    /**
     * Seconds per connection try, and the number of tries. A reader that never answers holds an
     * open for up to 3 x (10 s wait + 10 s cancel) = 60 s.
     */
    private static final int CONNECT_OUT_TIME = 10;
    private static final int CONNECT_NUM = 3;
    /**
     * Milliseconds: 12 s for the adapter to turn on, 30 s for a bond. WAIT_TIMEOUT bounds the
     * waits for cancels, a shutdown answer and a duplex send.
     */
    private static final long ENABLE_TIMEOUT = 12000;
    private static final long BOND_TIMEOUT = 30000;
    static final long WAIT_TIMEOUT = 10000;

    /** Why a connection try is closed, for setupCanceller. */
    static final int SETUP_LATE = 0;
    static final int SETUP_FAILED = 1;
    static final int SETUP_BROKEN = 2;
    static final int SETUP_CLOSED = 3;

    /**
     * DOWNLOAD_WAIT while a download frame's outcome is pending. downloadFrame returns one of the
     * other states once mDownLoadCondition opens. release sets DOWNLOAD_ERROR.
     */
    enum DownLoadState {
        DOWNLOAD_WAIT, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }

    /** The part of a frame the unpacker waits for. */
    enum FrameState {
        /**
         * The unpacker moves through these in order; LENGTH 0 skips DATA.
         */
        STX, TYPE, NUMBER, LENGTH, DATA, LRC, ETX
    }

    enum BluezSearchDeviceState {
        NOTSTART, START
    }

    /** Shows the passkey of a pairing request, for the user to compare or type on the reader. */
    public interface PasskeyCallback {
        void onPasskey(int passkey);
    }

    private static BluetoothManager mManagerInstance;
    /**
     * Static, so the ACL receiver and the pairing helpers reach them without an instance.
     */
    static Context mContext;
    /**
     * The reader whose ACL disconnect counts. release clears it, so a disconnect after close is
     * ignored.
     */
    static BluetoothDevice btDeviceCmp;
    static PasskeyCallback passkeyCb;
    static int mPassKey;
    static boolean isTestMode = false;

    private final BluetoothAdapter mAdapter;

    // link
    CommunicationCallBack mCallback;
    /**
     * CommunicationMode's ordinal; 1 is duplex. An open with a null mode keeps the last one.
     */
    int commMode = 0;
    String identifiers;
    BluetoothDevice btDevice;
    volatile boolean mOpenState;
    /**
     * Volatile for reads from any thread. A change that depends on the current state is made under
     * mSendingLock.
     */
    private volatile int mDeviceState;
    int mDeviceState_temp;
    /**
     * Serializes the starting of sends, the 2 -> 4 switch in onFrame and the end of a download, so
     * none of them sees a half-changed state.
     */
    final ReentrantLock mSendingLock = new ReentrantLock();
    final Object reconnectObjectLock = new Object();
    /**
     * Read by the socket, timer and broadcast threads; stopThreads nulls it so their later posts
     * are dropped.
     */
    volatile Handler mCtrlHandler;
    ManagerHolder mCtrlThread;
    HandlerThread mUnpackDataThread;
    volatile Handler mUnpackDataHandler;
    volatile ExchangeThread mExchangeThread;
    volatile ConnectThread mSetupConnectionThread;
    volatile boolean mSetupConnectionSuccess;
    final ConditionVariable mSetupConnectionCondition = new ConditionVariable();
    final ConditionVariable mSetupThreadCancelCondition = new ConditionVariable();
    HandlerThread broadcastThreadConnect;
    boolean ConnectStateReceiverRegistered;
    BroadcastReceiver mLinkReceiver;

    // exchange
    CommData commdata;
    boolean isExchanging;
    boolean mSendingState;
    boolean lastStateIsConnected;
    boolean reconnected;
    int repeatCount;
    int repeatCount_wrongACK;
    int reconnectSendRepeatCount;
    int mCancelCount;
    int mShutDownCount;
    int mRcvDataFrameNumNow;
    /**
     * -1 means no data frame has been received on this link yet; connect sets it back.
     */
    int mRcvDataFrameNumLast = -1;
    /**
     * 2000 ms until an open with a parameter replaces it; the replacement then lasts for later
     * opens that pass no parameter.
     */
    long mAckTimeout = 2000L;
    long mTransferTimeStart;
    Timer mWaitAckTimeoutTimer;
    Timer mWaitDataTimeoutTimer;
    /**
     * Starts open, so the first duplex send doesn't wait; sendData closes it.
     */
    final ConditionVariable mSendFrameBlockConditione = new ConditionVariable(true);
    final ConditionVariable mShutDownCondition = new ConditionVariable();

    // unpacking
    final Object unpackObjectLock_data = new Object();
    FrameState curUnpackState = FrameState.STX;
    /**
     * Every byte of the frame so far, STX at index 0. Size 4 completes the number, size 6 the
     * length.
     */
    final List<Byte> rawDataList = new ArrayList<Byte>();
    final List<Byte> dataList = new ArrayList<Byte>();
    CommFrame commFrame = new CommFrame();
    byte calcLRC;
    boolean lrcError;

    // pairing and Bluetooth switching
    boolean needSetpin;
    boolean defaultNeedSetpin = true;
    String pinCode;
    boolean pairing;
    int bondState;
    int creabBondCount;
    /**
     * Set by breakOpenProcess on another thread while open() blocks in pairing or connecting.
     */
    volatile boolean isBreakOpenProcess;
    /**
     * Made anew for each bond, so an open left by an earlier break doesn't end this wait.
     */
    ConditionVariable mSetupBondCondition;
    boolean sOpenBluetoothSuccess;
    final ConditionVariable sOpenBluetoothCondition = new ConditionVariable();

    // search
    BluezSearchDeviceState sSearchState = BluezSearchDeviceState.NOTSTART;
    final Map<String, String> sBtDevMap = new HashMap<String, String>();
    DeviceSearchListener sDeviceSearchListener;
    Context sSearchDeviceContext;
    BroadcastReceiver sReceiver;
    Set<BluetoothDevice> bondedDevices;
    Timer mScanTimeoutTimer;
    boolean isSearchComplete;

    // download
    DownloadCallback dlCallback;
    DownloadCallback dlCallback_temp;
    volatile boolean downloadFlag;
    boolean downloadSendFramFlag;
    /**
     * Written by the control thread and by release, read by the download thread after
     * mDownLoadCondition opens.
     */
    volatile DownLoadState mDownloadState = DownLoadState.DOWNLOAD_WAIT;
    final ConditionVariable mDownLoadCondition = new ConditionVariable();
    /**
     * The last download reply. downloadRcvLen is its length, and received() copies only that much.
     */
    final byte[] downloadRcvData = new byte[256];
    int downloadRcvLen;
    /**
     * The index of the block just sent (0 to blocks - 1) and the block count, for
     * DownloadProgressThread.
     */
    volatile int tempValue1;
    volatile int tempValue2;
    private volatile boolean mCancelDownload;

    // calibration
    CalibrateParamCallback mCpCallback;
    volatile int mCpCallbackProgress;
    int mCpCallbackSum;
    BluetoothCommParam mBluetoothCommParam;
    private volatile boolean mStopCalibrate;
    /**
     * Refuses a second calibration until the running one ends.
     */
    private boolean mCalibrating;

    /** Reports the loss of the link (the ACL disconnect of the reader) to the control thread. */
    final BroadcastReceiver bluetoothConnectStateRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Disconnects of other devices, or any while no reader is open, are ignored.
            if (device != null && device.equals(btDeviceCmp)) {
                BluetoothLog.e(TAG, "ACL disconnected:" + device.getAddress());
                postToCtrl(CODE_DISCONNECTED, null);
            }
        }
    };

    public static synchronized BluetoothManager getInstance(Context context) {
        // A null context before the first instance gives null; once it exists, later contexts are
        // ignored.
        if (mManagerInstance == null && context != null) {
            mManagerInstance = new BluetoothManager(context);
        }
        return mManagerInstance;
    }

    /** The instance, once getInstance(Context) has made it; null before. */
    public static synchronized BluetoothManager getInstance() {
        return mManagerInstance;
    }

    protected BluetoothManager(Context context) {
        // The application context when there is one, so a manager that outlives an Activity holds
        // no reference to it.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /** Who is told the passkeys of pairing requests; null for nobody. */
    public static void setPasskeyCallback(PasskeyCallback callback) {
        passkeyCb = callback;
    }

    int getDeviceState() {
        return mDeviceState;
    }

    void setDeviceState(int state) {
        BluetoothLog.d(TAG, "device state " + mDeviceState + " -> " + state);
        mDeviceState = state;
    }

    /** Back to connected and idle, with the retry counts of a send cleared. */
    void resetSendVar() {
        // State 2 is the only one a master-slave exchangeData accepts; this lets the next exchange
        // start.
        setDeviceState(2);
        mSendingState = false;
        repeatCount = 0;
        repeatCount_wrongACK = 0;
        mCancelCount = 0;
    }

    // ---------------------------------------------------------------- open and close

    @Override
    public synchronized int openDevice(String detailAddress) {
        // The overloads without a mode open in duplex mode.
        return openDevice(detailAddress, null, null, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public synchronized int openDevice(String detailAddress, CommParameter parameter) {
        return openDevice(detailAddress, parameter, null, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public synchronized int openDevice(String detailAddress, CommunicationCallBack callback) {
        return openDevice(detailAddress, null, callback, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public synchronized int openDevice(String detailAddress, CommunicationCallBack callback, CommunicationMode mode) {
        return openDevice(detailAddress, null, callback, mode);
    }

    /** @param timeOut seconds one connection try may take; reConnectNum the tries */
    @Override
    public synchronized int openDevice(String detailAddress, CommunicationCallBack callback, CommunicationMode mode,
                                       int timeOut, int reConnectNum) {
        // timeOut is in seconds: each try waits timeOut x 1000 ms, for reConnectNum tries.
        return open(detailAddress, null, callback, mode, null, timeOut, reConnectNum);
    }

    /** The parameter's Bluetooth settings (a calibration's result) replace the ACK timeout. */
    @Override
    public synchronized int openDevice(String detailAddress, CommParameter parameter, CommunicationCallBack callback,
                                       CommunicationMode mode) {
        // Defaults: 10 s per try, 3 tries.
        return open(detailAddress, parameter, callback, mode, null, CONNECT_OUT_TIME, CONNECT_NUM);
    }

    /** Opens the reader, answering its pairing request with the PIN when it isn't bonded yet. */
    @Override
    public synchronized int openDeviceWithSetpin(String address, String pin, CommunicationCallBack callback) {
        return openDeviceWithSetpin(address, pin, callback, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public synchronized int openDeviceWithSetpin(String address, String pin, CommunicationCallBack callback,
                                                 CommunicationMode mode) {
        return open(address, null, callback, mode, pin, CONNECT_OUT_TIME, CONNECT_NUM);
    }

    private int open(String address, CommParameter parameter, CommunicationCallBack callback, CommunicationMode mode,
                     String pin, int connectOutTime, int connectNum) {
        BluetoothLog.w(TAG, "openDevice:" + address + ",mode=" + mode);
        // checkBluetoothAddress accepts only upper-case hex with colons, e.g. 00:11:22:AA:BB:CC; a
        // lower-case address is refused.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address) || mAdapter == null) {
            return ERROR_INVALID_ARGUMENTS;
        }
        // A null callback keeps the one set before.
        if (callback != null) {
            mCallback = callback;
        }
        if (mode != null) {
            commMode = mode.ordinal();
        }
        // Reopening the open reader is a no-op: the parameter and the pin of this call aren't
        // applied.
        if (mOpenState) {
            if (address.equals(identifiers)) {
                return ERROR_NONE;
            }
            closeResource();
        }
        // Set before the link comes up, so the first frame already uses it.
        if (parameter != null && parameter.getBluetoothCommParam() != null) {
            mAckTimeout = parameter.getBluetoothCommParam().getAckTimeout();
        }
        needSetpin = pin != null;
        pinCode = pin;
        // Cleared here, so a break of an earlier open doesn't stop this one.
        isBreakOpenProcess = false;
        if (!enableBluetooth()) {
            return ERROR_BLUETOOTH_DISABLED;
        }
        // A running discovery slows the connection down, so it is stopped first.
        mAdapter.cancelDiscovery();
        btDevice = mAdapter.getRemoteDevice(address);
        // The ACL receiver registered by connect matches disconnects against this device.
        btDeviceCmp = btDevice;
        identifiers = address;
        // State 1 tells breakOpenProcess and release that a setup is running and has a
        // ConnectThread to cancel.
        setDeviceState(1);
        if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED && !bond()) {
            // Back to state 0 with the address cleared, so a retry starts from a closed link.
            closeResource();
            return ERROR_PAIR_FAILURE;
        }
        if (connect(connectOutTime, connectNum, false) < 0) {
            closeResource();
            return ERROR_CONNECT_FAILURE;
        }
        return ERROR_NONE;
    }

    /** Turns Bluetooth on when it is off, waiting for the adapter to report it on. */
    private boolean enableBluetooth() {
        // Already on: no receiver or wait is needed.
        if (mAdapter.isEnabled()) {
            return true;
        }
        // Closed before the receiver exists, so an open from an earlier switch can't end this
        // wait.
        sOpenBluetoothSuccess = false;
        sOpenBluetoothCondition.close();
        BroadcastReceiver receiver = newStateReceiver();
        // Registered before enable(), so the state change can't come before anyone listens.
        HandlerThread thread = register(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), "BluetoothStateThread");
        // enable() false means the request was refused, and an adapter already on has nothing to
        // wait for; neither waits.
        if (mAdapter.enable() && !mAdapter.isEnabled()) {
            sOpenBluetoothCondition.block(ENABLE_TIMEOUT);
        }
        unregister(receiver);
        thread.quit();
        BluetoothLog.w(TAG, "enable Bluetooth: success=" + sOpenBluetoothSuccess + ",enabled=" + mAdapter.isEnabled());
        // The answer is the adapter's own state, not the receiver's flag, so an adapter that came
        // on just after the wait still counts.
        return mAdapter.isEnabled();
    }

    /** Bonds with btDevice: PairingReceiver answers the pairing request and reports the bond state. */
    private boolean bond() {
        pairing = false;
        creabBondCount = 0;
        bondState = btDevice.getBondState();
        // The pairing receiver opens the condition when the bond ends.
        mSetupBondCondition = new ConditionVariable();
        BroadcastReceiver receiver = newPairingReceiver();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered before createBond, so the pairing request and the bond-state broadcasts
        // aren't missed.
        HandlerThread thread = register(receiver, filter, "BluetoothPairingThread");
        boolean started = false;
        try {
            started = ClsUtils.createBond(btDevice.getClass(), btDevice);
        } catch (Exception e) {
            BluetoothLog.e(TAG, "createBond:" + e);
        }
        int state = btDevice.getBondState();
        BluetoothLog.w(TAG, "createBond started=" + started + ",bondState=" + state);
        // a refused createBond with no bond under way has nothing to wait for
        if ((started || state == BluetoothDevice.BOND_BONDING) && state != BluetoothDevice.BOND_BONDED && !isBreakOpenProcess) {
            mSetupBondCondition.block(BOND_TIMEOUT);
        }
        unregister(receiver);
        thread.quit();
        // A break during the wait fails the bond even if the reader bonded meanwhile.
        return !isBreakOpenProcess && btDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * Connects btDevice's socket, each try on a ConnectThread that a setup-cancel runnable closes
     * when it fails or is late, then starts the link's threads.
     */
    private int connect(int connectOutTime, int connectNum, boolean reconnect) {
        BluetoothSocket socket = null;
        mSetupConnectionSuccess = false;
        // Stops after the first success or once the open is broken; a failed or late try is
        // followed by a fresh one.
        for (int i = 0; i < connectNum && !mSetupConnectionSuccess && !isBreakOpenProcess; i++) {
            try {
                // A new socket for each try, since a closed socket can't connect again.
                socket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                // No socket means the remaining tries can't run either.
                BluetoothLog.e(TAG, "createRfcommSocket:" + e);
                return -1;
            }
            // Closed before the thread starts, so only this try's outcome opens it.
            mSetupConnectionCondition.close();
            mSetupConnectionThread = new ConnectThread(socket);
            mSetupConnectionThread.start();
            // connectOutTime is in seconds; e.g. 10 gives a 10 000 ms wait.
            if (!mSetupConnectionCondition.block(connectOutTime * 1000L)) {
                BluetoothLog.w(TAG, "connect try " + i + " late");
                // The canceller closes this try's socket, and cancelSetup waits up to 10 s for it
                // to finish.
                cancelSetup(setupCanceller(SETUP_LATE, reconnect));
            } else if (!mSetupConnectionSuccess) {
                BluetoothLog.w(TAG, "connect try " + i + " failed");
                cancelSetup(setupCanceller(SETUP_FAILED, reconnect));
            }
        }
        // On success the loop ended on the try that connected, so socket is the connected one.
        if (!mSetupConnectionSuccess || isBreakOpenProcess) {
            return -1;
        }
        try {
            mExchangeThread = new ExchangeThread(socket);
        } catch (IOException e) {
            BluetoothLog.e(TAG, "socket streams:" + e);
            return -1;
        }
        // Bytes left over from an earlier link must not become the start of a frame on this one.
        synchronized (unpackObjectLock_data) {
            curUnpackState = FrameState.STX;
            rawDataList.clear();
            dataList.clear();
        }
        // onRead drops bytes while there is no unpacker, so it must exist before the socket is
        // read.
        startThreads();
        mRcvDataFrameNumLast = -1;
        // Open and state 2 are set before reading starts, so the first frame received finds an
        // idle link in onFrame.
        mOpenState = true;
        setDeviceState(2);
        mExchangeThread.start();
        // The disconnect receiver is registered last, once there is a control thread to post to.
        IntentFilter filter = new IntentFilter();
        mLinkReceiver = linkReceiver(filter);
        broadcastThreadConnect = register(mLinkReceiver, filter, "broadcastThreadConnect");
        ConnectStateReceiverRegistered = true;
        return 0;
    }

    /** Starts what runs behind the socket: the unpacker and the control thread (CtrlHandler). */
    void startThreads() {
        mUnpackDataThread = new HandlerThread("UnpackDataThread");
        mUnpackDataThread.start();
        mUnpackDataHandler = new UnpackDataHandler(mUnpackDataThread.getLooper());
        mCtrlThread = new ManagerHolder();
        // Waits until mCtrlHandler is set, so posts right after opening aren't dropped.
        mCtrlThread.startAndWait();
    }

    void stopThreads() {
        // The fields are cleared before the loopers quit, so later posts see null and are dropped,
        // not sent to a dead looper.
        Handler unpack = mUnpackDataHandler;
        mUnpackDataHandler = null;
        mUnpackDataThread = null;
        quit(unpack);
        Handler ctrl = mCtrlHandler;
        mCtrlHandler = null;
        mCtrlThread = null;
        quit(ctrl);
    }

    static void quit(Handler handler) {
        if (handler != null) {
            // Looper.quit drops the messages still queued; they are never handled.
            handler.getLooper().quit();
        }
    }

    /** The control thread's handler, which the link's events are posted to. */
    Handler ctrlHandler() {
        return mCtrlHandler;
    }

    BroadcastReceiver newStateReceiver() {
        return new StateChangeReceiver(this);
    }

    BroadcastReceiver newPairingReceiver() {
        return new PairingReceiver(this);
    }

    BroadcastReceiver newDiscoveryReceiver() {
        return new BluetoothDiscoveryReceiver(this);
    }

    /** The receiver that reports the loss of the link; filter takes the actions it hears. */
    BroadcastReceiver linkReceiver(IntentFilter filter) {
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return bluetoothConnectStateRequest;
    }

    /** The runnable that closes a connection try (why: SETUP_LATE, _FAILED, _BROKEN by breakOpenProcess, _CLOSED). */
    Thread setupCanceller(int why, boolean reconnect) {
        // A reconnect has cancellers of its own for late and failed tries; a break or a close uses
        // the same one either way.
        switch (why) {
            case SETUP_LATE:
                return reconnect ? new SetupConnectionThreadB(this) : new SetupConnectionThread(this);
            case SETUP_FAILED:
                return reconnect ? new SetupCancelThread2(this) : new SetupCancelThread(this);
            case SETUP_BROKEN:
                return new ConnectionSetupThread(this);
            default:
                return new ConnectionSetupWaiterThread(this);
        }
    }

    /** Runs a setup-cancel runnable and waits until it has closed the connection try. */
    void cancelSetup(Thread canceller) {
        // Closed before the canceller starts, so an earlier canceller's open can't end this wait.
        mSetupThreadCancelCondition.close();
        canceller.start();
        // Returns after 10 s even when the canceller hasn't finished.
        mSetupThreadCancelCondition.block(WAIT_TIMEOUT);
    }

    /** Registers a receiver on a thread of its own, so that a caller waiting for its broadcast doesn't hold them up. */
    private HandlerThread register(BroadcastReceiver receiver, IntentFilter filter, String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        mContext.registerReceiver(receiver, filter, null, new Handler(thread.getLooper()));
        return thread;
    }

    private void unregister(BroadcastReceiver receiver) {
        try {
            mContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            BluetoothLog.w(TAG, "Receiver not registered");
        }
    }

    /** Reopens the link to the reader after it was lost; on failure everything is closed. */
    int openDeviceForReconnect(String address) {
        BluetoothLog.w(TAG, "openDeviceForReconnect:" + address);
        setDeviceState(1);
        // A failed reconnect closes everything, as closeResource does: state 0, reader forgotten.
        if (address == null || btDevice == null || connect(CONNECT_OUT_TIME, CONNECT_NUM, true) < 0) {
            release(false);
            return -1;
        }
        return 0;
    }

    /** Stops an open that is still pairing or connecting; it then returns an error. */
    @Override
    public void breakOpenProcess() {
        // Set first, so the connect loop and bond() see it as soon as their waits end.
        isBreakOpenProcess = true;
        // A local copy, since the next bond() replaces the field.
        ConditionVariable bond = mSetupBondCondition;
        if (bond != null) {
            bond.open();
        }
        // Only a setup still connecting (state 1 with a ConnectThread) has a try to cancel.
        if (getDeviceState() == 1 && mSetupConnectionThread != null) {
            cancelSetup(setupCanceller(SETUP_BROKEN, false));
        }
    }

    @Override
    public boolean isConnected() {
        // States 2 to 6 all have a live link.
        return mOpenState && getDeviceState() >= 2;
    }

    /** Tells the reader the link ends (a shutdown frame, 83), then closes it. */
    @Override
    public synchronized void closeDevice() {
        shutDown();
        closeResource();
    }

    void shutDown() {
        // A link that isn't up gets no shutdown frame; closeResource follows anyway.
        if (isConnected()) {
            mSendingLock.lock();
            try {
                // Closed before the frame goes, so the answer can't come before the wait.
                mShutDownCondition.close();
                sendControl(TYPE_SHUTDOWN, 6);
            } finally {
                mSendingLock.unlock();
            }
            // Waits outside mSendingLock, for up to 10 s; the link is closed whether or not the
            // reader answered.
            mShutDownCondition.block(WAIT_TIMEOUT);
        }
    }

    @Override
    public void closeResource() {
        release(false);
    }

    /** As closeResource, keeping what a reconnect needs: the reader, the frame waiting for its ACK and the exchange's timer. */
    void closeResourceForReconnect() {
        release(true);
    }

    private void release(boolean forReconnect) {
        BluetoothLog.w(TAG, "release, forReconnect=" + forReconnect);
        // A close while still connecting first ends the connection try.
        if (!forReconnect && getDeviceState() == 1 && mSetupConnectionThread != null) {
            cancelSetup(setupCanceller(SETUP_CLOSED, false));
        }
        // The ACK timer always stops; a reconnect keeps the data timer, so the exchange's reply
        // deadline still runs.
        cancelAckTimer();
        if (!forReconnect) {
            cancelDataTimer();
        }
        // Cleared before the cancel, so exchangeData sees no link instead of writing to a closing
        // socket.
        ExchangeThread exchange = mExchangeThread;
        mExchangeThread = null;
        if (exchange != null) {
            // Closing the socket ends the reader thread's blocking read with an IOException.
            exchange.cancel();
        }
        stopThreads();
        if (ConnectStateReceiverRegistered) {
            unregister(mLinkReceiver);
            ConnectStateReceiverRegistered = false;
        }
        if (broadcastThreadConnect != null) {
            broadcastThreadConnect.quit();
            broadcastThreadConnect = null;
        }
        mOpenState = false;
        if (!forReconnect) {
            setDeviceState(0);
            btDeviceCmp = null;
            identifiers = null;
            isExchanging = false;
            // Frees a download thread blocked in downloadFrame, which then ends without a report
            // of its own.
            if (downloadFlag) {
                mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                mDownLoadCondition.open();
            }
        }
    }

    /** A thread that runs a handler, made by onLooper, on a looper of its own. */
    abstract static class LooperThread extends Thread {
        private final ConditionVariable ready = new ConditionVariable();

        LooperThread(String name) {
            super(name);
            // A daemon, so the control thread doesn't keep the process alive.
            setDaemon(true);
        }

        abstract void onLooper();

        @Override
        public void run() {
            // Prepared before onLooper, so the handler made there binds to this thread's looper.
            Looper.prepare();
            onLooper();
            // Opened only after the handler is assigned, so startAndWait's caller sees it set.
            ready.open();
            Looper.loop();
        }

        /** Starts the thread and returns once its handler is made. */
        void startAndWait() {
            start();
            ready.block();
        }
    }

    /** The control thread: runs CtrlHandler on a looper of its own. */
    class ManagerHolder extends LooperThread {
        final BluetoothManager manager = BluetoothManager.this;
        /** The same manager, under the name some of CtrlHandler's threads read it by. */
        final BluetoothManager outer = BluetoothManager.this;

        ManagerHolder() {
            super("CtrlThread");
        }

        @Override
        void onLooper() {
            mCtrlHandler = new CtrlHandler(this);
        }
    }

    /** Connects a socket and tells the waiting opener through mSetupConnectionCondition. */
    class ConnectThread extends Thread {
        private final BluetoothSocket socket;

        ConnectThread(BluetoothSocket socket) {
            super("SetupConnectionThread");
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // Blocks until it connects, fails, or cancel closes the socket, which makes it
                // throw.
                socket.connect();
                // Written before the condition opens, so the waiting opener reads this try's
                // result.
                mSetupConnectionSuccess = true;
            } catch (IOException e) {
                BluetoothLog.e(TAG, "connect:" + e);
                mSetupConnectionSuccess = false;
            }
            mSetupConnectionCondition.open();
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                BluetoothLog.w(TAG, "close:" + e);
            }
        }
    }

    /** Reads the connected socket for the unpacker and writes the link's frames to it. */
    class ExchangeThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;
        private volatile boolean cancelled;

        ExchangeThread(BluetoothSocket socket) throws IOException {
            super("ExchangeThread");
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
            setDaemon(true);
        }

        @Override
        public void run() {
            // Reused for every read, which is why onRead gets a copy.
            byte[] buffer = new byte[1024];
            while (!cancelled) {
                int length;
                try {
                    length = in.read(buffer);
                } catch (IOException e) {
                    BluetoothLog.w(TAG, "read ended:" + e);
                    return;
                }
                // -1 is the end of the stream: the link is gone and the thread ends.
                if (length < 0) {
                    return;
                }
                // Bytes read after a cancel are dropped.
                if (length > 0 && !cancelled) {
                    onRead(Arrays.copyOf(buffer, length));
                }
            }
        }

        /**
         * Synchronized, so frames written from different threads don't interleave on the socket.
         */
        synchronized boolean write(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
                return true;
            } catch (IOException e) {
                BluetoothLog.e(TAG, "write:" + e);
                return false;
            }
        }

        void cancel() {
            cancelled = true;
            try {
                socket.close();
            } catch (IOException e) {
                BluetoothLog.w(TAG, "close:" + e);
            }
        }
    }

    // ---------------------------------------------------------------- frames

    /** Sends one frame (its number from FrameUtil); 0, or -1 when there is no link or the write failed. */
    int exchangeData(CommData commData) {
        byte[] frame = FrameUtil.pack(commData);
        ExchangeThread exchange = mExchangeThread;
        if (exchange == null || !exchange.write(frame)) {
            BluetoothLog.e(TAG, "send failed, type=" + commData.getType());
            return -1;
        }
        return 0;
    }

    /** What the socket gave, for the unpacker. */
    void onRead(byte[] data) {
        Handler unpack = mUnpackDataHandler;
        if (unpack != null) {
            // arg1 carries the byte count; obj is an array of exactly that length.
            unpack.obtainMessage(0, data.length, 0, data).sendToTarget();
        }
    }

    void postToCtrl(int code, Object obj) {
        Handler ctrl = ctrlHandler();
        if (ctrl != null) {
            Message msg = ctrl.obtainMessage();
            msg.arg1 = code;
            msg.obj = obj;
            msg.sendToTarget();
        }
    }

    /** Takes what the socket gave and unpacks the frames in it. */
    class UnpackDataHandler extends Handler {
        UnpackDataHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                try {
                    UnPackBluetoothFrame((byte[]) msg.obj, msg.arg1);
                } catch (FrameParseException e) {
                    // The control thread decides what follows; the unpacker is already back at
                    // STX.
                    postToCtrl(CODE_FRAME_FORMAT_ERROR, null);
                }
            }
        }
    }

    /**
     * Feeds bytes to the unpacker. A whole frame goes to the control thread; a wrong LRC (lrcError
     * set) or ETX throws, for the caller to report a frame format error, and the rest of the bytes
     * are dropped, since the reader sends nothing more before the NAK. The control thread starts the
     * unpacker afresh; until then commFrame keeps the broken frame's number for the NAK.
     */
    void UnPackBluetoothFrame(byte[] data, int len) throws FrameParseException {
        synchronized (unpackObjectLock_data) {
            for (int i = 0; i < len; i++) {
                byte b = data[i];
                // Bytes outside a frame aren't recorded.
                if (curUnpackState != FrameState.STX) {
                    rawDataList.add(b);
                }
                switch (curUnpackState) {
                    case STX:
                        // Anything before an STX is skipped; an STX starts a new frame and a new
                        // LRC.
                        if (b == STX) {
                            rawDataList.clear();
                            rawDataList.add(b);
                            dataList.clear();
                            commFrame = new CommFrame();
                            calcLRC = 0;
                            curUnpackState = FrameState.TYPE;
                        }
                        break;
                    case TYPE:
                        // The LRC is the XOR of the type, number, length and data bytes. E.g. 44
                        // 00 01 00 01 10 gives 0x54.
                        calcLRC ^= b;
                        commFrame.setFrameType(b);
                        curUnpackState = FrameState.NUMBER;
                        break;
                    case NUMBER:
                        calcLRC ^= b;
                        if (rawDataList.size() == 4) {
                            // High byte first: 0x01, 0x02 gives 258.
                            commFrame.setFrameNumber((rawDataList.get(2) & 0xFF) << 8 | (b & 0xFF));
                            curUnpackState = FrameState.LENGTH;
                        }
                        break;
                    case LENGTH:
                        calcLRC ^= b;
                        if (rawDataList.size() == 6) {
                            commFrame.setFrameLength((rawDataList.get(4) & 0xFF) << 8 | (b & 0xFF));
                            // A frame with no data goes straight to its LRC.
                            curUnpackState = commFrame.getFrameLength() == 0 ? FrameState.LRC : FrameState.DATA;
                        }
                        break;
                    case DATA:
                        calcLRC ^= b;
                        dataList.add(b);
                        if (dataList.size() == commFrame.getFrameLength()) {
                            curUnpackState = FrameState.LRC;
                        }
                        break;
                    case LRC:
                        if (b != calcLRC) {
                            frameError(true);
                        }
                        curUnpackState = FrameState.ETX;
                        break;
                    case ETX:
                        // Back at STX before the check, so the next frame unpacks either way.
                        curUnpackState = FrameState.STX;
                        if (b != ETX) {
                            frameError(false);
                        }
                        // A copy, since dataList is cleared for the next frame.
                        onFrame(new CommData(commFrame.getFrameType(), commFrame.getFrameNumber(),
                                new ArrayList<Byte>(dataList)));
                        break;
                }
            }
        }
    }

    private void frameError(boolean wrongLrc) throws FrameParseException {
        BluetoothLog.e(TAG, "frame format error, lrc=" + wrongLrc + ",frameNum=" + commFrame.getFrameNumber());
        // Left for the control thread, which is told only that the frame format was wrong.
        lrcError = wrongLrc;
        curUnpackState = FrameState.STX;
        throw new FrameParseException(wrongLrc ? "wrong LRC" : "no ETX");
    }

    private void onFrame(CommData frame) {
        if (frame.getType() == TYPE_DATA || frame.getType() == TYPE_MESSAGE) {
            // Under the lock, so exchangeData can't start a send between the check and the switch
            // to 4.
            mSendingLock.lock();
            try {
                // What the reader sends of its own accord while the link is idle is received in
                // state 4, which CtrlHandler leaves for 2 again (lastStateIsConnected).
                if (getDeviceState() == 2) {
                    lastStateIsConnected = true;
                    setDeviceState(4);
                }
            } finally {
                mSendingLock.unlock();
            }
        }
        // Every frame goes to the control thread, including ACKs and NAKs.
        postToCtrl(0, frame);
    }

    /** Fires when a frame's ACK is late. */
    class AckTimeoutTask extends TimerTask {
        @Override
        public void run() {
            postToCtrl(CODE_ACK_TIMEOUT, null);
        }
    }

    /** Fires when the reply to an exchange is late. */
    class DataTimeoutTask extends TimerTask {
        @Override
        public void run() {
            postToCtrl(CODE_DATA_TIMEOUT, null);
        }
    }

    void startAckTimer() {
        // Cancels any earlier timer first, so only one ACK timeout is ever pending.
        cancelAckTimer();
        // A new Timer each time: a cancelled Timer can't schedule again.
        mWaitAckTimeoutTimer = new Timer();
        mWaitAckTimeoutTimer.schedule(new AckTimeoutTask(), mAckTimeout);
    }

    void cancelAckTimer() {
        if (mWaitAckTimeoutTimer != null) {
            mWaitAckTimeoutTimer.cancel();
            mWaitAckTimeoutTimer = null;
        }
    }

    void startDataTimer(long timeout) {
        cancelDataTimer();
        // Same as the ACK timer: one pending timeout, on a fresh Timer.
        mWaitDataTimeoutTimer = new Timer();
        mWaitDataTimeoutTimer.schedule(new DataTimeoutTask(), timeout);
    }

    void cancelDataTimer() {
        if (mWaitDataTimeoutTimer != null) {
            mWaitDataTimeoutTimer.cancel();
            mWaitDataTimeoutTimer = null;
        }
    }

    /** Sends a data frame under mSendingLock and starts its ACK timer, and the reply's when timeout > 0. */
    int sendData(List<Byte> data, long timeout) {
        commdata = new CommData(TYPE_DATA, data);
        // A new frame starts with its own retry and reconnect counts.
        repeatCount = 0;
        repeatCount_wrongACK = 0;
        reconnected = false;
        reconnectSendRepeatCount = 0;
        lastStateIsConnected = false;
        mSendingState = true;
        // Closed before the frame goes, so a duplex send blocks until this one is done with.
        mSendFrameBlockConditione.close();
        // State 3 and the ACK timer are set before the write, since the ACK may arrive before
        // write returns.
        setDeviceState(3);
        mTransferTimeStart = System.currentTimeMillis();
        startAckTimer();
        // A timeout of 0 or less waits for the ACK only, with no reply deadline.
        if (timeout > 0) {
            startDataTimer(timeout);
        }
        return exchangeData(commdata);
    }

    /** Sends a cancel (67) or shutdown (83) frame under mSendingLock, which the reader answers in kind. */
    void sendControl(byte type, int state) {
        // A cancel or shutdown ends the running exchange, so its reply deadline goes.
        cancelDataTimer();
        isExchanging = false;
        mCancelCount = 0;
        mShutDownCount = 0;
        // State set before the write, for the same reason as in sendData.
        setDeviceState(state);
        startAckTimer();
        exchangeData(new CommData(type, null));
    }

    // ---------------------------------------------------------------- exchange

    /**
     * Sends data to the reader; the callback hears onSendOK at its ACK, then onReceive with the
     * reply, or onTimeout when no reply comes within timeOut ms (master-slave mode). In duplex mode
     * a send waits for the ACK of the one before.
     */
    @Override
    public synchronized int exchangeData(List<Byte> data, long timeOut, CommunicationCallBack callback) {
        if (!mOpenState) {
            return ERROR_DEVICE_NOT_OPEN;
        }
        // Duplex mode (commMode 1) waits up to 10 s for the frame before to finish, then checks
        // the state anyway.
        if (commMode == 1 && getDeviceState() == 3) {
            mSendFrameBlockConditione.block(WAIT_TIMEOUT);
        }
        mSendingLock.lock();
        try {
            int state = getDeviceState();
            // Refused during a download. Master-slave needs an idle link (2); duplex also takes a
            // link awaiting a reply (4).
            if (downloadFlag || (state != 2 && (commMode == 0 || state != 4))) {
                return ERROR_EXCHANGE_NOT_COMPLETE;
            }
            if (callback != null) {
                mCallback = callback;
            }
            isExchanging = true;
            // A copy, so the caller changing its list can't alter a resend.
            sendData(data == null ? null : new ArrayList<Byte>(data), timeOut);
            return ERROR_NONE;
        } finally {
            mSendingLock.unlock();
        }
    }

    @Override
    public synchronized int exchangeData(List<Byte> data, long timeOut) {
        return exchangeData(data, timeOut, null);
    }

    /** Asks the reader to drop the running command: onError 12 when it did, 13 when it didn't. */
    @Override
    public synchronized int cancelExchange() {
        if (!mOpenState) {
            return ERROR_DEVICE_NOT_OPEN;
        }
        mSendingLock.lock();
        try {
            // A cancel already under way (5) isn't sent twice.
            if (downloadFlag || getDeviceState() == 5) {
                return ERROR_EXCHANGE_NOT_COMPLETE;
            }
            sendControl(TYPE_CANCEL, 5);
            return ERROR_NONE;
        } finally {
            mSendingLock.unlock();
        }
    }

    // ---------------------------------------------------------------- firmware download
    //
    // The commit defines neither the firmware file nor the reader's loader commands; both are chosen
    // here, and the stand-in reader's loader (com.landicorp.stub.LandiFirmwareLoader) shares them.
    // File (name ending in ".uns"): a version header of 66 bytes (M3X_FILE_VersionInfo's fields in
    // order: platform 11, sub-platform 5, file type 11, base, own and related version 3, 3, 5, year
    // 5, month 3, day 3, extension 17; text padded with zeros), the image length (4 bytes, high
    // first), the image, the image's CRC32 (4 bytes, high first).
    // Commands, the first byte of a data frame's payload; a reply repeats it, then a status byte:
    // HEADER D0 + header: 0 go on, 2 holds this version already, 3 doesn't take this file type;
    // SIZE D1 + image length (4): 0 room enough; CLEAR D2 (newDownload): 0 buffer cleared;
    // BLOCK D3 + offset (4) + up to 256 bytes: ACK only; FINISH D4 + CRC32 (4): 0 taken, 2 CRC wrong.
    // Progress counts blocks. Each failure has its own code (see the download-error threads).

    static final byte DL_HEADER = (byte) 0xD0;
    static final byte DL_SIZE = (byte) 0xD1;
    static final byte DL_CLEAR = (byte) 0xD2;
    static final byte DL_BLOCK = (byte) 0xD3;
    static final byte DL_FINISH = (byte) 0xD4;
    /**
     * 11+5+11+3+3+5+5+3+3+17 = 66: the platform is bytes 0-10, the file type bytes 16-26.
     */
    private static final int DL_HEADER_SIZE = 66;
    private static final int DL_BLOCK_SIZE = 256;
    /**
     * How long the reader may take to answer a command that wants a reply.
     */
    private static final long DL_REPLY_TIMEOUT = 5000;

    /** Loads the firmware file at byteString (a path) into the reader. */
    @Override
    public synchronized void downLoad(String byteString, DownloadCallback callback) {
        // Set first, so the error thread reports to this call's callback.
        dlCallback_temp = callback;
        if (!mOpenState) {
            new DownloadTempErrorMinus6Notifier(this).start();
        } else if (downloadFlag) {
            new DownloadTempErrorMinus7Notifier(this).start();
        } else {
            // In this overload byteString is the file's path.
            startDownload(callback, byteString, null, false);
        }
    }

    /** Loads the file at filePath, which must be for the platform byteString names (else -18). */
    @Override
    public synchronized void downLoad(String byteString, DownloadCallback callback, String filePath) {
        dlCallback_temp = callback;
        if (!mOpenState) {
            new DownloadTempErrorMinus6Task(this).start();
        } else if (downloadFlag) {
            new DownloadTempErrorMinus7Task(this).start();
        } else {
            // Here filePath is the path and byteString the platform the file must be for.
            startDownload(callback, filePath, byteString, false);
        }
    }

    /** As downLoad(path, callback), the reader clearing its download buffer first. */
    @Override
    public synchronized void newDownload(String byteString, DownloadCallback callback) {
        dlCallback_temp = callback;
        if (!mOpenState) {
            new DownloadErrorMinus6Thread(this).start();
        } else if (downloadFlag) {
            new DownloadErrorMinus7Thread(this).start();
        } else {
            startDownload(callback, byteString, null, true);
        }
    }

    /** On a link the loader can't run on: the callback hears the closed link's error, or the open one's. */
    void refuseDownload(DownloadCallback callback, Thread closed, Thread open) {
        dlCallback_temp = callback;
        (mOpenState ? open : closed).start();
    }

    /** Stops a running download before its next block; the reader's answer to the cancel is reported (-14, or -10). */
    @Override
    public void cancelDownload() {
        mCancelDownload = downloadFlag;
    }

    private void startDownload(DownloadCallback callback, final String path, final String platform, final boolean clear) {
        dlCallback = callback;
        // Set while the method lock is still held, so an overlapping call gets -7.
        downloadFlag = true;
        mCancelDownload = false;
        new Thread("BluetoothDownload") {
            @Override
            public void run() {
                try {
                    byte[][] file = readFirmware(path, platform);
                    if (file == null) {
                        return;
                    }
                    // Reading the file takes time; the link may have closed meanwhile.
                    if (!mOpenState) {
                        finishDownload(new DownloadTempErrorMinus6Thread(BluetoothManager.this));
                        return;
                    }
                    transfer(file[0], file[1], file[2], clear);
                } catch (RuntimeException e) {
                    BluetoothLog.e(TAG, "download:" + e);
                    // Any unexpected exception still leaves download mode and reports a failure.
                    finishDownload(new DownloadFailedThread(BluetoothManager.this));
                }
            }
        }.start();
    }

    /** Leaves download mode, then runs the report (none when the link has reported already). */
    private void finishDownload(Thread report) {
        // Under the lock, so no exchange starts between clearing the flag and resetting the state.
        mSendingLock.lock();
        try {
            downloadFlag = false;
            downloadSendFramFlag = false;
            cancelAckTimer();
            cancelDataTimer();
            // A closed link stays at state 0.
            if (mOpenState) {
                resetSendVar();
            }
        } finally {
            mSendingLock.unlock();
        }
        // Reported after the lock is released, so a callback that starts an exchange doesn't block
        // on it.
        if (report != null) {
            report(report);
        }
    }

    /** The file's header, image and CRC, or null once the failure is reported. */
    private byte[][] readFirmware(String path, String platform) {
        if (path == null || path.length() == 0) {
            return failRead(null, new DownloadErrorMinus4Notifier(this));
        }
        File file = new File(path);
        if (!file.exists()) {
            return failRead(null, new DownloadErrorMinus4Task(this));
        }
        if (!file.isFile()) {
            return failRead(null, new DownloadErrorMinus4Thread(this));
        }
        // Locale.US, so the lower-casing doesn't follow the user's locale rules.
        if (!path.toLowerCase(Locale.US).endsWith(".uns")) {
            return failRead(null, new DownloadErrorMinus1Notifier(this));
        }
        // Header, 4 length bytes and 4 CRC bytes around the image: a 1098-byte file holds a
        // 1024-byte image.
        long imageLength = file.length() - DL_HEADER_SIZE - 8;
        if (imageLength < 0) {
            return failRead(null, new DownloadErrorMinus1Thread(this));
        }
        DataInputStream in;
        try {
            in = new DataInputStream(new FileInputStream(file));
        } catch (IOException e) {
            return failRead(null, new DownloadErrorMinus5Notifier(this));
        }
        byte[] header = read(in, DL_HEADER_SIZE);
        if (header == null) {
            return failRead(in, new DownloadErrorMinus5Task(this));
        }
        byte[] length = read(in, 4);
        if (length == null) {
            return failRead(in, new DownloadErrorMinus5Thread(this));
        }
        // The stored length must match what the file size implies, so a cut or padded file is
        // refused before its image is read.
        if (toInt(length) != imageLength) {
            return failRead(in, new DownloadErrorMinus1ThreadX(this));
        }
        byte[] image = read(in, (int) imageLength);
        if (image == null) {
            return failRead(in, new DownloadErrorMinus5Thread2(this));
        }
        byte[] crc = read(in, 4);
        if (crc == null) {
            return failRead(in, new DownloadErrorMinus5ThreadX(this));
        }
        try {
            in.close();
        } catch (IOException e) {
            return failRead(null, new DownloadErrorMinus5ThreadY(this));
        }
        M3X_FILE_VersionInfo info = new M3X_FILE_VersionInfo();
        info.set_ucPlatform(Arrays.copyOfRange(header, 0, 11));
        info.set_ucFileType(Arrays.copyOfRange(header, 16, 27));
        String filePlatform = text(info.get_ucPlatform());
        if (filePlatform.length() == 0) {
            return failRead(null, new DownloadErrorMinus1ThreadY(this));
        }
        if (text(info.get_ucFileType()).length() == 0) {
            return failRead(null, new DownloadErrorMinus2Notifier(this));
        }
        if (platform != null && !platform.equals(filePlatform)) {
            return failRead(null, new DownloadError18Thread(this));
        }
        return new byte[][]{header, image, crc};
    }

    private byte[][] failRead(InputStream in, Thread report) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                BluetoothLog.w(TAG, "close:" + e);
            }
        }
        finishDownload(report);
        return null;
    }

    private static byte[] read(DataInputStream in, int length) {
        byte[] bytes = new byte[length];
        try {
            // A file shorter than asked for throws EOFException, which gives null.
            in.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    private static int toInt(byte[] bytes) {
        // High byte first: 00 00 04 00 is 1024.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    private static byte[] command(byte command, byte[] data, int offset, int length) {
        // The command byte, then length bytes of data from offset.
        byte[] request = new byte[1 + length];
        request[0] = command;
        System.arraycopy(data, offset, request, 1, length);
        return request;
    }

    private static String text(byte[] field) {
        int end = 0;
        // Ends at the first zero byte: a field starting with 0 gives "".
        while (end < field.length && field[end] != 0) {
            end++;
        }
        return new String(field, 0, end, StandardCharsets.US_ASCII).trim();
    }

    private void transfer(byte[] header, byte[] image, byte[] crc, boolean clear) {
        byte[] reply = handshake(command(DL_HEADER, header, 0, header.length));
        if (reply == null) {
            return;
        }
        if (reply.length < 2) {
            finishDownload(new DownloadErrorMinus3Notifier(this));
            return;
        }
        if (reply[0] != DL_HEADER) {
            finishDownload(new DownloadErrorMinus3Runner(this));
            return;
        }
        // Status 2 means the reader already holds this version; the download completes without
        // sending anything.
        if (reply[1] == 2) {
            finishDownload(new DownloadCompleteNotifier(this));
            return;
        }
        if (reply[1] == 3) {
            finishDownload(new DownloadErrorMinus2Task(this));
            return;
        }
        if (reply[1] != 0) {
            finishDownload(new DownloadErrorMinus3Task(this));
            return;
        }
        // High byte first: a 1024-byte image gives 00 00 04 00.
        byte[] size = {(byte) (image.length >> 24), (byte) (image.length >> 16), (byte) (image.length >> 8), (byte) image.length};
        reply = handshake(command(DL_SIZE, size, 0, 4));
        if (reply == null) {
            return;
        }
        if (reply.length < 2) {
            finishDownload(new DownloadErrorMinus3Thread2(this));
            return;
        }
        if (reply[0] != DL_SIZE) {
            finishDownload(new DownloadErrorMinus3ThreadB(this));
            return;
        }
        if (reply[1] != 0) {
            finishDownload(new DownloadErrorMinus3ThreadC(this));
            return;
        }
        if (clear) {
            DownLoadState state = downloadFrame(new byte[]{DL_CLEAR}, true);
            if (state == null) {
                return;
            }
            if (state == DownLoadState.DOWNLOAD_TIMEOUT) {
                finishDownload(new DownloadErrorMinus100AltThread(this));
                return;
            }
            if (state != DownLoadState.DOWNLOAD_RECEIVE) {
                finishDownload(new DownloadErrorMinus100ManagerThread(this));
                return;
            }
            reply = received();
            if (reply.length < 2) {
                finishDownload(new DownloadErrorMinus100Notifier(this));
                return;
            }
            if (reply[0] != DL_CLEAR) {
                finishDownload(new DownloadErrorMinus100Thread(this));
                return;
            }
            if (reply[1] != 0) {
                finishDownload(new DownloadError16Thread(this));
                return;
            }
        }
        // Rounded up: 1024 bytes make 4 blocks, 1025 make 5, the last holding 1 byte. An empty
        // image sends only FINISH.
        int blocks = (image.length + DL_BLOCK_SIZE - 1) / DL_BLOCK_SIZE;
        for (int i = 0; i < blocks; i++) {
            // Checked only before each block: the handshake and FINISH can't be cancelled.
            if (mCancelDownload) {
                stopDownload();
                return;
            }
            int offset = i * DL_BLOCK_SIZE;
            int length = Math.min(DL_BLOCK_SIZE, image.length - offset);
            byte[] block = new byte[5 + length];
            block[0] = DL_BLOCK;
            // The block's offset, high byte first: block 2 starts at 512, 00 00 02 00.
            block[1] = (byte) (offset >> 24);
            block[2] = (byte) (offset >> 16);
            block[3] = (byte) (offset >> 8);
            block[4] = (byte) offset;
            System.arraycopy(image, offset, block, 5, length);
            // Blocks want no reply; only their ACK is waited for.
            DownLoadState state = downloadFrame(block, false);
            if (state == null) {
                return;
            }
            if (state != DownLoadState.DOWNLOAD_SEND_OK) {
                finishDownload(new DownloadErrorMinus100Thread2(this));
                return;
            }
            tempValue1 = i;
            tempValue2 = blocks;
            report(new DownloadProgressThread(this));
        }
        DownLoadState state = downloadFrame(command(DL_FINISH, crc, 0, 4), true);
        if (state == null) {
            return;
        }
        if (state == DownLoadState.DOWNLOAD_TIMEOUT) {
            finishDownload(new DownloadErrorMinus100Thread3(this));
            return;
        }
        if (state != DownLoadState.DOWNLOAD_RECEIVE) {
            finishDownload(new DownloadErrorMinus100ThreadB(this));
            return;
        }
        reply = received();
        if (reply.length < 2) {
            finishDownload(new DownloadErrorMinus100ThreadC(this));
            return;
        }
        if (reply[0] != DL_FINISH) {
            finishDownload(new DownloadErrorMinus100ThreadD(this));
            return;
        }
        // Status 2 means the CRC didn't match the image.
        if (reply[1] == 2) {
            finishDownload(new DownloadErrorMinus13Notifier(this));
            return;
        }
        if (reply[1] != 0) {
            finishDownload(new DownloadErrorThread(this));
            return;
        }
        finishDownload(new DownloadCompleteThread(this));
    }

    /** One handshake command: its reply, or null once the download has stopped. */
    private byte[] handshake(byte[] request) {
        DownLoadState state = downloadFrame(request, true);
        if (state == null) {
            return null;
        }
        // A reply too late gives -12; any other outcome -3.
        if (state == DownLoadState.DOWNLOAD_TIMEOUT) {
            finishDownload(new DownloadErrorMinus12Thread(this));
            return null;
        }
        if (state != DownLoadState.DOWNLOAD_RECEIVE) {
            finishDownload(new DownloadErrorMinus3Thread(this));
            return null;
        }
        return received();
    }

    private byte[] received() {
        return Arrays.copyOf(downloadRcvData, downloadRcvLen);
    }

    /**
     * Sends one download frame and waits until CtrlHandler has its outcome: DOWNLOAD_SEND_OK (at the
     * ACK, when no reply is wanted), DOWNLOAD_RECEIVE or DOWNLOAD_TIMEOUT. Null when the download has
     * stopped: the frame couldn't go out (-6), or the link failed and has reported it.
     */
    private DownLoadState downloadFrame(byte[] request, boolean replyWanted) {
        boolean sent;
        mSendingLock.lock();
        try {
            // Reset and closed under the lock before the send, so the outcome can't be set before
            // the wait starts.
            mDownloadState = DownLoadState.DOWNLOAD_WAIT;
            mDownLoadCondition.close();
            // True: the ACK alone ends the wait.
            downloadSendFramFlag = !replyWanted;
            downloadRcvLen = 0;
            // The reply deadline runs only for frames that want a reply.
            sent = sendData(StringUtil.byteArray2ByteList(request), replyWanted ? DL_REPLY_TIMEOUT : 0) == 0;
        } finally {
            mSendingLock.unlock();
        }
        if (!sent) {
            finishDownload(new DownloadTempErrorMinus6Runner(this));
            return null;
        }
        // No timeout: only the outcome of this frame or release opens it.
        mDownLoadCondition.block();
        if (mDownloadState == DownLoadState.DOWNLOAD_ERROR) {
            finishDownload(null);
            return null;
        }
        return mDownloadState;
    }

    /** Sends the cancel frame of a download; CtrlHandler reports the reader's answer. */
    private void stopDownload() {
        mSendingLock.lock();
        try {
            // Closed before the cancel goes, so the answer isn't missed.
            mDownLoadCondition.close();
            sendControl(TYPE_CANCEL, 5);
        } finally {
            mSendingLock.unlock();
        }
        mDownLoadCondition.block();
        finishDownload(null);
    }

    /** Runs a report thread to its end, so that the reports of one download or calibration arrive in order. */
    private static void report(Thread thread) {
        // Joined, so each report ends before the next one starts.
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt is kept for the caller to see.
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- calibration

    private static final int CALIBRATE_ROUNDS = 5;
    private static final long CALIBRATE_TIMEOUT = 3000;
    private static final long CALIBRATE_MIN_ACK_TIMEOUT = 500;

    /**
     * Measures the link: a few exchanges of an empty request (the command the calibration sends is
     * chosen here; any reply will do) time the reader's ACK, and the ACK timeout becomes three times
     * the slowest, at least 500 ms. The callback hears each exchange as progress, then completion 0
     * with the Bluetooth settings (for openDevice), or -3 when the reader didn't answer or
     * stopCalibrate was called. The file path isn't used by this link.
     */
    @Override
    public synchronized boolean calibrateCommParameter(String filePath, CalibrateParamCallback callback) {
        // A second calibration, or one without a link or a callback, is refused.
        if (callback == null || !mOpenState || mCalibrating) {
            return false;
        }
        mCpCallback = callback;
        mCpCallbackSum = CALIBRATE_ROUNDS;
        mCpCallbackProgress = 0;
        mStopCalibrate = false;
        mCalibrating = true;
        new Thread("BluetoothCalibrate") {
            @Override
            public void run() {
                calibrate();
            }
        }.start();
        return true;
    }

    @Override
    public void stopCalibrate() {
        mStopCalibrate = true;
    }

    private void calibrate() {
        // Each probe exchange replaces mCallback, so the application's callback is restored at
        // every end.
        CommunicationCallBack appCallback = mCallback;
        report(new InformationThread(this, "Calibrating the link: " + mCpCallbackSum + " exchanges."));
        long slowest = 0;
        for (int i = 0; i < mCpCallbackSum; i++) {
            long ackTime = mStopCalibrate ? -1 : timeAck();
            if (ackTime < 0) {
                mCallback = appCallback;
                mCalibrating = false;
                report(new InformationCompleteThread(this, mStopCalibrate ? "Calibration stopped." : "The reader did not answer."));
                return;
            }
            slowest = Math.max(slowest, ackTime);
            mCpCallbackProgress = i + 1;
            report(new ProgressInfoThread(this, "Exchange " + (i + 1) + ": ACK after " + ackTime + " ms."));
        }
        mCallback = appCallback;
        // E.g. a slowest ACK of 120 ms gives 500 ms; 300 ms gives 900 ms.
        mBluetoothCommParam = new BluetoothCommParam(Math.max(CALIBRATE_MIN_ACK_TIMEOUT, 3 * slowest));
        mCalibrating = false;
        report(new CompleteWithParamThread(this, "ACK timeout " + mBluetoothCommParam.getAckTimeout() + " ms."));
    }

    /** On a link with nothing to time (no ACKs): the callback hears the report, which completes with -3. */
    boolean calibrateNothing(CalibrateParamCallback callback, Thread report) {
        if (callback == null) {
            return false;
        }
        mCpCallback = callback;
        // Not joined: the call returns before the report arrives.
        report.start();
        return true;
    }

    /** Exchanges an empty request: milliseconds until its ACK, or -1 when it went unanswered. */
    private long timeAck() {
        // Arrays, so the anonymous callback can write the results.
        final long[] ackAt = {-1};
        final boolean[] answered = {false};
        // onSendOK and onReceive come on threads of their own, in either order: both are awaited
        final CountDownLatch done = new CountDownLatch(2);
        CommunicationCallBack probe = new CommunicationCallBack() {
            @Override
            public void onSendOK() {
                ackAt[0] = System.currentTimeMillis();
                done.countDown();
            }

            @Override
            public void onProgress(byte[] message) {
            }

            @Override
            public void onReceive(byte[] data) {
                answered[0] = true;
                done.countDown();
            }

            @Override
            public void onTimeout() {
                fail();
            }

            @Override
            public void onError(int code, String details) {
                fail();
            }

            @Override
            public void onHealthDataChange(byte[] data) {
            }

            // A timeout or error counts down both, so await returns at once.
            private void fail() {
                done.countDown();
                done.countDown();
            }
        };
        // Taken before the send, so the time includes the write.
        long start = System.currentTimeMillis();
        if (exchangeData(new ArrayList<Byte>(), CALIBRATE_TIMEOUT, probe) != ERROR_NONE) {
            return -1;
        }
        try {
            // No timeout: it relies on the reply deadline or an error to end the wait.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        // Only a round with both an ACK and a reply counts.
        return answered[0] && ackAt[0] >= 0 ? Math.max(0, ackAt[0] - start) : -1;
    }

    // ---------------------------------------------------------------- search

    /** Searches for readers until stopSearching or searchTimeOut ms; each is reported once, then the end. */
    public synchronized int searchDevices(DeviceSearchListener deviceSearchListener, long searchTimeOut, Context context) {
        return searchDevices(deviceSearchListener, searchTimeOut, context, true);
    }

    /** As above; needCompleteNotify false leaves the end unreported. */
    public synchronized int searchDevices(DeviceSearchListener deviceSearchListener, long searchTimeOut, Context context,
                                          boolean needCompleteNotify) {
        if (deviceSearchListener == null || context == null || mAdapter == null) {
            return ERROR_INVALID_ARGUMENTS;
        }
        if (!enableBluetooth()) {
            return ERROR_BLUETOOTH_DISABLED;
        }
        // Ends an earlier search first: its timer, discovery and receiver.
        endSearch();
        sDeviceSearchListener = deviceSearchListener;
        sSearchDeviceContext = context;
        sBtDevMap.clear();
        // Marking the search complete now keeps discoverComplete from ever being called.
        isSearchComplete = !needCompleteNotify;
        bondedDevices = mAdapter.getBondedDevices();
        sSearchState = BluezSearchDeviceState.NOTSTART;
        sReceiver = newDiscoveryReceiver();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the caller's context without a handler, so its broadcasts arrive on the
        // main thread.
        context.registerReceiver(sReceiver, filter);
        if (!mAdapter.startDiscovery()) {
            // Undoes the registration of a search that didn't start.
            endSearch();
            return ERROR_SEARCH_FAILURE;
        }
        mScanTimeoutTimer = new Timer();
        mScanTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopSearching();
            }
        }, searchTimeOut);
        return ERROR_NONE;
    }

    /** Ends the search; its listener hears discoverComplete unless it has already. */
    public synchronized void stopSearching() {
        endSearch();
        // Reported once: the timer and an explicit stop can both arrive.
        if (sDeviceSearchListener != null && !isSearchComplete) {
            isSearchComplete = true;
            sDeviceSearchListener.discoverComplete();
        }
    }

    private void endSearch() {
        if (mScanTimeoutTimer != null) {
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
        if (sReceiver != null && sSearchDeviceContext != null) {
            try {
                sSearchDeviceContext.unregisterReceiver(sReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w(TAG, "Receiver not registered");
            }
        }
        sReceiver = null;
        sSearchState = BluezSearchDeviceState.NOTSTART;
    }

    /** The readers bonded with this phone. */
    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
        Set<BluetoothDevice> devices = mAdapter == null ? null : mAdapter.getBondedDevices();
        // An absent set gives an empty list.
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                DeviceInfo info = new DeviceInfo();
                info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                info.setName(device.getName());
                info.setIdentifier(device.getAddress());
                // True: every device here comes from the bonded list.
                info.setBtPairedStatus(true);
                list.add(info);
            }
        }
        return list;
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.BLUETOOTH;
    }

    /** 0 master-slave, 1 duplex. */
    @Override
    public int getCommunicationMode() {
        return commMode;
    }
}
