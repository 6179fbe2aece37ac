package com.landicorp.mpos.readerBase;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothManager;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.LEBluetoothManager;
import com.landicorp.liu.comm.api.LEBluetoothManager_Vendor;
import com.landicorp.liu.comm.api.LEBluetoothManager_VendorRaw;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;
import com.landicorp.stub.LandiAudioJackReader;

import java.util.LinkedList;

/**
 * Runs the reader's commands one at a time over the link that the DeviceInfo's channel names, and
 * turns the link's events into calls on the running command. A command given while another runs
 * waits its turn.
 */
public class CommandMachine {
    private static final String TAG = "CommandMachine";
    /** Sent when the open link to the reader is lost; LandiAbstractReader listens for it. */
    public static final String ACTION_DEVICE_DISCONNECTED = "com.landicorp.bleBroadcast";
    /** The links' code for "device not open", given to a command sent with no link. */
    private static final int ERROR_DEVICE_NOT_OPEN = -2;
    /**
     * Created once from the application context, so the machine outlives any activity that first
     * asked for it.
     */
    private static CommandMachine sInstance;

    private final Context mContext;
    private CommunicationManagerBase mManager;
    private CommunicationManagerBase mSearchManager;
    private boolean mOpened;
    /**
     * mQueue and mRunning are guarded by this; at most one command is running, and a waiting one
     * starts only after the running one ends.
     */
    private final LinkedList<CommandCellInterface> mQueue = new LinkedList<CommandCellInterface>();
    private CommandCellInterface mRunning;
    private boolean mLogCtrl;

    /** Held here: the links keep their callback only weakly. */
    private final CommunicationCallBack mCallBack = new CommunicationCallBack() {
        @Override
        public void onSendOK() {
            CommandCellInterface cmd = running();
            if (cmd != null) {
                cmd.processOnSendOk();
            }
        }

        @Override
        public void onProgress(byte[] message) {
            CommandCellInterface cmd = running();
            if (cmd != null) {
                cmd.processOnProgress(message);
            }
        }

        @Override
        public void onReceive(byte[] data) {
            if (mLogCtrl) {
                Log.d(TAG, "receive " + StringUtil.byte2HexStr(data));
            }
            // Cleared before the reply is handled, so a command queued from the listener waits in
            // the queue and starts in startNext below, not beside this one.
            CommandCellInterface cmd = finish();
            if (cmd != null) {
                cmd.setReceiveData(data);
                cmd.executeParseReceiveData();
            }
            // Runs even with no running command, so a reply that arrives late still lets the queue
            // move.
            startNext();
        }

        @Override
        public void onTimeout() {
            CommandCellInterface cmd = finish();
            if (cmd != null) {
                cmd.processOnTimeOut();
            }
            startNext();
        }

        @Override
        public void onError(int code, String details) {
            Log.w(TAG, "link error " + code + " " + details);
            CommandCellInterface cmd = finish();
            if (cmd != null) {
                cmd.processOnError(code, details);
            }
            // The command hears its error before the broadcast goes out.
            if (linkLost(code)) {
                mContext.sendBroadcast(new Intent(ACTION_DEVICE_DISCONNECTED));
            }
            startNext();
        }

        @Override
        public void onHealthDataChange(byte[] data) {
        }
    };

