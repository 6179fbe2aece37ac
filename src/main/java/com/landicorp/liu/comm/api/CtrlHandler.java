/*
 * Runs the control side of a framed Bluetooth link on a looper thread, as a state machine whose
 * state lives in the shared manager reached through owner. The value of msg.arg1 chooses the
 * event. 0 carries a received CommData frame, 20 reports a disconnect, and any other value is an
 * error code, such as 7 for a frame format error or 14 for a wait-data timeout. For each event the
 * handler reads the manager's device state and comm mode, then changes retry counters, frame
 * numbers, the ACK and data timers and the download fields. It sends ACK, NAK, cancel and shutdown
 * frames through exchangeData and reports results by starting notifier threads or opening the
 * manager's condition objects. The manager's sending lock is taken on entry; early-return paths
 * release it themselves, and paths that break release it at the end.
 */
package com.landicorp.liu.comm.api;

import android.os.Handler;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothManager.DownLoadState;
import com.landicorp.liu.comm.api.BluetoothManager.FrameState;

import java.util.Timer;

/**
 * Holds no protocol state of its own. Every counter, timer, flag and lock it touches belongs to
 * owner.manager, so this state is shared with any other code that uses the same manager. Changes
 * made here are guarded by mSendingLock, and the reconnect steps also synchronize on
 * reconnectObjectLock.
 */
