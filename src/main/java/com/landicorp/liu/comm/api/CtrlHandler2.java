/*
 * Runs the control state machine of the noAck Bluetooth manager. Each message's arg1 carries a
 * result code: 0 for a parsed frame in obj, 20 for a disconnect, and other values for errors. The
 * reaction depends on the manager's device state. The handler takes the manager's mSendingLock on
 * entry, and its paths release it before starting short-lived threads such as
 * CommandReceiveThread, so callbacks run without the lock held. Cancel and shutdown retries are
 * counted in mCancelCount and mShutDownCount.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.Message;

/**
 * As a Handler built with the default constructor, it processes messages one at a time on the
 * looper of the thread that created it.
 */
class CtrlHandler2
        extends Handler {
    /**
     * Link to the owning manager; every state read and change below goes through owner.manager.
     */
    final BluetoothManager_noAck.ManagerHolder owner;

    CtrlHandler2(BluetoothManager_noAck.ManagerHolder owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message message) {
        BluetoothLog.e("BluetoothCommManager_noAck", "CtrlThread handleMessage result:" + message.arg1);
        // Taken before any state is read, so code that also uses mSendingLock cannot change device
        // state or counters while this message is being judged.
        this.owner.manager.mSendingLock.lock();
        BluetoothLog.e("BluetoothCommManager_noAck", "CtrlThread  lock 1");
        CommData commData;
        switch (message.arg1) {
            case 0:
                // A null frame is only logged here; whether it is rejected depends on the state
                // branch below.
                CommData recvCommData = (CommData) message.obj;
                if (recvCommData == null) {
                    BluetoothLog.e("BluetoothCommManager_noAck", "recvCommData==null");
                }
                BluetoothLog.e("BluetoothCommManager_noAck", "Device state:" + (this.owner.manager.getDeviceState()));
                // Frames are acted on only in states 4, 5 and 6; in states 0 to 3 the lock is
                // released and the frame is dropped.
                switch (this.owner.manager.getDeviceState()) {
                    default:
                        return;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        this.owner.manager.mSendingLock.unlock();
                        return;
                    case 4:
                        if (recvCommData == null) {
                            BluetoothLog.w("BluetoothCommManager_noAck", "recvCommData==null in ctrl thread");
                            this.owner.manager.mSendingLock.unlock();
                            return;
                        }
                        if (recvCommData.getData() == null) {
                            BluetoothLog.w("BluetoothCommManager_noAck", "recvCommData.getData()==null in ctrl thread");
                        }
                        BluetoothLog.w("BluetoothCommManager_noAck", "SUCCESS STATE_RECVING");
                        // The frame number is recorded for every frame seen in state 4, before its
                        // type is checked; only type 68 also copies it into mRcvDataFrameNumLast.
                        this.owner.manager.mRcvDataFrameNumNow = recvCommData.getFrameNum();
                        BluetoothLog.w("BluetoothCommManager_noAck", "SUCCESS STATE_RECVING,FrameNum= " + this.owner.manager.mRcvDataFrameNumNow);
                        // Types 65, 78 and 80 skip this block and reach the abandon branch below.
                        // Type 68 goes to the receive threads, 77 to the progress threads, and any
                        // other type is treated as a state error.
                        if (recvCommData.getType() != 65 && recvCommData.getType() != 78 && recvCommData.getType() != 80) {
                            if (recvCommData.getType() == 68) {
                                if (this.owner.manager.lastStateIsConnected) {
                                    BluetoothLog.w("BluetoothCommManager_noAck", "lastStateIsConnected=true,set it false--2");
                                    this.owner.manager.lastStateIsConnected = false;
                                }
                                // Copies the Byte list element by element into a new primitive
                                // array, so the receive thread gets a buffer independent of the
                                // frame's list.
                                byte[] b = new byte[recvCommData.getData().size()];
                                for (int i = 0; i < recvCommData.getData().size(); i++) {
                                    b[i] = recvCommData.getData().get(i);
                                }
                                this.owner.manager.mRcvDataFrameNumLast = this.owner.manager.mRcvDataFrameNumNow;
                                // A type-68 frame ends the exchange: send variables are reset, and
                                // the wait-data timer is cancelled and nulled so the null checks
                                // elsewhere see no pending wait.
                                this.owner.manager.resetSendVar();
                                if (this.owner.manager.mWaitDataTimeoutTimer != null) {
                                    this.owner.manager.mWaitDataTimeoutTimer.cancel();
                                    this.owner.manager.mWaitDataTimeoutTimer = null;
                                }
                                // Unlocked before downloadFlag is read and before any callback
                                // thread starts; during a download no callback is started.
                                this.owner.manager.mSendingLock.unlock();
                                BluetoothLog.w("BluetoothCommManager_noAck", "downloadFlag=" + this.owner.manager.downloadFlag + ",commMode=" + this.owner.manager.commMode);
                                if (this.owner.manager.downloadFlag) {
                                    return;
                                }
                                // In mode 0, data is delivered only while an exchange is pending,
                                // and isExchanging is cleared first. For example, if two data
                                // frames arrive for one exchange, the first is delivered and the
                                // second finds isExchanging false and is dropped. Mode 1 delivers
                                // every data frame; other modes deliver none.
                                if (this.owner.manager.commMode == 0) {
                                    BluetoothLog.w("BluetoothCommManager_noAck", "CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging=" + this.owner.manager.isExchanging);
                                    if (this.owner.manager.isExchanging) {
                                        this.owner.manager.isExchanging = false;
                                        new CommandReceiveThread(this, b).start();
                                        return;
                                    }
                                    return;
                                } else if (this.owner.manager.commMode == 1) {
                                    BluetoothLog.w("BluetoothCommManager_noAck", "CtrlThead:commMode=MODE_DUPLEX");
                                    new CommandReceiveNotifyThread(this, b).start();
                                    return;
                                } else {
                                    return;
                                }
                            } else if (recvCommData.getType() == 77) {
                                if (this.owner.manager.lastStateIsConnected) {
                                    BluetoothLog.w("BluetoothCommManager_noAck", "lastStateIsConnected=true,set it false--3");
                                    this.owner.manager.lastStateIsConnected = false;
                                }
                                byte[] bufForProgress = new byte[recvCommData.getData().size()];
                                for (int i = 0; i < recvCommData.getData().size(); i++) {
                                    bufForProgress[i] = recvCommData.getData().get(i);
                                }
                                this.owner.manager.mSendingLock.unlock();
                                if (this.owner.manager.downloadFlag) {
                                    return;
                                }
                                if (this.owner.manager.commMode == 0) {
                                    if (this.owner.manager.isExchanging) {
                                        new CommandProgressThread(this, bufForProgress).start();
                                        return;
                                    }
                                    return;
                                } else if (this.owner.manager.commMode == 1) {
                                    new CommandProgressNotifyThread(this, bufForProgress).start();
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                if (this.owner.manager.lastStateIsConnected) {
                                    BluetoothLog.w("BluetoothCommManager_noAck", "lastStateIsConnected=true,set it false--4");
                                    this.owner.manager.lastStateIsConnected = false;
                                }
                                if (this.owner.manager.mWaitDataTimeoutTimer != null) {
                                    this.owner.manager.mWaitDataTimeoutTimer.cancel();
                                    this.owner.manager.mWaitDataTimeoutTimer = null;
                                }
                                this.owner.manager.resetSendVar();
                                this.owner.manager.mSendingLock.unlock();
                                if (this.owner.manager.downloadFlag) {
                                    return;
                                }
                                if (this.owner.manager.isExchanging) {
                                    this.owner.manager.isExchanging = false;
                                }
                                new CommandStateErrorThread(this).start();
                                return;
                            }
                        }
                        // Types 65, 78 and 80 are dropped; if lastStateIsConnected is set, it is
                        // cleared and the device state is set to 2, the only state change in this
                        // switch.
                        BluetoothLog.w("BluetoothCommManager_noAck", "COMMAND/NAK/PARAMATER ABANDON");
                        if (this.owner.manager.lastStateIsConnected) {
                            BluetoothLog.w("BluetoothCommManager_noAck", "lastStateIsConnected=true,set it false--1");
                            this.owner.manager.lastStateIsConnected = false;
                            this.owner.manager.setDeviceState(2);
                        }
                        this.owner.manager.mSendingLock.unlock();
                        return;
                    // In state 5, a reply of type 67 is logged as cancel success. The same type is
                    // what this handler resends when retrying the cancel. Success resets the send
                    // variables and, outside a download, starts CommandCancelSuccessThread.
                    case 5:
                        if (recvCommData.getType() == 67) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "cancel success!");
                            this.owner.manager.resetSendVar();
                            this.owner.manager.mSendingLock.unlock();
                            if (this.owner.manager.downloadFlag) {
                                return;
                            }
                            new CommandCancelSuccessThread(this).start();
                            return;
                        }
                        BluetoothLog.e("BluetoothCommManager_noAck", "cancell failed!");
                        // A type-68 data frame that arrives instead of the cancel reply still has
                        // its frame number recorded as both current and last. In mode 1 it is also
                        // passed to ReceiveDataThread; in mode 0 it is only logged.
                        if (recvCommData.getType() == 68) {
                            byte[] bufForProgress = new byte[recvCommData.getData().size()];
                            for (int i = 0; i < recvCommData.getData().size(); i++) {
                                bufForProgress[i] = recvCommData.getData().get(i);
                            }
                            this.owner.manager.mRcvDataFrameNumNow = recvCommData.getFrameNum();
                            this.owner.manager.mRcvDataFrameNumLast = this.owner.manager.mRcvDataFrameNumNow;
                            BluetoothLog.w("BluetoothCommManager_noAck", "downloadFlag=" + this.owner.manager.downloadFlag + ",commMode=" + this.owner.manager.commMode);
                            if (!this.owner.manager.downloadFlag) {
                                if (this.owner.manager.commMode == 0) {
                                    BluetoothLog.w("BluetoothCommManager_noAck", "CtrlThead:commMode=MODE_MASTERSLAVE");
                                } else if (this.owner.manager.commMode == 1) {
                                    BluetoothLog.w("BluetoothCommManager_noAck", "CtrlThead:commMode=MODE_DUPLEX");
                                    new ReceiveDataThread(this, bufForProgress).start();
                                }
                            }
                        }
                        // Every reply other than 67 counts as a failed attempt. With mCancelCount
                        // at 0, it becomes 1 and frame 67 is resent with mAckTimeout 1000. At 2,
                        // it becomes 3, exceeds 2, and outside a download CancelFailedThread
                        // reports error 13 instead.
                        this.owner.manager.mCancelCount += 1;
                        if (this.owner.manager.mCancelCount > 2) {
                            this.owner.manager.resetSendVar();
                            this.owner.manager.mSendingLock.unlock();
                            if (this.owner.manager.downloadFlag) {
                                return;
                            }
                            new CancelFailedThread(this).start();
                            return;
                        }
                        this.owner.manager.mAckTimeout = 1000;
                        commData = new CommData((byte) 67, null);
                        this.owner.manager.exchangeData(commData);
                        this.owner.manager.mSendingLock.unlock();
                        return;
                    // In state 6, a reply of type 83 ends the shutdown. Other replies resend frame
                    // 83 while mShutDownCount stays at or below 2. Starting from 0, the third
                    // failure stops retrying.
                    case 6:
                        if (recvCommData.getType() == 83) {
                            BluetoothLog.e("BluetoothCommManager_noAck", "shutdown success!");
                        } else {
                            BluetoothLog.e("BluetoothCommManager_noAck", "shutdown failed!");
                            this.owner.manager.mShutDownCount += 1;
                            if (this.owner.manager.mShutDownCount <= 2) {
                                this.owner.manager.mAckTimeout = 1000;
                                commData = new CommData((byte) 83, null);
                                this.owner.manager.exchangeData(commData);
                                this.owner.manager.mSendingLock.unlock();
                                return;
                            }
                        }
                        this.owner.manager.mSendingLock.unlock();
                        // Opened after the lock is released, on success or when retries run out,
                        // to signal the end of the shutdown exchange either way.
                        this.owner.manager.mShutDownCondition.open();
                        return;
                }
            // Disconnect handling releases the lock first. It then starts the error thread: the
            // temporary download callback with -11 during a download, or CommandDisconnectThread
            // otherwise. closeResource runs last, on this handler's thread.
            case 20:
                BluetoothLog.e("BluetoothCommManager_noAck", "ctrl thread--disconnect,deviceState=" + (this.owner.manager.getDeviceState()));
                this.owner.manager.mSendingLock.unlock();
                if (this.owner.manager.downloadFlag) {
                    BluetoothLog.e("BluetoothCommManager_noAck", "ctrl thread--disconnect,is download");
                    new DownloadErrorTempMinus11Thread(this).start();
                } else {
                    BluetoothLog.e("BluetoothCommManager_noAck", "ctrl thread--disconnect,is not download");
                    new CommandDisconnectThread(this).start();
                }
                this.owner.manager.closeResource();
                return;
            default:
                break;
        }
        // Error path for every arg1 other than 0 and 20. The result code starts as 8 with a
        // generic message; its code is then set to arg1 and autoDespriction is called with it. It
        // is used only by the CommandErrorThread report in state 4.
        ResultCode nakResultCode = new ResultCode(8, "Unknown Error, call closeResource and open device again.");
        nakResultCode.setCode(message.arg1);
        nakResultCode.autoDespriction(message.arg1);
        // Code 7 is what UnpackHandler sends after a FrameParseException. Under
        // unpackObjectLock_data, the parser fields are reset to their starting values: state STX,
        // both lists emptied, a new CommFrame and calcLRC 0. mSendingLock is released before the
        // unpack lock is taken and retaken after it is left, so the two are never held together
        // here.
        if (message.arg1 == 7) {
            BluetoothLog.e("BluetoothCommManager_noAck", "ctrlThead--FRAMEFORMAT ERROR,code=" + message.arg1);
            this.owner.manager.mSendingLock.unlock();
            synchronized (this.owner.manager.unpackObjectLock_data) {
                this.owner.manager.curUnpackState = BluetoothManager_noAck.FrameState.STX;
                this.owner.manager.rawDataList.clear();
                this.owner.manager.dataList.clear();
                BluetoothLog.e("BluetoothCommManager_noAck", "ctrlThead--FRAMEFORMAT ERROR,frameNum =" + this.owner.manager.commFrame.getFrameNumber());
                this.owner.manager.commFrame = new CommFrame();
                this.owner.manager.calcLRC = 0;
            }
            this.owner.manager.mSendingLock.lock();
        }
        BluetoothLog.w("BluetoothCommManager_noAck", "DeviceState=" + this.owner.manager.getDeviceState());
        switch (this.owner.manager.getDeviceState()) {
            case 0:
                this.owner.manager.mSendingLock.unlock();
                return;
            case 1:
                this.owner.manager.mSendingLock.unlock();
                return;
            // In state 2, a code-7 error only logs and clears lrcError; no frame is sent from
            // here.
            case 2:
                if (message.arg1 == 7) {
                    BluetoothLog.w("BluetoothCommManager_noAck", "STATE_CONNECTED--lrcError=" + this.owner.manager.lrcError);
                    if (this.owner.manager.lrcError) {
                        BluetoothLog.w("BluetoothCommManager_noAck", "STATE_CONNECTED--LRC ERROR,send NAK");
                        this.owner.manager.lrcError = false;
                    }
                }
                this.owner.manager.mSendingLock.unlock();
                return;
            // While sending (state 3), only code 14, logged as a wait-data timeout, is acted on:
            // in mode 0 with an exchange pending, isExchanging is cleared and CommandTimeoutThread
            // reports it. The timer and send variables are left unchanged.
            case 3:
                if (message.arg1 == 14) {
                    BluetoothLog.w("BluetoothCommManager_noAck", "wait data timeout--state=STATE_SENDING");
                    if (!this.owner.manager.downloadFlag) {
                        if (this.owner.manager.commMode == 0 && this.owner.manager.isExchanging) {
                            this.owner.manager.isExchanging = false;
                            new CommandTimeoutThread(this).start();
                        }
                    }
                }
                this.owner.manager.mSendingLock.unlock();
                return;
            // In state 4, a code-7 error only clears lrcError and leaves the exchange open; any
            // other code ends it by resetting send variables and cancelling the wait timer.
            case 4:
                if (message.arg1 == 7) {
                    BluetoothLog.w("BluetoothCommManager_noAck", "STATE_RECVING--lrcError=" + this.owner.manager.lrcError);
                    if (this.owner.manager.lrcError) {
                        BluetoothLog.w("BluetoothCommManager_noAck", "STATE_RECVING--LRC ERROR,send NAK");
                        this.owner.manager.lrcError = false;
                    }
                    this.owner.manager.mSendingLock.unlock();
                    return;
                }
                this.owner.manager.resetSendVar();
                if (this.owner.manager.mWaitDataTimeoutTimer != null) {
                    this.owner.manager.mWaitDataTimeoutTimer.cancel();
                    this.owner.manager.mWaitDataTimeoutTimer = null;
                }
                this.owner.manager.mSendingLock.unlock();
                // Code 14 starts CommandTimeoutNotifyThread only in mode 0 with an exchange
                // pending. Other codes clear isExchanging and report nakResultCode through
                // CommandErrorThread. During a download nothing is reported.
                if (message.arg1 == 14) {
                    BluetoothLog.w("BluetoothCommManager_noAck", "wait data timeout--state=STATE_RECVING");
                    if (!this.owner.manager.downloadFlag) {
                        BluetoothLog.w("BluetoothCommManager_noAck", "ctrlThead:timeout,commMode=" + this.owner.manager.commMode + ",isExchanging=" + this.owner.manager.isExchanging);
                        if (this.owner.manager.commMode == 0 && this.owner.manager.isExchanging) {
                            this.owner.manager.isExchanging = false;
                            new CommandTimeoutNotifyThread(this).start();
                        }
                    }
                } else if (!this.owner.manager.downloadFlag) {
                    if (this.owner.manager.isExchanging) {
                        this.owner.manager.isExchanging = false;
                    }
                    new CommandErrorThread(this, nakResultCode).start();
                    return;
                } else {
                    return;
                }
                return;
            // An error during cancel counts as a failed attempt, with the same limit as the frame
            // path above. Frame 67 is resent until mCancelCount exceeds 2. Then the timer and send
            // variables are cleared and, outside a download, CommandCancelFailedThread reports it.
            case 5:
                BluetoothLog.e("BluetoothCommManager_noAck", "cancel failed!");
                this.owner.manager.mCancelCount += 1;
                if (this.owner.manager.mCancelCount > 2) {
                    this.owner.manager.resetSendVar();
                    if (this.owner.manager.mWaitDataTimeoutTimer != null) {
                        this.owner.manager.mWaitDataTimeoutTimer.cancel();
                        this.owner.manager.mWaitDataTimeoutTimer = null;
                    }
                    this.owner.manager.mSendingLock.unlock();
                    if (this.owner.manager.downloadFlag) {
                        return;
                    }
                    if (this.owner.manager.isExchanging) {
                        this.owner.manager.isExchanging = false;
                    }
                    new CommandCancelFailedThread(this).start();
                    return;
                }
                this.owner.manager.mAckTimeout = 1000;
                commData = new CommData((byte) 67, null);
                this.owner.manager.exchangeData(commData);
                this.owner.manager.mSendingLock.unlock();
                return;
            // Shutdown errors resend frame 83 while mShutDownCount stays at or below 2. After
            // that, the timer is cancelled and mShutDownCondition is opened. Outside a download,
            // isExchanging is also cleared; no callback thread is started.
            case 6:
                BluetoothLog.e("BluetoothCommManager_noAck", "shutdown failed!");
                this.owner.manager.mShutDownCount += 1;
                if (this.owner.manager.mShutDownCount <= 2) {
                    this.owner.manager.mAckTimeout = 1000;
                    commData = new CommData((byte) 83, null);
                    this.owner.manager.exchangeData(commData);
                    this.owner.manager.mSendingLock.unlock();
                    return;
                }
                if (this.owner.manager.mWaitDataTimeoutTimer != null) {
                    this.owner.manager.mWaitDataTimeoutTimer.cancel();
                    this.owner.manager.mWaitDataTimeoutTimer = null;
                }
                this.owner.manager.mSendingLock.unlock();
                this.owner.manager.mShutDownCondition.open();
                if (this.owner.manager.downloadFlag) {
                    return;
                }
                if (this.owner.manager.isExchanging) {
                    this.owner.manager.isExchanging = false;
                }
                return;
            default:
                return;
        }
    }
}
