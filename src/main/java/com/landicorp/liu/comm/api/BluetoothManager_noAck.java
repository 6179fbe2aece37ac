package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;

import com.landicorp.robert.comm.api.CalibrateParamCallback;

import java.util.List;

/**
 * The classic Bluetooth (SPP) link to a Landi reader without ACKs: frames as BluetoothManager lays
 * them out, but neither side ACKs a data frame, so a request is answered by its reply alone and
 * nothing is sent again. Only a cancel (67) or shutdown (83) waits for the reader's answer, up to
 * mAckTimeout, and goes again when it is late. Opening, pairing, search and unpacking are
 * BluetoothManager's; the control thread (ManagerHolder) runs CtrlHandler2, the unpacker
 * (UnpackHolder) UnpackHandler, and DisconnectStateReceiver reports the loss of the link.
 */
public class BluetoothManager_noAck extends BluetoothManager {
    private static final String TAG = "BluetoothCommManager_noAck";

    /**
     * The single instance, made by the first getInstance call that has a non-null context.
     */
    private static BluetoothManager_noAck mNoAckInstance;
    /**
     * The control thread sets this when its looper runs, and stopThreads clears it. It is null
     * while the threads are stopped, so ctrlHandler() returns null then.
     */
    static volatile CtrlHandler2 mCtrlHandler;
    /** Set while closeDevice waits for the system to report the link gone (mCloseDeviceCondition). */
    static volatile boolean closeDevice;
    static volatile ConditionVariable mCloseDeviceCondition;

    public static synchronized BluetoothManager_noAck getInstance(Context context) {
        // A null context before the first instance exists makes nothing and returns null.
        if (mNoAckInstance == null && context != null) {
            mNoAckInstance = new BluetoothManager_noAck(context);
        }
        return mNoAckInstance;
    }

    public static synchronized BluetoothManager_noAck getInstance() {
        return mNoAckInstance;
    }

    protected BluetoothManager_noAck(Context context) {
        super(context);
    }

    /** The control thread: runs CtrlHandler2 on a looper of its own. */
    class ManagerHolder extends LooperThread {
        final BluetoothManager_noAck manager = BluetoothManager_noAck.this;

        ManagerHolder() {
            super("CtrlThread");
        }

        @Override
        void onLooper() {
            mCtrlHandler = new CtrlHandler2(this);
        }
    }

    /** The unpacker's thread: runs UnpackHandler, which hands what the socket gave to UnPackBluetoothFrame. */
    class UnpackHolder extends LooperThread {
        final BluetoothManager_noAck manager = BluetoothManager_noAck.this;

        UnpackHolder() {
            super("UnpackDataThread");
        }

        @Override
        void onLooper() {
            mUnpackDataHandler = new UnpackHandler(this);
        }
    }

    @Override
    void startThreads() {
        new UnpackHolder().startAndWait();
        new ManagerHolder().startAndWait();
    }

    @Override
    void stopThreads() {
        super.stopThreads();
        // The field is cleared before the looper quits, so nothing new reaches a handler that is
        // going away.
        CtrlHandler2 ctrl = mCtrlHandler;
        mCtrlHandler = null;
        quit(ctrl);
    }

    @Override
    Handler ctrlHandler() {
        return mCtrlHandler;
    }

    @Override
    void onRead(byte[] data) {
        // The field is read once into a local because stopThreads may clear it on another thread
        // between the check and the send.
        Handler unpack = mUnpackDataHandler;
        if (unpack != null) {
            // Message 2 carries the bytes as obj and their count as arg1.
            unpack.obtainMessage(2, data.length, 0, data).sendToTarget();
        }
    }

    @Override
    BroadcastReceiver newStateReceiver() {
        return new BluetoothStateReceiver(this);
    }

    @Override
    BroadcastReceiver newPairingReceiver() {
        return new PairingRequestReceiver(this);
    }

    @Override
    BroadcastReceiver newDiscoveryReceiver() {
        return new DiscoveryReceiver(this);
    }

    @Override
    BroadcastReceiver linkReceiver(IntentFilter filter) {
        // Both actions are added so DisconnectStateReceiver hears the drop of the ACL link as well
        // as the adapter's connection state.
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        return new DisconnectStateReceiver();
    }