    public static synchronized CommandMachine shareInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CommandMachine(context.getApplicationContext());
        }
        return sInstance;
    }

    private CommandMachine(Context context) {
        mContext = context;
    }

    /** Opens the link of the device's channel to it, and blocks until it is open or has failed. */
    public boolean openDeviceSync(DeviceInfo deviceInfo) {
        CommunicationManagerBase manager;
        switch (deviceInfo.getDevChannel()) {
            case BLUETOOTH:
                manager = BluetoothManager.getInstance(mContext);
                break;
            case BLUETOOTH_LOW_ENERGY:
                manager = LEBluetoothManager.getInstance(mContext);
                break;
            case BLUETOOTH_LOW_ENERGY_VENDOR:
                manager = LEBluetoothManager_Vendor.getInstance(mContext);
                break;
            case BLUETOOTH_LOW_ENERGY_VENDOR_RAW:
                manager = LEBluetoothManager_VendorRaw.getInstance(mContext);
                break;
            default:
                // An unknown channel fails without closing the link already open.
                return false;
        }
        return open(manager, deviceInfo.getIdentifier());
    }

    /** Opens the reader on the audio jack, reporting to the listener on the calling thread. */
    public void openAudioDevice(BasicReaderListeners.OpenDeviceListener openDeviceListener) {
        if (open(LandiAudioJackReader.getInstance(), null)) {
            openDeviceListener.openSucc();
        } else {
            openDeviceListener.openFail();
        }
    }

    private boolean open(CommunicationManagerBase manager, String address) {
        synchronized (this) {
            // Only a different link is closed; reopening the same one is left to openDevice.
            if (mManager != null && mManager != manager) {
                mManager.closeDevice();
            }
            mManager = manager;
        }
        // Outside the lock, since openDevice blocks; holding the monitor would stall execCommand
        // and the callbacks until it returns. Zero means open.
        boolean opened = manager.openDevice(address, mCallBack, CommunicationMode.MODE_MASTERSLAVE) == 0;
        synchronized (this) {
            mOpened = opened;
        }
        return opened;
    }

    public synchronized boolean isConnected() {
        return mManager != null && mManager.isConnected();
    }

    /**
     * True once, when a link that was open is found closed or reports its channel disconnected
     * (code 20, which the classic links send before they mark themselves closed).
     */
    private synchronized boolean linkLost(int code) {
        // mOpened is cleared so a second error on the same loss broadcasts nothing.
        boolean lost = mOpened && (code == 20 || !isConnected());
        if (lost) {
            mOpened = false;
        }
        return lost;
    }

    public void breakOpenProcess() {
        CommunicationManagerBase manager = mManager;
        if (manager != null) {
            manager.breakOpenProcess();
        }
    }

    public void execCommand(CommandCellInterface cmd) {
        synchronized (this) {
            mQueue.add(cmd);
        }
        startNext();
    }

    private synchronized CommandCellInterface running() {
        return mRunning;
    }

    private synchronized CommandCellInterface finish() {
        CommandCellInterface cmd = mRunning;
        mRunning = null;
        return cmd;
    }

    private synchronized void startNext() {
        // A command whose exchange is refused is told at once, under this lock, and the next is
        // tried, so one failure does not stall the queue.
        while (mRunning == null && !mQueue.isEmpty()) {
            CommandCellInterface cmd = mQueue.poll();
            byte[] request = cmd.toBytes();
            if (mLogCtrl) {
                Log.d(TAG, "send " + StringUtil.byte2HexStr(request));
            }
            // No link gives -2 (device not open); the timeout is in seconds, so 30 becomes 30000
            // ms.
            int ret = mManager == null ? ERROR_DEVICE_NOT_OPEN
                    : mManager.exchangeData(StringUtil.byteArray2ByteList(request), cmd.getCommandTimeOut() * 1000L, mCallBack);
            if (ret == 0) {
                // Only an accepted exchange becomes the running command that the callbacks reach.
                mRunning = cmd;
            } else {
                cmd.processOnError(ret, "exchangeData failed");
            }
        }
    }

    /** Cancels the running command; the link then reports the cancel to it as an error. */
    public void cancelCommand() {
        CommandCellInterface cmd;
        CommunicationManagerBase manager;
        synchronized (this) {
            cmd = mRunning;
            manager = mManager;
        }
        if (cmd != null && manager != null) {
            // The command is told first; the link's error for the cancelled exchange then arrives
            // through onError.
            cmd.processOnCancel();
            manager.cancelExchange();
        }
    }

    /** Asks the reader to drop the link (a command of its own, E10A), then closes it. */
    public void disconnectLinkUseCmd() {
        // A reply or an error both close the link, so it is closed whatever the reader answers.
        execCommand(new BaseCommandCell("E10A") {
            {
                setP1((byte) 0);
                setP2((byte) 0);
            }

            @Override
            protected void processResponseData() {
                disconnectLink();
            }

            @Override
            public void processOnError(int errorCode, String detailMsg) {
                disconnectLink();
            }
        });
    }

    public void disconnectLink() {
        CommunicationManagerBase manager = detach();
        if (manager != null) {
            manager.closeDevice();
        }
    }

    /** As disconnectLink, also releasing the link's resources. */
    public void closeDevice() {
        CommunicationManagerBase manager = detach();
        if (manager != null) {
            manager.closeResource();
        }
    }

    /** Forgets the running and waiting commands: a closed link answers none of them. */
    private synchronized CommunicationManagerBase detach() {
        // mManager is kept, so a later open can see whether the same link is reopened.
        mOpened = false;
        mRunning = null;
        mQueue.clear();
        return mManager;
    }

    /**
     * Searches classic Bluetooth when extralock is set (LandiMPos names the flag isFindBt), BLE
     * otherwise.
     */
    public void startSearchDev(DeviceSearchListener devsearchlistener, boolean disSuppSystemDev, boolean extralock,
                               long timeout) {
        // The manager is remembered so stopSearchDev stops the search that was started.
        if (extralock) {
            BluetoothManager manager = BluetoothManager.getInstance(mContext);
            mSearchManager = manager;
            manager.searchDevices(devsearchlistener, timeout, mContext);
        } else {
            LEBluetoothManager manager = LEBluetoothManager.getInstance(mContext);
            mSearchManager = manager;
            manager.searchDevices(devsearchlistener, timeout, mContext);
        }
    }

    public void stopSearchDev() {
        // With no search started, this does nothing.
        if (mSearchManager instanceof BluetoothManager) {
            ((BluetoothManager) mSearchManager).stopSearching();
        } else if (mSearchManager instanceof LEBluetoothManager) {
            ((LEBluetoothManager) mSearchManager).stopSearching();
        }
    }

    /** Downloads the firmware file over the open link; -6 (device not open) with none. */
    public void updateFirmware(String upgradeFile, DownloadCallback callback) {
        CommunicationManagerBase manager = mManager;
        if (manager == null) {
            callback.onDownloadError(-6);
            return;
        }
        manager.downLoad(upgradeFile, callback);
    }

    /**
     * When set, every request and reply is logged in full as hex.
     */
    public void setLogCtrl(boolean logCtrl) {
        mLogCtrl = logCtrl;
    }
}