class CtrlHandler extends Handler{
    /**
     * Route to the manager. It is set once in the constructor and read on every message; the
     * handler never replaces it.
     */
    final BluetoothManager.ManagerHolder owner;
    /**
     * Handler's no-argument constructor binds to the looper of the thread that creates the
     * handler. The getLooper().quit() calls in the disconnect branch therefore stop that thread's
     * looper, so no further messages reach this handler afterwards.
     */
    CtrlHandler(BluetoothManager.ManagerHolder outer){
        this.owner= outer;
    }
        /**
         * Dispatches first on msg.arg1 and then on the manager's device state. For one state a log
         * names 2 as STATE_CONNECTED; others name 3 as STATE_SENDING and 4 as STATE_RECVING. By
         * the frames handled there, 5 is the cancel state and 6 the shutdown state. commMode 0 is
         * logged as MODE_MASTERSLAVE and 1 as MODE_DUPLEX. Branches that end in return release the
         * sending lock before returning; branches that break fall through to the final unlock.
         */
        @Override
        public void handleMessage(Message msg){
            // Reused for whichever notifier thread a branch starts. Each result is delivered on a
            // new thread, so this handler returns without waiting for the listener code.
            Thread thread;
            String msg1;

            BluetoothLog.e("BluetoothCommManager", "CtrlThread handleMessage result:" + msg.arg1);
            // Taken before any manager field is read and held for the rest of the method. Some
            // long steps, such as reconnecting, closing resources or resetting the unpacker, drop
            // it for a while and take it back before the shared unlock at the end.
            owner.manager.mSendingLock.lock();
            BluetoothLog.e("BluetoothCommManager","CtrlThread  lock 1");
            // arg1 0 is a decoded frame in msg.obj, 20 is a disconnect, and every other value
            // falls to the default branch as an error code.
            switch (msg.arg1) {
                case 0:// '\0'
                	// The frame's type byte selects the handling below. Logs name type 65 an ACK,
                	// 78 a NAK, 68 data, 77 a message and 80 a parameter frame. A null frame is
                	// only logged here; the receiving-state branch is the one that stops on it.
                	final CommData recvCommData = (CommData)msg.obj;
                	if(recvCommData == null){
                		BluetoothLog.e("BluetoothCommManager", "recvCommData==null");
                	}
                	BluetoothLog.e("BluetoothCommManager", "Device state:" + owner.manager.getDeviceState());
                    // States 0, 1 and 2 ignore incoming frames and go to the final unlock through
                    // break. States 3 to 6 are handled below.
                    switch (owner.manager.getDeviceState()) {

                        case 0: // '\0'
                        case 1: // '\001'
                        case 2: // '\002'
                            break;

                        case 3: // '\003'
                            // In duplex mode the peer may send its own data frame while this side
                            // is still waiting for the ACK to its own frame. That frame is
                            // acknowledged and delivered here without leaving the sending state.
                            if (owner.manager.commMode == 1 && recvCommData.getType() == 68) {
                                BluetoothLog.w("BluetoothCommManager", "in state_sending--MODE_DUPLEX--receive data");
                                owner.manager.mRcvDataFrameNumNow = recvCommData.getFrameNum();
                                BluetoothLog.w("BluetoothCommManager", "recvData framNum=" + owner.manager.mRcvDataFrameNumNow);
                                // Copies the frame's list of boxed Bytes into a plain array for
                                // delivery. An empty list gives an empty array.
                                byte data[] = new byte[recvCommData.getData().size()];
                                for (int i = 0; i < recvCommData.getData().size(); i++) {
                                    data[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
                                }

                                // The ACK has a null payload. It must carry the received frame
                                // number plus one, so the shared send counter is set to that value
                                // around the exchangeData call and then restored, leaving the next
                                // data frame's number unchanged. Example: a data frame numbered 41
                                // is acknowledged with 42, and afterwards the counter is back to
                                // what it was.
                                CommData commData = new CommData((byte) 65, null);
                                int framnumTemp = FrameUtil.getSendFrameNumber();
                                FrameUtil.setSendFrameNumber((short) (owner.manager.mRcvDataFrameNumNow + 1));
                                owner.manager.exchangeData(commData);
                                FrameUtil.setSendFrameNumber((short) framnumTemp);
                                // Duplicate check. The frame is acknowledged either way, but it is
                                // delivered only when its number differs from the last frame
                                // delivered. A repeat of frame 41 after 41 gets a second ACK and
                                // is dropped.
                                if (owner.manager.mRcvDataFrameNumNow != owner.manager.mRcvDataFrameNumLast) {
                                    owner.manager.mRcvDataFrameNumLast = owner.manager.mRcvDataFrameNumNow;
                                    // Passes the copied bytes and this handler to the receive
                                    // notifier.
                                    thread = new ChannelReceiveThread(this, data);
                                    thread.start();
                                } else {
                                    msg1 = "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now";
                                    BluetoothLog.w("BluetoothCommManager", msg1);
                                }
                            } else if (recvCommData.getType() == 65) {
                                // The shared send counter runs 8 ahead of the last data frame
                                // sent, as the logged value getSendFrameNumber() - 8 shows. A
                                // correct ACK carries that data frame's number plus one. The
                                // checks below work this out, including the wrap at 65535.
                                BluetoothLog.w("BluetoothCommManager",
                                        "received ACK:FrameNum=" + recvCommData.getFrameNum()
                                                + ",last send data framNUM=" + (FrameUtil.getSendFrameNumber() - 8));
                                // Starts false; the chain below sets it true only when the ACK
                                // number matches the expected value for the counter's current
                                // range.
                                boolean recvACKFramerCorrect = false;
                                // send numbers 0..7 mean the last data frame wrapped around 65535
                                if (FrameUtil.getSendFrameNumber() < 0 || FrameUtil.getSendFrameNumber() > 7) {
                                    // Counter outside 0..7, so no wrap is involved. Example: with
                                    // the counter at 108 the last data frame was 100, and only ACK
                                    // number 101 is accepted.
                                    if (recvCommData.getFrameNum() == FrameUtil.getSendFrameNumber() - 8 + 1) {
                                        recvACKFramerCorrect = true;
                                    } else {
                                        recvACKFramerCorrect = false;
                                    }
                                } else if (recvCommData.getFrameNum() == 0 && FrameUtil.getSendFrameNumber() + 65536 - 8 == 65535) {
                                    // Counter at 7: 7 + 65536 - 8 = 65535 was the last data frame,
                                    // so its ACK number wraps to 0, and 0 is accepted.
                                    recvACKFramerCorrect = true;
                                } else if (recvCommData.getFrameNum() == FrameUtil.getSendFrameNumber() + 65536 - 8 + 1) {
                                    // Counter from 0 to 6: the last data frame lies just below
                                    // 65535. Example: counter 3 gives 3 + 65536 - 8 = 65531, so
                                    // ACK 65532 is accepted.
                                    recvACKFramerCorrect = true;
                                } else {
                                    recvACKFramerCorrect = false;
                                }
                                // A wrong ACK counts against repeatCount_wrongACK, which is kept
                                // apart from repeatCount for NAKs and timeouts. Counts 0, 1 and 2
                                // each lead to a resend and an increment. The fourth wrong ACK in
                                // a row, seen with the count at 3, ends the send as an error.
                                if (!recvACKFramerCorrect) {
                                    // Giving up resets the counter and the send variables,
                                    // releases the sender, stops the ACK timer and reports the
                                    // failure on a notifier thread.
                                    if (owner.manager.repeatCount_wrongACK >= 3) {
                                        owner.manager.repeatCount_wrongACK = 0;
                                        owner.manager.resetSendVar();
                                        BluetoothLog.w("BluetoothCommManager",
                                                "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
                                        BluetoothLog.w("BluetoothCommManager", "send open 9");
                                        // Opened so that whatever waits on this condition for the
                                        // current frame's send to finish is released, even though
                                        // the send failed.
                                        owner.manager.mSendFrameBlockConditione.open();
                                        if (owner.manager.mWaitAckTimeoutTimer != null) {
                                            owner.manager.mWaitAckTimeoutTimer.cancel();
                                            owner.manager.mWaitAckTimeoutTimer = null;
                                        }
                                        // In a download the failure is reported through
                                        // mDownloadState and mDownLoadCondition as well as a
                                        // notifier thread. Otherwise any exchange in progress is
                                        // marked finished before the error notifier starts.
                                        if (owner.manager.downloadFlag) {
                                            owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                            owner.manager.mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--1");
                                            thread = new CallbackDownloadErrorThread(this);
                                        } else {
                                            if (owner.manager.isExchanging) {
                                                owner.manager.isExchanging = false;
                                            }
                                            thread = new StateExchangeErrorThread(this);
                                        }
                                        thread.start();
                                    } else {
                                        // The stored frame in commdata is sent again with the
                                        // number it had the first time. The counter is moved back
                                        // by 8 for the call and then restored.
                                        BluetoothLog.e("BluetoothCommManager", "received wrong ACK, resend data");
                                        // Saved so the counter can be put back after the resend.
                                        // Example: a counter of 108 sends the frame as 100 again
                                        // and is then set back to 108.
                                        int framnuTmep = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (framnuTmep - 8));
                                        BluetoothLog.e("BluetoothCommManager", "resend data framNumber="
                                                + FrameUtil.getSendFrameNumber());
                                        if (owner.manager.mWaitAckTimeoutTimer != null) {
                                            owner.manager.mWaitAckTimeoutTimer.cancel();
                                            owner.manager.mWaitAckTimeoutTimer = null;
                                        }
                                        // A java.util.Timer cannot be scheduled again once
                                        // cancelled, so a new one is created. It is armed before
                                        // the frame goes out, so a lost reply still ends in an
                                        // AckTimeoutTask after mAckTimeout milliseconds.
                                        owner.manager.mWaitAckTimeoutTimer = new Timer();
                                        owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                                owner.manager.mAckTimeout);
                                        owner.manager.exchangeData(owner.manager.commdata);
                                        FrameUtil.setSendFrameNumber((short) framnuTmep);
                                        owner.manager.repeatCount_wrongACK++;
                                    }
                                } else {
                                    // A correct ACK clears both retry counters, the reconnect
                                    // resend counter and the reconnected flag, stops the ACK timer
                                    // and releases the blocked sender.
                                    owner.manager.repeatCount = 0;
                                    owner.manager.repeatCount_wrongACK = 0;
                                    owner.manager.mSendingState = false;
                                    // After a successful send the device moves to state 4 to wait
                                    // for the peer's reply. A data or message frame that arrives
                                    // next is handled by the receiving branch.
                                    owner.manager.setDeviceState(4);
                                    BluetoothLog.w("BluetoothCommManager", "time of from send to received ack ="
                                            + (System.currentTimeMillis() - owner.manager.mTransferTimeStart));
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    BluetoothLog.w("BluetoothCommManager", "send open 2");
                                    owner.manager.mSendFrameBlockConditione.open();
                                    owner.manager.reconnected = false;
                                    owner.manager.repeatCount = 0;
                                    owner.manager.reconnectSendRepeatCount = 0;
                                    // Outside a download the sender is told through SendOkThread.
                                    // In a download, mDownloadState records the success, but the
                                    // download condition is opened only when downloadSendFramFlag
                                    // is set, so a downloader that waits only for a reply is not
                                    // woken here.
                                    if (!owner.manager.downloadFlag) {
                                        thread = new SendOkThread(this);
                                        thread.start();
                                    } else {
                                        owner.manager.mDownloadState = DownLoadState.DOWNLOAD_SEND_OK;
                                        if (owner.manager.downloadSendFramFlag) {
                                            owner.manager.mDownLoadCondition.open();
                                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--0");
                                        }
                                    }
                                }
                            } else if (recvCommData.getType() == 78) {
                                // A NAK uses repeatCount, the same counter the timeout path
                                // checks. Counts 0, 1 and 2 resend the frame. A NAK that arrives
                                // with the count already at 3 ends the send as an error.
                                if (owner.manager.repeatCount >= 3) {
                                    owner.manager.repeatCount = 0;
                                    owner.manager.resetSendVar();
                                    BluetoothLog.w("BluetoothCommManager",
                                            "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
                                    BluetoothLog.w("BluetoothCommManager", "send open 3");
                                    owner.manager.mSendFrameBlockConditione.open();
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    // Unlike the wrong-ACK limit, this limit also stops the data
                                    // timer.
                                    if (owner.manager.mWaitDataTimeoutTimer != null) {
                                        owner.manager.mWaitDataTimeoutTimer.cancel();
                                        owner.manager.mWaitDataTimeoutTimer = null;
                                    }
                                    if (owner.manager.downloadFlag) {
                                        owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        owner.manager.mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--2");
                                        thread = new CallbackDownloadErrorThread(this);
                                    } else {
                                        if (owner.manager.isExchanging) {
                                            owner.manager.isExchanging = false;
                                        }
                                        thread = new StateExchangeErrorThread(this);
                                    }
                                    thread.start();
                                } else {
                                    // Resends commData with its original number by the same save,
                                    // move back 8 and restore steps used for a wrong ACK, with a
                                    // new ACK timer armed first.
                                    BluetoothLog.e("BluetoothCommManager", "received NAK, resend data");
                                    int framnum_temp = FrameUtil.getSendFrameNumber();
                                    FrameUtil.setSendFrameNumber((short) (framnum_temp - 8));
                                    BluetoothLog.e("BluetoothCommManager", "resend data framNumber="
                                            + FrameUtil.getSendFrameNumber());
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    owner.manager.mWaitAckTimeoutTimer = new Timer();
                                    owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                            owner.manager.mAckTimeout);
                                    owner.manager.exchangeData(owner.manager.commdata);
                                    FrameUtil.setSendFrameNumber((short) framnum_temp);
                                    owner.manager.repeatCount++;
                                }
                            } else if (recvCommData.getType() == 68 || recvCommData.getType() == 77) {
                                // With the peer's data arriving in master-slave mode or as a
                                // message, nothing is delivered in the sending state.
                                BluetoothLog.w("BluetoothCommManager", "received data or message in sending state");
                                if (recvCommData.getType() == 68) {
                                    // A repeat of the last data frame already delivered is
                                    // acknowledged again, numbered as the last received frame plus
                                    // one. New data frames and message frames are dropped without
                                    // a reply.
                                    if (owner.manager.mRcvDataFrameNumLast == recvCommData.getFrameNum()) {
                                        CommData commData = new CommData((byte) 65, null);
                                        int framnumTemp = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (owner.manager.mRcvDataFrameNumNow + 1));
                                        owner.manager.exchangeData(commData);
                                        FrameUtil.setSendFrameNumber((short) framnumTemp);
                                    }
                                }
                            } else {
                                // Parameter frames and unknown types are only logged, and the
                                // state does not change.
                                if (recvCommData.getType() == 80) {
                                    msg1 = "receive paramater fram in sending state,abandon";
                                } else {
                                    msg1 = "unknoe commond,abandon...";
                                }
                                BluetoothLog.w("BluetoothCommManager", msg1);
                            }
                            break;

                        case 5: // '\005'
                            // Type 67 confirms the cancel. The send is reset and the ACK timer
                            // stopped. The lock is released here because this path returns instead
                            // of reaching the final unlock.
                            if (recvCommData.getType() == 67) {
                                BluetoothLog.e("BluetoothCommManager", "cancel success!");
                                owner.manager.resetSendVar();
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                // Released before the notifier thread starts, so the notifier
                                // never runs while this handler still holds the sending lock.
                                owner.manager.mSendingLock.unlock();
                                if (owner.manager.downloadFlag) {
                                    owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                    owner.manager.mDownLoadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--5");
                                    thread = new CancelSuccessDownloadErrorThread(this);
                                } else {
                                    thread = new CancelSuccessNotifier(this);
                                }
                                thread.start();
                                return;
                            } else {
                                // Any other frame in the cancel state counts as a failed cancel.
                                BluetoothLog.e("BluetoothCommManager", "1--cancell failed!");
                                BluetoothLog.e("BluetoothCommManager", "1--mCancelCount=" + owner.manager.mCancelCount);
                                // The count is raised before the test. The first and second
                                // failures resend the cancel frame; the third, with the count at
                                // 3, gives up and reports the cancel as failed.
                                owner.manager.mCancelCount++;
                                if (owner.manager.mCancelCount > 2) {
                                    owner.manager.resetSendVar();
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    owner.manager.mSendingLock.unlock();
                                    BluetoothLog.e("BluetoothCommManager", "1--Cancel repeat>2, return failed");
                                    if (owner.manager.downloadFlag) {
                                        owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        owner.manager.mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--6");
                                        thread = new DownloadErrorMinus10Thread(this);
                                    } else {
                                        thread = new CancelFailedNotifier(this);
                                    }
                                    thread.start();
                                    return;
                                } else {
                                    BluetoothLog.e("BluetoothCommManager", "1--repeat send Cancel ");
                                    // Cancel retries wait 1000 ms for a reply. The value is
                                    // written to the manager's mAckTimeout, so it stays in force
                                    // for any later timer that reads it until something else sets
                                    // it.
                                    owner.manager.mAckTimeout = 1000L;
                                    CommData commData = new CommData((byte) 67, null);
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    owner.manager.mWaitAckTimeoutTimer = new Timer();
                                    owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                            owner.manager.mAckTimeout);
                                    owner.manager.exchangeData(commData);
                                }
                            }
                            break;

                        case 4: // '\004'

                        	// Only this state stops on a missing frame. It breaks out so that the
                        	// final unlock still runs.
                        	if(recvCommData == null){
		                		BluetoothLog.w("BluetoothCommManager", "recvCommData==null in ctrl thread");
		                		break;
		                	}
		                	if (recvCommData.getData() == null) {
		                		BluetoothLog.w("BluetoothCommManager", "recvCommData.getData()==null in ctrl thread");
		                	}
                            BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING");
                            // Recorded before the type is checked, so even a frame that is then
                            // dropped updates mRcvDataFrameNumNow.
                            owner.manager.mRcvDataFrameNumNow = recvCommData.getFrameNum();
                            BluetoothLog.w("BluetoothCommManager",
                                    (new StringBuilder()).append("SUCCESS STATE_RECVING,FrameNum= ")
                                            .append(owner.manager.mRcvDataFrameNumNow).toString());
                            if (recvCommData.getType() == 65 || recvCommData.getType() == 78 || recvCommData.getType() == 80) {
                                BluetoothLog.w("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
                                // When lastStateIsConnected is set, receiving an ACK, NAK or
                                // parameter frame puts the device back into state 2 and clears the
                                // flag. Otherwise the frame is only dropped.
                                if (owner.manager.lastStateIsConnected) {
                                    BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--1");
                                    owner.manager.lastStateIsConnected = false;
                                    owner.manager.setDeviceState(2);
                                }
                            } else if (recvCommData.getType() == 68) {
                                if (owner.manager.lastStateIsConnected) {
                                    BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--2");
                                    owner.manager.lastStateIsConnected = false;
                                }
                                // During a download, bytes are also copied into downloadRcvData,
                                // up to its length. Bytes past that length are left out there but
                                // stay in data.
                                byte data[] = new byte[recvCommData.getData().size()];
                                for (int i = 0; i < recvCommData.getData().size(); i++) {
                                    data[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
                                    if (owner.manager.downloadFlag && i < owner.manager.downloadRcvData.length) {
                                        owner.manager.downloadRcvData[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
                                    }
                                }

                                // Acknowledged with the received number plus one before the
                                // duplicate check, so a repeated frame is acknowledged too.
                                CommData commData = new CommData((byte) 65, null);
                                int framnumTemp = FrameUtil.getSendFrameNumber();
                                FrameUtil.setSendFrameNumber((short) (owner.manager.mRcvDataFrameNumNow + 1));
                                owner.manager.exchangeData(commData);
                                FrameUtil.setSendFrameNumber((short) framnumTemp);
                                // A new frame number is stored as the last one delivered. A repeat
                                // resets the send variables and breaks without delivering, which
                                // leaves the final unlock to release the lock.
                                if (owner.manager.mRcvDataFrameNumNow != owner.manager.mRcvDataFrameNumLast) {
                                    owner.manager.mRcvDataFrameNumLast = owner.manager.mRcvDataFrameNumNow;
                                } else {
                                    BluetoothLog.w("BluetoothCommManager",
                                            "received same fram,but we have received it last time,abandon it now");
                                    owner.manager.resetSendVar();
                                    break;
                                }
                                // A good reply ends the exchange: the send variables are reset and
                                // the data timer stopped, and the lock is released because every
                                // path below returns.
                                owner.manager.resetSendVar();
                                if (owner.manager.mWaitDataTimeoutTimer != null) {
                                    owner.manager.mWaitDataTimeoutTimer.cancel();
                                    owner.manager.mWaitDataTimeoutTimer = null;
                                }
                                owner.manager.mSendingLock.unlock();
                                BluetoothLog.w("BluetoothCommManager", "downloadFlag=" + owner.manager.downloadFlag
                                        + ",commMode=" + owner.manager.commMode);
                                // A download receives the reply through downloadRcvData and
                                // mDownLoadCondition instead of a callback thread.
                                if (owner.manager.downloadFlag) {
                                    // Example: a 300-byte reply into a 256-byte buffer gives a
                                    // downloadRcvLen of 256, the number of bytes copied above.
                                    owner.manager.downloadRcvLen = Math.min(data.length, owner.manager.downloadRcvData.length);
                                    owner.manager.mDownloadState = DownLoadState.DOWNLOAD_RECEIVE;
                                    owner.manager.mDownLoadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--3");
                                } else {
                                    // Master-slave mode delivers a reply only while isExchanging
                                    // is set, and clears the flag so the exchange counts as
                                    // finished. Duplex mode delivers every new data frame, and
                                    // other modes deliver nothing.
                                    if (owner.manager.commMode == 0) {
                                        BluetoothLog.w("BluetoothCommManager",
                                                (new StringBuilder()).append("CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging=")
                                                        .append(owner.manager.isExchanging).toString());
                                        if (owner.manager.isExchanging) {
                                            owner.manager.isExchanging = false;
                                            thread = new ChannelReceiveThread(this, data);
                                            thread.start();
                                        } else {
                                            return;
                                        }
                                    } else if (owner.manager.commMode == 1) {
                                        BluetoothLog.w("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
                                        thread = new ChannelReceiveThread(this, data);
                                        thread.start();
                                    } else {
                                        return;
                                    }
                                }
                                return;
                            } else if (recvCommData.getType() == 77) {
                                // Type 77 is a message frame. Its bytes go to a progress notifier
                                // rather than the receive notifier.
                                if (owner.manager.lastStateIsConnected) {
                                    BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--3");
                                    owner.manager.lastStateIsConnected = false;
                                }
                                final byte data[] = new byte[recvCommData.getData().size()];
                                for (int i = 0; i < recvCommData.getData().size(); i++) {
                                    data[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
                                }

                                // A message frame during a download is treated as a download
                                // error: both timers are stopped and the send is reset before the
                                // downloader is woken.
                                if (owner.manager.downloadFlag) {
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    if (owner.manager.mWaitDataTimeoutTimer != null) {
                                        owner.manager.mWaitDataTimeoutTimer.cancel();
                                        owner.manager.mWaitDataTimeoutTimer = null;
                                    }
                                    owner.manager.resetSendVar();
                                    owner.manager.mSendingLock.unlock();
                                    owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                    owner.manager.mDownLoadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--333");
                                    thread = new CallbackDownloadErrorThread(this);
                                    thread.start();

                                } else {
                                    // Outside a download, isExchanging is not cleared here, so in
                                    // master-slave mode a later data frame can still finish the
                                    // same exchange.
                                    owner.manager.mSendingLock.unlock();
                                    if (owner.manager.commMode == 0) {
                                        if (owner.manager.isExchanging) {
                                            thread = new DataProgressThread(this, data);
                                            thread.start();
                                        } else {
                                            return;
                                        }
                                    } else if (owner.manager.commMode == 1) {
                                        thread = new ProgressNotifyThread(this, data);
                                        thread.start();
                                    } else {
                                        return;
                                    }
                                }
                                return;
                            } else {
                                // Any other frame type while receiving aborts the exchange. Timers
                                // are stopped, the send is reset, and the lock is released before
                                // the error is reported.
                                if (owner.manager.lastStateIsConnected) {
                                    BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--4");
                                    owner.manager.lastStateIsConnected = false;
                                }
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                if (owner.manager.mWaitDataTimeoutTimer != null) {
                                    owner.manager.mWaitDataTimeoutTimer.cancel();
                                    owner.manager.mWaitDataTimeoutTimer = null;
                                }
                                owner.manager.resetSendVar();
                                owner.manager.mSendingLock.unlock();
                                if (owner.manager.downloadFlag) {
                                    owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                    owner.manager.mDownLoadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--4");
                                    thread = new CallbackDownloadErrorThread(this);
                                    thread.start();
                                } else {
                                    // Both branches start StateExchangeErrorThread; the only
                                    // difference is that an exchange in progress is marked
                                    // finished first.
                                    if (owner.manager.isExchanging) {
                                        owner.manager.isExchanging = false;
                                        thread = new StateExchangeErrorThread(this);
                                        thread.start();
                                    } else {
                                        thread = new StateExchangeErrorThread(this);
                                        thread.start();
                                    }
                                }
                                return;
                            }
                            break;

                        case 6: // '\006'
                            // Type 83 confirms the shutdown: the ACK timer is stopped and
                            // mShutDownCondition is opened to release the thread waiting for it.
                            if (recvCommData.getType() == 83) {
                                BluetoothLog.e("BluetoothCommManager", "shutdown success!");
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                owner.manager.mSendingLock.unlock();
                                owner.manager.mShutDownCondition.open();
                            } else {
                                BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
                                // Same counting as for cancel. The first and second failures
                                // resend the shutdown frame with a 1000 ms timer, and the third
                                // opens mShutDownCondition anyway so the waiting thread is not
                                // left blocked.
                                owner.manager.mShutDownCount++;
                                if (owner.manager.mShutDownCount > 2) {
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    owner.manager.mSendingLock.unlock();
                                    owner.manager.mShutDownCondition.open();
                                } else {
                                    owner.manager.mAckTimeout = 1000L;
                                    CommData commData = new CommData((byte) 83, null);
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    owner.manager.mWaitAckTimeoutTimer = new Timer();
                                    owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                            owner.manager.mAckTimeout);
                                    owner.manager.exchangeData(commData);
                                    // The lock is released here because every path out of the
                                    // shutdown state returns below rather than reaching the final
                                    // unlock.
                                    owner.manager.mSendingLock.unlock();
                                }
                            }
                            // Whatever the shutdown's outcome, a download in progress is ended
                            // with DOWNLOAD_ERROR.
                            if (owner.manager.downloadFlag) {
                                owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                owner.manager.mDownLoadCondition.open();
                                BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--7");
                            }
                            return;

                        default:
                            return;
                    }
                    break;

                case 20: // '\024'
                    BluetoothLog.e("BluetoothCommManager", "ctrl thread--disconnect,deviceState="
                            + owner.manager.getDeviceState());
                    // The same monitor guards the reconnect in the timeout path, so a disconnect
                    // and that reconnect never run their close and reopen steps at the same time.
                    synchronized (owner.manager.reconnectObjectLock) {
                        // The state at the time of the disconnect is saved in mDeviceState_temp.
                        // After the switch, that saved value decides whether to reconnect or to
                        // report the link as lost.
                        switch (owner.manager.getDeviceState()) {
                            case 0: // '\0'
                                // State 0 has nothing to tear down. Only the saved state is set
                                // and the lock released.
                                owner.manager.mDeviceState_temp = 0;
                                owner.manager.mSendingLock.unlock();
                                break;

                            case 2: // '\002'
                                // When the device is still open, the setup and exchange threads
                                // are cancelled, the references to this handler and its thread are
                                // dropped, and the unpack looper and this handler's own looper are
                                // quit. Looper.quit discards pending messages, so no further
                                // messages are handled after this one.
                                if (owner.manager.mOpenState) {
                                    if (owner.manager.mSetupConnectionThread != null) {
                                        owner.manager.mSetupConnectionThread.cancel();
                                        owner.manager.mSetupConnectionThread = null;
                                    }
                                    if (owner.manager.mExchangeThread != null) {
                                        owner.manager.mExchangeThread.cancel();
                                        owner.manager.mExchangeThread = null;
                                    }
                                    // Only the manager's references are cleared here; this method
                                    // keeps running to the end on the quitting looper.
                                    owner.manager.mCtrlHandler = null;
                                    owner.manager.mCtrlThread = null;
                                    if (owner.manager.mUnpackDataHandler != null) {
                                        // Pending what-0 messages are removed from the unpack
                                        // handler before its looper is quit.
                                        owner.manager.mUnpackDataHandler.removeMessages(0);
                                        owner.manager.mUnpackDataHandler.getLooper().quit();
                                        owner.manager.mUnpackDataHandler = null;
                                        owner.manager.mUnpackDataThread = null;
                                    }
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    // This call quits the looper of this handler's own thread.
                                    getLooper().quit();
                                    owner.manager.mDeviceState_temp = 2;
                                    owner.manager.mSendingLock.unlock();
                                } else {
                                    BluetoothLog.e("BluetoothCommManager",
                                            "already closed device");
                                    owner.manager.mSendingLock.unlock();
                                }
                                break;

                            case 4: // '\004'
                                if (owner.manager.mOpenState) {
                                    if (owner.manager.mSetupConnectionThread != null) {
                                        owner.manager.mSetupConnectionThread.cancel();
                                        owner.manager.mSetupConnectionThread = null;
                                    }
                                    if (owner.manager.mExchangeThread != null) {
                                        owner.manager.mExchangeThread.cancel();
                                        owner.manager.mExchangeThread = null;
                                    }
                                    owner.manager.mCtrlHandler = null;
                                    owner.manager.mCtrlThread = null;
                                    if (owner.manager.mUnpackDataHandler != null) {
                                        owner.manager.mUnpackDataHandler.removeMessages(0);
                                        owner.manager.mUnpackDataHandler.getLooper().quit();
                                        owner.manager.mUnpackDataHandler = null;
                                        owner.manager.mUnpackDataThread = null;
                                    }
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    getLooper().quit();
                                    owner.manager.mSendingLock.unlock();
                                    owner.manager.mDeviceState_temp = 4;
                                } else {
                                    BluetoothLog.e("BluetoothCommManager",
                                            "already closed device");
                                    owner.manager.mSendingLock.unlock();
                                }
                                break;

                            case 3: // '\003'
                                if (owner.manager.mOpenState) {
                                    if (owner.manager.mSetupConnectionThread != null) {
                                        owner.manager.mSetupConnectionThread.cancel();
                                        owner.manager.mSetupConnectionThread = null;
                                    }
                                    if (owner.manager.mExchangeThread != null) {
                                        owner.manager.mExchangeThread.cancel();
                                        owner.manager.mExchangeThread = null;
                                    }
                                    owner.manager.mCtrlHandler = null;
                                    owner.manager.mCtrlThread = null;
                                    if (owner.manager.mUnpackDataHandler != null) {
                                        owner.manager.mUnpackDataHandler.removeMessages(0);
                                        owner.manager.mUnpackDataHandler.getLooper().quit();
                                        owner.manager.mUnpackDataHandler = null;
                                        owner.manager.mUnpackDataThread = null;
                                    }
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    BluetoothLog.w("BluetoothCommManager", "send open 7");
                                    // Only the sending state also opens the send condition, so a
                                    // sender blocked on the frame in flight wakes up before the
                                    // reconnect is attempted.
                                    owner.manager.mSendFrameBlockConditione.open();
                                    getLooper().quit();
                                    owner.manager.mSendingLock.unlock();
                                    owner.manager.mDeviceState_temp = 3;
                                } else {
                                    BluetoothLog.e("BluetoothCommManager",
                                            "already closed device");
                                    owner.manager.mSendingLock.unlock();
                                }
                                break;

                            case 5: // '\005'
                                if (owner.manager.mOpenState) {
                                    if (owner.manager.mSetupConnectionThread != null) {
                                        owner.manager.mSetupConnectionThread.cancel();
                                        owner.manager.mSetupConnectionThread = null;
                                    }
                                    if (owner.manager.mExchangeThread != null) {
                                        owner.manager.mExchangeThread.cancel();
                                        owner.manager.mExchangeThread = null;
                                    }
                                    owner.manager.mCtrlHandler = null;
                                    owner.manager.mCtrlThread = null;
                                    if (owner.manager.mUnpackDataHandler != null) {
                                        owner.manager.mUnpackDataHandler.removeMessages(0);
                                        owner.manager.mUnpackDataHandler.getLooper().quit();
                                        owner.manager.mUnpackDataHandler = null;
                                        owner.manager.mUnpackDataThread = null;
                                    }
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    getLooper().quit();
                                    owner.manager.mSendingLock.unlock();
                                    owner.manager.mDeviceState_temp = 5;
                                } else {
                                    BluetoothLog.e("BluetoothCommManager",
                                            "already closed device");
                                    owner.manager.mSendingLock.unlock();
                                }
                                break;

                            case 6: // '\006'
                                // A disconnect during shutdown counts as a finished shutdown: the
                                // timer is stopped and the shutdown waiter is released.
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                owner.manager.mSendingLock.unlock();
                                owner.manager.mShutDownCondition.open();
                                owner.manager.mDeviceState_temp = 6;
                                break;

                            case 1: // '\001'
                                // A disconnect during connection setup marks the setup as failed
                                // and wakes the thread waiting on mSetupConnectionCondition.
                                owner.manager.mSetupConnectionSuccess = false;
                                owner.manager.mSendingLock.unlock();
                                owner.manager.mSetupConnectionCondition.open();
                                owner.manager.mDeviceState_temp = 1;
                                break;
                        }
                        // In master-slave mode a reconnect is tried when the link dropped while
                        // sending or receiving (saved state 3 or 4). In duplex mode it is tried
                        // only for state 3. Any other saved state reports the disconnect and
                        // closes all resources.
                        if (owner.manager.commMode == 0) {
                            BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDeviceState_temp ="
                                    + owner.manager.mDeviceState_temp);
                            // Master-slave: saved states other than 3 and 4 stop the exchange and
                            // hand the disconnect to a notifier thread before closeResource runs.
                            if (owner.manager.mDeviceState_temp != 4
                                    && owner.manager.mDeviceState_temp != 3) {
                                if (owner.manager.commMode == 0) {
                                    if (owner.manager.isExchanging) {
                                        owner.manager.isExchanging = false;
                                    }
                                    thread = new MasterSlaveDisconnectThread(this);
                                    thread.start();
                                } else if (owner.manager.commMode == 1) {
                                    thread = new DuplexDisconnectThread(this);
                                    thread.start();
                                }
                                owner.manager.closeResource();
                            } else {
                                // The saved state is copied before closeResourceForReconnect and
                                // openDeviceForReconnect run, then written back if the reopen
                                // succeeds.
                                int nDeviceState = owner.manager.mDeviceState_temp;
                                owner.manager.closeResourceForReconnect();
                                int ret = owner.manager.openDeviceForReconnect(owner.manager.identifiers);
                                if (ret >= 0) {
                                    BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--not send data again--");
                                    BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState="
                                            + nDeviceState);
                                    // After a successful reopen the device returns to its state
                                    // before the disconnect. Nothing is sent again unless that
                                    // state was 3.
                                    owner.manager.setDeviceState(nDeviceState);
                                    // A send that was in flight is repeated with its original
                                    // number (counter back 8, then restored), and reconnected is
                                    // set so the timeout path takes its after-reconnect steps on
                                    // the next timeout.
                                    if (nDeviceState == 3) {
                                        if (owner.manager.commdata == null) {
                                            BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
                                        } else {
                                            try {
                                                owner.manager.commdata.getFrameNum();
                                                owner.manager.setDeviceState(3);
                                                BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
                                                int framnum_temp = FrameUtil.getSendFrameNumber();
                                                FrameUtil.setSendFrameNumber((short) (framnum_temp - 8));
                                                BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                                    owner.manager.mWaitAckTimeoutTimer = null;
                                                }
                                                owner.manager.mWaitAckTimeoutTimer = new Timer();
                                                owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                                        owner.manager.mAckTimeout);
                                                owner.manager.exchangeData(owner.manager.commdata);
                                                FrameUtil.setSendFrameNumber((short) framnum_temp);
                                                owner.manager.reconnected = true;
                                            } catch (NullPointerException nullEx) {
                                                BluetoothLog
                                                        .e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
                                            }
                                        }
                                    }
                                } else {
                                    // A negative result from openDeviceForReconnect counts as a
                                    // failed reconnect: both timers are stopped, and the failure
                                    // goes to the downloader or the mode's notifier.
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    if (owner.manager.mWaitDataTimeoutTimer != null) {
                                        owner.manager.mWaitDataTimeoutTimer.cancel();
                                        owner.manager.mWaitDataTimeoutTimer = null;
                                    }

                                    if (owner.manager.downloadFlag) {
                                        owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        owner.manager.mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");
                                        thread = new DownloadErrorMinus11Thread(this);
                                    } else if (owner.manager.commMode == 0) {
                                        if (owner.manager.isExchanging) {
                                            owner.manager.isExchanging = false;
                                        }
                                        thread = new ReconnectFailedNotifier(this);
                                    } else if (owner.manager.commMode == 1) {
                                        thread = new DuplexReopenFailThread(this);
                                    } else {
                                        return;
                                    }
                                    thread.start();
                                }
                            }
                        } else if (owner.manager.commMode == 1) {
                            // Duplex mode reconnects only when the disconnect came in the sending
                            // state. The steps for success and failure follow the master-slave
                            // branch, with duplex notifier threads.
                            BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDeviceState_temp="
                                    + owner.manager.mDeviceState_temp);
                            if (owner.manager.mDeviceState_temp != 3) {
                                if (owner.manager.commMode == 0) {
                                    if (owner.manager.isExchanging) {
                                        owner.manager.isExchanging = false;
                                    }
                                    thread = new MasterSlaveDisconnectNotifyThread(this);
                                    thread.start();
                                } else if (owner.manager.commMode == 1) {
                                    thread = new DuplexDisconnectNotifyThread(this);
                                    thread.start();
                                }
                                owner.manager.closeResource();
                            } else {
                                // Same save, close, reopen and restore sequence as in master-slave
                                // mode.
                                int nDeviceState = owner.manager.mDeviceState_temp;
                                owner.manager.closeResourceForReconnect();
                                int ret = owner.manager.openDeviceForReconnect(owner.manager.identifiers);
                                if (ret >= 0) {
                                    BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--not send data again--");
                                    BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="
                                            + nDeviceState);
                                    owner.manager.setDeviceState(nDeviceState);
                                    if (nDeviceState == 3) {
                                        if (owner.manager.commdata == null) {
                                            BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--1");
                                        } else {
                                            try {
                                                owner.manager.commdata.getFrameNum();
                                                owner.manager.setDeviceState(3);
                                                BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--timeout, resend data");
                                                int framnum_temp = FrameUtil.getSendFrameNumber();
                                                FrameUtil.setSendFrameNumber((short) (framnum_temp - 8));
                                                BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--resend data framNumber=" + FrameUtil.getSendFrameNumber());
                                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                                    owner.manager.mWaitAckTimeoutTimer = null;
                                                }
                                                owner.manager.mWaitAckTimeoutTimer = new Timer();
                                                owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                                        owner.manager.mAckTimeout);
                                                owner.manager.exchangeData(owner.manager.commdata);
                                                FrameUtil.setSendFrameNumber((short) framnum_temp);
                                                owner.manager.reconnected = true;
                                            } catch (NullPointerException nullEx) {
                                                BluetoothLog
                                                        .e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--2");
                                            }
                                        }
                                    }
                                } else {
                                    // The failed reopen in duplex mode stops both timers before
                                    // reporting.
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    if (owner.manager.mWaitDataTimeoutTimer != null) {
                                        owner.manager.mWaitDataTimeoutTimer.cancel();
                                        owner.manager.mWaitDataTimeoutTimer = null;
                                    }

                                    if (owner.manager.downloadFlag) {
                                        owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        owner.manager.mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
                                        thread = new ChannelDownloadErrorThread(this);
                                    } else if (owner.manager.commMode == 0) {
                                        if (owner.manager.isExchanging) {
                                            owner.manager.isExchanging = false;
                                        }
                                        thread = new MasterSlaveReopenFailThread(this);
                                    } else if (owner.manager.commMode == 1) {
                                        thread = new DuplexReopenFailNotifyThread(this);
                                    } else {
                                        return;
                                    }
                                    thread.start();
                                }
                            }
                        } else {
                            return;
                        }
                    }
                    return;

                default:
                    // Built with code 8 and a generic text, then given msg.arg1 as its code, and
                    // autoDespriction is called with the same value. It is passed to
                    // ErrorCallbackThread only from the receiving state.
                    ResultCode errorCallback = new ResultCode(8, "Unknown Error, call closeResource and open device again.");
                    errorCallback.setCode(msg.arg1);
                    errorCallback.autoDespriction(msg.arg1);
                    // Holds the number of the frame being parsed when a format error hit, so the
                    // NAK below can answer it. It stays 0 for other error codes.
                    int framNum = 0;
                    // A frame format error resets the unpacker so parsing can start again at the
                    // next STX.
                    if (msg.arg1 == 7) {
                        BluetoothLog.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
                        // The sending lock is released while unpackObjectLock_data is held and
                        // taken back afterwards, so this handler never holds both locks at once.
                        owner.manager.mSendingLock.unlock();
                        synchronized (owner.manager.unpackObjectLock_data) {
                            owner.manager.curUnpackState = FrameState.STX;
                            owner.manager.rawDataList.clear();
                            owner.manager.dataList.clear();
                            // Read before commFrame is replaced, because the new frame no longer
                            // has the number of the damaged one.
                            framNum = owner.manager.commFrame.getFrameNumber();
                            BluetoothLog.e("BluetoothCommManager", "ctrlThead--FRAMEFORMAT ERROR,frameNum =" + framNum);
                            owner.manager.commFrame = new CommFrame();
                            owner.manager.calcLRC = 0;
                        }
                        owner.manager.mSendingLock.lock();
                    }
                    BluetoothLog.w("BluetoothCommManager", "DeviceState=" + owner.manager.getDeviceState());
                    // A second dispatch on device state decides what the error means. States 0 and
                    // 1 ignore it.
                    switch (owner.manager.getDeviceState()) {
                        case 0: // '\0'
                        case 1: // '\001'
                            break;

                        case 2: // '\002'
                            // In the connected state only a format error that came with lrcError
                            // set is answered, with a NAK. Other format errors are dropped.
                            if (msg.arg1 == 7) {
                                BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--lrcError=" + owner.manager.lrcError);
                                if (owner.manager.lrcError) {
                                    BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--LRC ERROR,send NAK");
                                    CommData commData = new CommData((byte) 78, null);
                                    int framnum_temp = FrameUtil.getSendFrameNumber();
                                    // The NAK is numbered one past the damaged frame, the same way
                                    // ACKs are numbered. Example: a frame numbered 41 that failed
                                    // its LRC check gets NAK 42. lrcError is then cleared so the
                                    // same failure is not answered twice.
                                    framNum++;
                                    FrameUtil.setSendFrameNumber((short) framNum);
                                    owner.manager.exchangeData(commData);
                                    FrameUtil.setSendFrameNumber((short) framnum_temp);
                                    owner.manager.lrcError = false;
                                }
                            } else {
                                // Any other error in the connected state stops the ACK timer. A
                                // download is ended with DOWNLOAD_ERROR and no callback thread
                                // starts.
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                owner.manager.mSendingLock.unlock();
                                if (owner.manager.downloadFlag) {
                                    owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                    owner.manager.mDownLoadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--9");
                                    return;
                                }
                                return;
                            }
                            break;

                        case 3: // '\003'
                            // Code 14 while sending in master-slave mode during an exchange ends
                            // that exchange with a timeout notice. The resend steps below still
                            // run for this and every other error code in state 3.
                            if (msg.arg1 == 14) {
                                BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_SENDING");
                                if (!owner.manager.downloadFlag && owner.manager.commMode == 0) {
                                    if (owner.manager.isExchanging) {
                                        owner.manager.isExchanging = false;
                                        thread = new ChannelTimeoutThread(this);
                                        thread.start();
                                    }
                                }
                            }
                            // Timeout escalation. While not yet reconnected, up to three resends
                            // are made, each raising repeatCount. After that the link is closed
                            // and reopened once and the frame resent, which sets reconnected.
                            // After a reconnect, one more resend is allowed, and the next failure
                            // disconnects.
                            if (owner.manager.repeatCount < 3 && !owner.manager.reconnected) {
                                BluetoothLog.e("BluetoothCommManager", "timeout, resend data");
                                // Same resend steps as for a NAK: the counter is moved back 8 to
                                // send commData with its old number, then restored after a new ACK
                                // timer is armed.
                                int framnum_temp = FrameUtil.getSendFrameNumber();
                                FrameUtil.setSendFrameNumber((short) (framnum_temp - 8));
                                BluetoothLog.e("BluetoothCommManager", "resend data framNumber="
                                        + FrameUtil.getSendFrameNumber());
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                owner.manager.mWaitAckTimeoutTimer = new Timer();
                                owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                        owner.manager.mAckTimeout);
                                owner.manager.exchangeData(owner.manager.commdata);
                                FrameUtil.setSendFrameNumber((short) framnum_temp);
                                owner.manager.repeatCount++;
                            } else if (!owner.manager.reconnected) {
                                // The fourth failure without a reconnect resets the counter and
                                // the send and releases the sender before reconnecting.
                                owner.manager.repeatCount = 0;
                                owner.manager.resetSendVar();
                                BluetoothLog.w("BluetoothCommManager",
                                        "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
                                BluetoothLog.w("BluetoothCommManager", "send open 7");
                                owner.manager.mSendFrameBlockConditione.open();
                                int ret;
                                // The sending lock is released across the close and reopen, which
                                // run under reconnectObjectLock like the disconnect branch, and is
                                // taken again before the result is handled.
                                owner.manager.mSendingLock.unlock();
                                synchronized (owner.manager.reconnectObjectLock) {
                                    owner.manager.closeResourceForReconnect();
                                    ret = owner.manager.openDeviceForReconnect(owner.manager.identifiers);
                                }
                                if (ret < 0) {
                                    // Taken again so that the break leads into the final unlock.
                                    owner.manager.mSendingLock.lock();
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    if (owner.manager.mWaitDataTimeoutTimer != null) {
                                        owner.manager.mWaitDataTimeoutTimer.cancel();
                                        owner.manager.mWaitDataTimeoutTimer = null;
                                    }
                                    // When the reopen fails, the send ends as a download error or
                                    // as a disconnect notice, and break leaves the switch through
                                    // the final unlock.
                                    if (owner.manager.downloadFlag) {
                                        owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        owner.manager.mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--10");
                                        thread = new ChannelDownloadErrorNotifyThread(this);
                                    } else {
                                        if (owner.manager.isExchanging) {
                                            owner.manager.isExchanging = false;
                                        }
                                        thread = new ChannelDisconnectedThread2(this);
                                    }
                                    thread.start();
                                    break;
                                }

                                owner.manager.mSendingLock.lock();
                                // Nothing is resent unless the reopened device reports mOpenState.
                                // The resend here does not raise reconnectSendRepeatCount, so one
                                // more resend is still allowed after it.
                                if (owner.manager.mOpenState) {
                                    owner.manager.setDeviceState(3);
                                    BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
                                    int framnum_temp = FrameUtil.getSendFrameNumber();
                                    FrameUtil.setSendFrameNumber((short) (framnum_temp - 8));
                                    BluetoothLog.e("BluetoothCommManager", "reconnect successful--resend data framNumber="
                                            + FrameUtil.getSendFrameNumber());
                                    if (owner.manager.mWaitAckTimeoutTimer != null) {
                                        owner.manager.mWaitAckTimeoutTimer.cancel();
                                        owner.manager.mWaitAckTimeoutTimer = null;
                                    }
                                    owner.manager.mWaitAckTimeoutTimer = new Timer();
                                    owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                            owner.manager.mAckTimeout);
                                    owner.manager.exchangeData(owner.manager.commdata);
                                    FrameUtil.setSendFrameNumber((short) framnum_temp);
                                    BluetoothLog.w("BluetoothCommManager", "set reconnected=true--1");
                                    owner.manager.reconnected = true;
                                }
                            } else if (owner.manager.reconnectSendRepeatCount >= 1) {
                                // After a reconnect, the second failed resend ends everything.
                                // Example: the frame is resent on reconnect, the next timeout
                                // resends it again and sets the count to 1, and the timeout after
                                // that arrives here.
                                owner.manager.reconnectSendRepeatCount = 0;
                                owner.manager.resetSendVar();
                                BluetoothLog.w("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");
                                owner.manager.mSendFrameBlockConditione.open();
                                // The device drops to state 0, and the broadcast thread and the
                                // connection-state receiver are shut down before the failure is
                                // reported.
                                owner.manager.setDeviceState(0);
                                owner.manager.reconnected = false;
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                if (owner.manager.mWaitDataTimeoutTimer != null) {
                                    owner.manager.mWaitDataTimeoutTimer.cancel();
                                    owner.manager.mWaitDataTimeoutTimer = null;
                                }
                                if (owner.manager.broadcastThreadConnect != null) {
                                    owner.manager.broadcastThreadConnect.quit();
                                    owner.manager.broadcastThreadConnect = null;
                                } else {
                                    BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                                }
                                BluetoothLog.w("BluetoothCommManager", "ctrlThread()--ConnectStateReceiverRegistered="
                                        + owner.manager.ConnectStateReceiverRegistered);
                                // unregisterReceiver throws IllegalArgumentException when the
                                // receiver is not registered; that case is logged and the flag is
                                // left as it was.
                                if (owner.manager.ConnectStateReceiverRegistered) {
                                    try {
                                        BluetoothManager.mContext.unregisterReceiver(owner.manager.bluetoothConnectStateRequest);
                                        owner.manager.ConnectStateReceiverRegistered = false;
                                    } catch (IllegalArgumentException illegaEx) {
                                        BluetoothLog.w("BluetoothCommManager", "Receiver not registered--14--");
                                    } catch (Exception ex) {
                                        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--60--");
                                    }
                                }
                                BluetoothLog.e("BluetoothCommManager", "reconnect--send reach max 2, set STATE_DISCONNECT");
                                if (owner.manager.downloadFlag) {
                                    owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                    owner.manager.mDownLoadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--11");
                                    thread = new DownloadErrorMinus11Thread2(this);
                                } else {
                                    if (owner.manager.isExchanging) {
                                        owner.manager.isExchanging = false;
                                    }
                                    thread = new ChannelDisconnectedErrorThread(this);
                                }
                                thread.start();
                                // closeResource runs without the sending lock, which is then taken
                                // again so the break reaches the single final unlock.
                                owner.manager.mSendingLock.unlock();
                                owner.manager.closeResource();
                                owner.manager.mSendingLock.lock();
                            } else {
                                // Reached after a reconnect while reconnectSendRepeatCount is 0:
                                // one extra resend with the old frame number, counted so that the
                                // next timeout gives up.
                                BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
                                int framnum_temp = FrameUtil.getSendFrameNumber();
                                FrameUtil.setSendFrameNumber((short) (framnum_temp - 8));
                                BluetoothLog.e("BluetoothCommManager", "reconnect successful--resend data framNumber="
                                        + FrameUtil.getSendFrameNumber());
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                owner.manager.mWaitAckTimeoutTimer = new Timer();
                                owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                        owner.manager.mAckTimeout);
                                owner.manager.exchangeData(owner.manager.commdata);
                                FrameUtil.setSendFrameNumber((short) framnum_temp);
                                owner.manager.reconnectSendRepeatCount++;
                            }
                            break;

                        case 4: // '\004'
                            // The receiving state answers an LRC format error with a NAK numbered
                            // one past the damaged frame, as in the connected state.
                            if (msg.arg1 == 7) {
                                BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--lrcError=" + owner.manager.lrcError);
                                if (owner.manager.lrcError) {
                                    BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--LRC ERROR,send NAK");
                                    CommData commData = new CommData((byte) 78, null);
                                    int framnum_temp = FrameUtil.getSendFrameNumber();
                                    framNum++;
                                    FrameUtil.setSendFrameNumber((short) framNum);
                                    owner.manager.exchangeData(commData);
                                    FrameUtil.setSendFrameNumber((short) framnum_temp);
                                    owner.manager.lrcError = false;
                                }
                            } else {
                                // Any other error while receiving aborts the wait: the send is
                                // reset, both timers are stopped and the lock is released, since
                                // every path here returns.
                                owner.manager.resetSendVar();
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                if (owner.manager.mWaitDataTimeoutTimer != null) {
                                    owner.manager.mWaitDataTimeoutTimer.cancel();
                                    owner.manager.mWaitDataTimeoutTimer = null;
                                }
                                owner.manager.mSendingLock.unlock();
                                // A wait-data timeout (14) marks a download as DOWNLOAD_TIMEOUT
                                // rather than DOWNLOAD_ERROR. In master-slave mode it ends an
                                // exchange in progress with TimeoutThread. In duplex mode nothing
                                // is reported.
                                if (msg.arg1 == 14) {
                                    BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_RECVING");
                                    if (owner.manager.downloadFlag) {
                                        owner.manager.mDownloadState = DownLoadState.DOWNLOAD_TIMEOUT;
                                        owner.manager.mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--12");
                                    } else {
                                        BluetoothLog.w("BluetoothCommManager", "ctrlThead:timeout,commMode="
                                                + owner.manager.commMode + ",isExchanging="
                                                + owner.manager.isExchanging);
                                        if (owner.manager.commMode == 0) {
                                            if (owner.manager.isExchanging) {
                                                owner.manager.isExchanging = false;
                                                thread = new TimeoutThread(this);
                                                thread.start();
                                            } else {
                                                return;
                                            }
                                        } else {
                                            return;
                                        }
                                    }
                                } else {
                                    if (owner.manager.downloadFlag) {
                                        owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                        owner.manager.mDownLoadCondition.open();
                                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--13");
                                        thread = new CtrlDownloadErrorMinus100Thread(this);
                                        thread.start();
                                    } else {
                                        if (owner.manager.isExchanging) {
                                            owner.manager.isExchanging = false;
                                        }
                                        // Error code 5 ends the exchange without starting any
                                        // error callback. Other codes get ErrorCallbackThread with
                                        // the ResultCode built above.
                                        if (errorCallback.getCode() == 5) {
                                            return;
                                        }

                                        thread = new ErrorCallbackThread(this, errorCallback);
                                        thread.start();
                                    }
                                }
                                return;
                            }
                            break;

                        case 5: // '\005'
                            BluetoothLog.e("BluetoothCommManager", "2--cancel failed!");
                            BluetoothLog.e("BluetoothCommManager", "2--mCancelCount=" + owner.manager.mCancelCount);
                            // While cancelling, any error counts as a failed cancel, using the
                            // same mCancelCount as the frame path: two more cancel frames with a
                            // 1000 ms timer, then failure on the third.
                            owner.manager.mCancelCount++;
                            // Giving up here also stops the data timer. The failure goes to
                            // DownloadErrorTenThread during a download, and otherwise to
                            // CancelFailedNotifier after the exchange is marked finished.
                            if (owner.manager.mCancelCount > 2) {
                                owner.manager.resetSendVar();
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                if (owner.manager.mWaitDataTimeoutTimer != null) {
                                    owner.manager.mWaitDataTimeoutTimer.cancel();
                                    owner.manager.mWaitDataTimeoutTimer = null;
                                }
                                owner.manager.mSendingLock.unlock();
                                BluetoothLog.e("BluetoothCommManager", "2--Cancel repeat>2, return failed");
                                if (owner.manager.downloadFlag) {
                                    owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                    owner.manager.mDownLoadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--14");
                                    thread = new DownloadErrorTenThread(this);
                                } else {
                                    if (owner.manager.isExchanging) {
                                        owner.manager.isExchanging = false;
                                    }
                                    thread = new CancelFailedNotifier(this);
                                }
                                thread.start();
                                return;
                            } else {
                                BluetoothLog.e("BluetoothCommManager", "2--repeat send Cancel ");
                                // Lowers the shared ACK timeout to 1000 ms before re-arming, as
                                // the frame path does for cancel retries.
                                owner.manager.mAckTimeout = 1000L;
                                CommData commData = new CommData((byte) 67, null);
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                owner.manager.mWaitAckTimeoutTimer = new Timer();
                                owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                        owner.manager.mAckTimeout);
                                owner.manager.exchangeData(commData);
                            }
                            break;

                        case 6: // '\006'
                            BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
                            // Errors during shutdown share mShutDownCount with the frame path:
                            // retries on the first and second failure, and on the third the
                            // shutdown waiter is released and any download is ended with
                            // DOWNLOAD_ERROR.
                            owner.manager.mShutDownCount++;
                            if (owner.manager.mShutDownCount > 2) {
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                if (owner.manager.mWaitDataTimeoutTimer != null) {
                                    owner.manager.mWaitDataTimeoutTimer.cancel();
                                    owner.manager.mWaitDataTimeoutTimer = null;
                                }
                                owner.manager.mSendingLock.unlock();
                                owner.manager.mShutDownCondition.open();
                                // These paths return after unlocking above, so they do not reach
                                // the final unlock.
                                if (owner.manager.downloadFlag) {
                                    owner.manager.mDownloadState = DownLoadState.DOWNLOAD_ERROR;
                                    owner.manager.mDownLoadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--15");
                                    return;
                                } else {
                                    if (owner.manager.isExchanging) {
                                        owner.manager.isExchanging = false;
                                    }
                                    return;
                                }
                            } else {
                                // A shutdown retry sends frame type 83 again with a 1000 ms ACK
                                // timer and keeps the device in the shutdown state.
                                owner.manager.mAckTimeout = 1000L;
                                CommData commData = new CommData((byte) 83, null);
                                if (owner.manager.mWaitAckTimeoutTimer != null) {
                                    owner.manager.mWaitAckTimeoutTimer.cancel();
                                    owner.manager.mWaitAckTimeoutTimer = null;
                                }
                                owner.manager.mWaitAckTimeoutTimer = new Timer();
                                owner.manager.mWaitAckTimeoutTimer.schedule(owner.manager.new AckTimeoutTask(),
                                        owner.manager.mAckTimeout);
                                owner.manager.exchangeData(commData);
                            }
                            break;

                        default:
                            return;
                    }
                    break;
            }
            // Shared release for every path that leaves the switches by break. The lock was either
            // held throughout or taken back after a temporary release.
            owner.manager.mSendingLock.unlock();
        }
}