    @Override
    Thread setupCanceller(int why, boolean reconnect) {
        // Each reason gets its own canceller thread, and any reason not named here takes
        // SetupConnectionNoAckThreadD.
        switch (why) {
            case SETUP_LATE:
                return new SetupConnectionNoAckThread(this);
            case SETUP_FAILED:
                return new SetupConnectionNoAckThreadB(this);
            case SETUP_BROKEN:
                return new SetupConnectionNoAckThreadC(this);
            default:
                return new SetupConnectionNoAckThreadD(this);
        }
    }

    /** A request waits for its reply alone (state 4, receiving), within timeout ms when that is above 0. */
    @Override
    int sendData(List<Byte> data, long timeout) {
        commdata = new CommData(TYPE_DATA, data);
        // The reply alone ends the wait, so the exchange is marked as receiving before anything is
        // written.
        lastStateIsConnected = false;
        setDeviceState(4);
        // With a timeout of 0 or below no data timer starts.
        if (timeout > 0) {
            startDataTimer(timeout);
        }
        return exchangeData(commdata);
    }

    /** A cancel or shutdown, and each resend of it by CtrlHandler2, waits mAckTimeout for the reader's answer. */
    @Override
    int exchangeData(CommData commData) {
        // Only frames other than data (a cancel or shutdown) start the ACK timer. Resends come
        // through here too, so each one is timed again.
        if (commData.getType() != TYPE_DATA) {
            startAckTimer();
        }
        return super.exchangeData(commData);
    }

    /** As BluetoothManager's, and the wait for an answered cancel ends too. */
    @Override
    void resetSendVar() {
        super.resetSendVar();
        cancelAckTimer();
    }

    /**
     * Sends the shutdown frame, closes the socket and waits until the system reports the link gone
     * (the ACL broadcast that DisconnectStateReceiver hears), then frees the rest. The control thread
     * stops first, so the drop isn't reported as a lost link.
     */
    @Override
    public synchronized void closeDevice() {
        // Closing during setup (state 1) cancels the setup thread first, so it doesn't go on
        // opening a link that is being closed.
        if (getDeviceState() == 1 && mSetupConnectionThread != null) {
            isBreakOpenProcess = true;
            cancelSetup(new SetupConnectionNoAckThreadE(this));
        }
        // Read before shutDown. Only a link that was connected waits for the system to report the
        // drop.
        boolean connected = isConnected();
        shutDown();
        if (connected) {
            stopThreads();
            // A fresh ConditionVariable starts closed, so block waits until the disconnect report
            // opens it or WAIT_TIMEOUT passes.
            mCloseDeviceCondition = new ConditionVariable();
            closeDevice = true;
            ExchangeThread exchange = mExchangeThread;
            if (exchange != null) {
                exchange.cancel();
            }
            // Resources are freed whether the drop was reported or the wait timed out.
            mCloseDeviceCondition.block(WAIT_TIMEOUT);
            closeDevice = false;
        }
        closeResource();
    }

    /** There are no ACKs to time on this link: the callback hears so, then completion -3. */
    @Override
    public synchronized boolean calibrateCommParameter(String filePath, CalibrateParamCallback callback) {
        return calibrateNothing(callback, new NoAckCompleteThread(this, "No ACKs to time on a link without them."));
    }

    // The firmware loader (BluetoothManager's) paces its blocks by the reader's ACKs, which this link
    // hasn't: a download is refused, with -6 while the link is closed and -7 while it is open.

    @Override
    public synchronized void downLoad(String byteString, DownloadCallback callback) {
        refuseDownload(callback, new NoAckDownloadErrorMinus6Thread(this), new NoAckDownloadErrorMinus7Thread(this));
    }

    @Override
    public synchronized void downLoad(String byteString, DownloadCallback callback, String filePath) {
        refuseDownload(callback, new NoAckDownloadErrorThread(this), new NoAckDownloadErrorReplyThread(this));
    }

    @Override
    public synchronized void newDownload(String byteString, DownloadCallback callback) {
        // Refused the same way as the two-argument downLoad.
        downLoad(byteString, callback);
    }
}
