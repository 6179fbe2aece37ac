package com.landicorp.liu.comm.api;

import android.content.Context;
import android.os.Handler;

import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.List;

/**
 * The classic Bluetooth (SPP) link to a Landi reader without frames: what the app exchanges is
 * written to the socket as it is, and what the reader sends while a request waits for its answer
 * (state 4) is handed to onReceive as it came. Opening, pairing, search and the loss of the link
 * are BluetoothManager's; the control thread (RawSessionRef) runs CtrlMessageHandler, and the
 * callback thread (RawCallbackHolder) CallbackMessageHandler.
 */
public class BluetoothManager_raw extends BluetoothManager {
    /**
     * The single instance, made by the first getInstance call that has a non-null context.
     */
    private static BluetoothManager_raw mRawInstance;

    /**
     * The callback thread sets this when its looper runs, and stopThreads clears it. It is null
     * while the threads are stopped.
     */
    volatile Handler mCallbackHandler;

    public static synchronized BluetoothManager_raw getInstance(Context context) {
        if (mRawInstance == null && context != null) {
            mRawInstance = new BluetoothManager_raw(context);
        }
        return mRawInstance;
    }

    public static synchronized BluetoothManager_raw getInstance() {
        return mRawInstance;
    }

    protected BluetoothManager_raw(Context context) {
        super(context);
    }

    /** The control thread: runs CtrlMessageHandler on a looper of its own. */
    class RawSessionRef extends LooperThread {
        final BluetoothManager_raw manager = BluetoothManager_raw.this;
        /** The same manager, under the name some of CtrlMessageHandler's threads read it by. */
        final BluetoothManager_raw rawManager = BluetoothManager_raw.this;

        RawSessionRef() {
            super("CtrlThread");
        }

        @Override
        void onLooper() {
            mCtrlHandler = new CtrlMessageHandler(this);
        }
    }

    /** The thread the app hears what the reader sent on. */
    class RawCallbackHolder extends LooperThread {
        final BluetoothManager_raw rawManager = BluetoothManager_raw.this;

        RawCallbackHolder() {
            super("CallbackThread");
        }

        @Override
        void onLooper() {
            mCallbackHandler = new CallbackMessageHandler(this);
        }
    }

    @Override
    void startThreads() {
        // The callback thread starts before the control thread. Control-thread work that reports
        // to the app then finds mCallbackHandler set.
        new RawCallbackHolder().startAndWait();
        new RawSessionRef().startAndWait();
    }

    @Override
    void stopThreads() {
        super.stopThreads();
        // The field is cleared before quitting, so nothing new is posted to a dying looper.
        Handler callback = mCallbackHandler;
        mCallbackHandler = null;
        quit(callback);
    }

    /** What the socket gave goes to the control thread whole. */
    @Override
    void onRead(byte[] data) {
        // The bytes go to the control thread as message 0, with no unpacking.
        postToCtrl(0, data);
    }

    @Override
    Thread setupCanceller(int why, boolean reconnect) {
        // SETUP_BROKEN and any reason not named here share RawSetupCancelThread.
        switch (why) {
            case SETUP_LATE:
                return new RawSetupConnectionThread(this);
            case SETUP_FAILED:
                return new SetupCancelThread3(this);
            default:
                return new RawSetupCancelThread(this);
        }
    }

    /** Writes the data as it is and waits for the answer (state 4), within timeout ms when that is above 0. */
    @Override
    int sendData(List<Byte> data, long timeout) {
        // There is no frame and no frame number here. The state is set before the write so an
        // answer that comes at once is taken as the reply.
        setDeviceState(4);
        if (timeout > 0) {
            startDataTimer(timeout);
        }
        ExchangeThread exchange = mExchangeThread;
        // Null data writes zero bytes.
        byte[] bytes = data == null ? new byte[0] : StringUtil.ByteList2byteArray(data);
        // Returns 0 when written, and -1 when there is no exchange thread or the write fails.
        return exchange != null && exchange.write(bytes) ? 0 : -1;
    }

    /** Nothing on this link tells the reader to stop: the waiting request is dropped, and what still comes for it. */
    @Override
    public synchronized int cancelExchange() {
        if (!mOpenState) {
            return ERROR_DEVICE_NOT_OPEN;
        }
        // This takes the send lock, so a cancel never runs in the middle of a send.
        mSendingLock.lock();
        try {
            cancelDataTimer();
            isExchanging = false;
            resetSendVar();
            return ERROR_NONE;
        } finally {
            mSendingLock.unlock();
        }
    }

    /** There is no shutdown frame on this link: the socket is closed. */
    @Override
    public synchronized void closeDevice() {
        closeResource();
    }

    /** There are no frames to time on this link: the callback hears so, then completion -3. */
    @Override
    public synchronized boolean calibrateCommParameter(String filePath, CalibrateParamCallback callback) {
        return calibrateNothing(callback, new InformationCompleteThread(this, "No frames to time on a raw link."));
    }

    // The firmware loader (BluetoothManager's) speaks in frames, which this link hasn't: a download
    // is refused, with -6 while the link is closed and -7 while it is open.

    @Override
    public synchronized void downLoad(String byteString, DownloadCallback callback) {
        refuseDownload(callback, new DownloadTempErrorMinus6Notifier(this), new DownloadTempErrorMinus7Notifier(this));
    }

    @Override
    public synchronized void downLoad(String byteString, DownloadCallback callback, String filePath) {
        // The file path plays no part; the refusal is the same.
        downLoad(byteString, callback);
    }

    @Override
    public synchronized void newDownload(String byteString, DownloadCallback callback) {
        downLoad(byteString, callback);
    }
}
