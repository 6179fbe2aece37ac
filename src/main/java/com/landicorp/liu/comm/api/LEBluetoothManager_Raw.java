package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

/**
 * The BLE link without the Landi framing: exchangeData writes the bytes as they are, with no frame
 * and no ACK, and each notification of the read characteristic reaches onReceive as it came.
 * Opening, closing, the exchange states and the callbacks are those of LEBluetoothManager.
 */
@SuppressLint("NewApi")
public class LEBluetoothManager_Raw extends LEBluetoothManager {

    private static LEBluetoothManager_Raw mManagerInstance_raw = null;

    protected LEBluetoothManager_Raw(Context context) {
        super(context);
    }

    /** Creates the single instance on the first call with a non-null context; null until then. */
    public synchronized static LEBluetoothManager_Raw getInstance(Context context) {
        if (mManagerInstance_raw == null && context != null) {
            mManagerInstance_raw = new LEBluetoothManager_Raw(context);
        }
        return mManagerInstance_raw;
    }

    /** The instance getInstance(Context) created, or null. */
    public synchronized static LEBluetoothManager_Raw getInstance() {
        return mManagerInstance_raw;
    }

    @Override
    protected void CreateSendTask() {
        super.CreateSendTask();
        // This runs after super so mSendThread exists, and mSendHandler becomes the raw handler on
        // that thread's looper.
        mSendHandler = new RawSendHandler(mSendThread.getLooper());
    }

    @Override
    protected void CreateRecvTask() {
        // This replaces the framed receive thread. As a daemon it never keeps the process alive.
        mRecvThread = new RawRecvThread();
        mRecvThread.setDaemon(true);
        mRecvThread.setName("Robert.BTLE.RawRecvThread");
        mRecvThread.start();
    }

    /**
     * Writes a data request (68) as it is and reports it sent. A cancel request (67) has nothing
     * to send on a raw link, so it only ends the exchange.
     */
    protected class RawSendHandler extends SendHandler {
        public RawSendHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once mExit is set, messages still queued are dropped unhandled.
            if (mExit) {
                return;
            }
            // Message codes other than 67 and 68 are ignored.
            if (msg.what == 67) {
                onCancel();
            } else if (msg.what == 68) {
                // WriteData returns 0 on success. Any other result is reported as
                // ERROR_BTLE_WRITE_DATA_ERROR.
                if (WriteData((byte[]) msg.obj) == 0) {
                    onSend();
                } else {
                    onError(ERROR_BTLE_WRITE_DATA_ERROR, "Write Data error.");
                }
            }
        }
    }

    /** Hands each notification received to onData as it is. */
    protected class RawRecvThread extends RecvThread {
        @Override
        public void run() {
            // The loop ends only through mExit, and a null from the queue is skipped.
            while (!mExit) {
                byte[] data = mReadQueue.decrease();
                if (data != null) {
                    onData(data);
                }
            }
        }
    }
}
