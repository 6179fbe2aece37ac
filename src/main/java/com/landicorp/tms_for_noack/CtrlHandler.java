/*
 * Runs the control logic of a framed link protocol on a Looper thread, driven by Messages whose
 * arg1 holds a result code and, for code 0, whose obj holds a received L_CommData. Each message is
 * handled under the shared download object's mSendingLock, and the reaction depends on that
 * object's current device state. The handler resends the stored frame, or sends ACK (type 65) and
 * NAK (type 78) frames through exchangeData under a temporarily overridden send frame number. It
 * also cancels or rearms the ack and data timeout timers and reports outcomes through
 * mDownloadState and by opening the shared condition objects. Code 20 tears down the worker
 * threads and quits this handler's own looper.
 */
package com.landicorp.tms_for_noack;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;

/**
 * Holds no state of its own: every counter, timer, lock and flag it reads or changes lives on
 * context.download and is shared with the threads that own those objects.
 */
class CtrlHandler extends Handler {

    /**
     * Gives access, through its download field, to the object whose protocol state this handler
     * drives; it is set once and never replaced.
     */
    final L_landiDownload.CtrlContext context;

    /**
     * The no-argument Handler constructor binds to the Looper of the calling thread, so this must
     * be constructed on the control thread after its Looper is prepared; the getLooper().quit()
     * calls below stop that same looper.
     */
    CtrlHandler(L_landiDownload.CtrlContext context1) {
        super();
        context = context1;
    }

    // 连接线程中，处理数据
    @Override
    public void handleMessage(Message msg) {
        L_BluetoothLog.e("landiDownload", "CtrlThread handleMessage result:" + msg.arg1);
        // Taken before any shared state is read. Each path that breaks out of the outer switch
        // releases it at the final unlock, and each path that releases it earlier returns instead,
        // so the lock is not released twice.
        context.download.mSendingLock.lock();
        L_BluetoothLog.e("landiDownload", "CtrlThread  lock 1");
        // arg1 0 delivers a received frame, 20 requests disconnect handling, and every other value
        // is treated as a failure of the current exchange in the default branch.
        switch (msg.arg1) {
            default: {
                L_ResultCode rc = new L_ResultCode(8, "Unknown Error, call closeResource and open device again.");
                rc.setCode(msg.arg1);
                rc.autoDespriction(msg.arg1);
                // num stays 0 unless arg1 is 7; in that case it takes the number of the partly
                // assembled frame that is thrown away, and the NAK below is numbered from it.
                int num = 0;
                if (msg.arg1 == 7) {
                    L_BluetoothLog.e("landiDownload", "ctrlThead--FRAMEFORMAT ERROR,code=" + msg.arg1);
                    // The sending lock is released for the duration of the reset, so it is not
                    // held while this thread waits for unpackObjectLock_data. It is taken again
                    // right after, which keeps the lock count the final unlock expects.
                    context.download.mSendingLock.unlock();
                    synchronized (context.download.unpackObjectLock_data) {
                        // The receive state machine is put back to expecting the start of a frame
                        // and both byte buffers are emptied, so the next incoming byte begins a
                        // fresh frame instead of extending the discarded one.
                        context.download.curUnpackState = L_landiDownload.FrameState.STX;
                        context.download.rawDataList.clear();
                        context.download.dataList.clear();
                        num = context.download.commFrame.getFrameNumber();
                        L_BluetoothLog.e("landiDownload", "ctrlThead--FRAMEFORMAT ERROR,frameNum =" + num);
                        // A new frame object and a zero LRC accumulator complete the reset;
                        // keeping the old calcLRC would corrupt the check of the next frame.
                        context.download.commFrame = new L_CommFrame();
                        context.download.calcLRC = 0x00;
                    }
                    context.download.mSendingLock.lock();
                }
                L_BluetoothLog.w("landiDownload", "DeviceState=" + context.download.getDeviceState());
                // Same failure code, different reaction per device state: states 0 and 1 ignore
                // it, states 2 and 4 end the exchange, state 3 retries the last send, and any
                // other state returns at once.
                switch (context.download.getDeviceState()) {
                    default:
                        return;
                    // State 4 is the state a send moves to once its ACK arrives (see the ACK path
                    // below), so failures here concern an awaited reply.
                    case 4:
                        // arg1 7 with a pending lrcError only asks the peer to repeat the frame;
                        // the exchange stays open, timers keep running, and the break reaches the
                        // final unlock.
                        if (msg.arg1 == 7) {
                            L_BluetoothLog.d("landiDownload", "STATE_RECVING--lrcError=" + context.download.lrcError);
                            if (context.download.lrcError) {
                                L_BluetoothLog.d("landiDownload", "STATE_RECVING--LRC ERROR,send NAK");
                                // The NAK is numbered one past the discarded frame, e.g. discarded
                                // frame 41 gives a NAK carrying 42. The global send counter is
                                // saved and restored around the call so normal outgoing numbering
                                // is left unchanged.
                                L_CommData errorData = new L_CommData((byte) 78, null);
                                int oldFrameNum = L_FrameUtil.getSendFrameNumber();
                                L_FrameUtil.setSendFrameNumber((short) (num + 1));
                                context.download.exchangeData(errorData);
                                L_FrameUtil.setSendFrameNumber((short) oldFrameNum);
                                // Cleared so that a single bad frame produces a single NAK; a
                                // later arg1 7 without a new LRC failure sends nothing.
                                context.download.lrcError = false;
                            }
                            break;
                        }
                        // Every other code ends the receive: send variables are reset and both
                        // timers cancelled, so no late timeout can post another failure for the
                        // same exchange.
                        context.download.resetSendVar();
                        if (context.download.mWaitAckTimeoutTimer != null) {
                            context.download.mWaitAckTimeoutTimer.cancel();
                            context.download.mWaitAckTimeoutTimer = null;
                        }
                        if (context.download.mWaitDataTimeoutTimer != null) {
                            context.download.mWaitDataTimeoutTimer.cancel();
                            context.download.mWaitDataTimeoutTimer = null;
                        }
                        // Released before the outcome is published, and each path below returns,
                        // so the final unlock is not reached.
                        context.download.mSendingLock.unlock();
                        // Only arg1 14 is reported as DOWNLOAD_TIMEOUT; every other code in this
                        // state is reported as DOWNLOAD_ERROR. Both are reported only while
                        // downloadFlag is set.
                        if (msg.arg1 != 14) {
                            if (context.download.downloadFlag) {
                                context.download.mDownloadState = L_landiDownload.DownLoadState.DOWNLOAD_ERROR;
                                context.download.mDownLoadCondition.open();
                                L_BluetoothLog.d("landiDownload", "mDownLoadCondition open--13");
                                // The error notification runs on its own thread, which receives
                                // this handler, after the condition has been opened and the lock
                                // released.
                                new RecvErrorNotifyThread(this).start();
                            }
                            return;
                        }
                        L_BluetoothLog.d("landiDownload", "wait data timeout--state=STATE_RECVING");
                        if (context.download.downloadFlag) {
                            context.download.mDownloadState = L_landiDownload.DownLoadState.DOWNLOAD_TIMEOUT;
                            context.download.mDownLoadCondition.open();
                            L_BluetoothLog.d("landiDownload", "mDownLoadCondition open--12");
                            new TimeoutNotifyThread(this).start();
                            return;
                        }
                        return;
                    case 2:
                        // Same NAK handling as in state 4; only LRC-triggered format errors are
                        // answered, and the break keeps the lock for the final unlock.
                        if (msg.arg1 == 7) {
                            L_BluetoothLog.d("landiDownload", "STATE_CONNECTED--lrcError=" + context.download.lrcError);
                            if (context.download.lrcError) {
                                L_BluetoothLog.d("landiDownload", "STATE_CONNECTED--LRC ERROR,send NAK");
                                L_CommData errorData2 = new L_CommData((byte) 78, null);
                                int oldFrameNum2 = L_FrameUtil.getSendFrameNumber();
                                L_FrameUtil.setSendFrameNumber((short) (num + 1));
                                context.download.exchangeData(errorData2);
                                L_FrameUtil.setSendFrameNumber((short) oldFrameNum2);
                                context.download.lrcError = false;
                            }
                            break;
                        }
                        // In state 2 only the ack timer is cancelled before the failure is
                        // published as DOWNLOAD_ERROR; no notifier thread is started on this path.
                        if (context.download.mWaitAckTimeoutTimer != null) {
                            context.download.mWaitAckTimeoutTimer.cancel();
                            context.download.mWaitAckTimeoutTimer = null;
                        }
                        context.download.mSendingLock.unlock();
                        if (context.download.downloadFlag) {
                            context.download.mDownloadState = L_landiDownload.DownLoadState.DOWNLOAD_ERROR;
                            context.download.mDownLoadCondition.open();
                            L_BluetoothLog.d("landiDownload", "mDownLoadCondition open--9");
                            return;
                        }
                        return;
                    case 3:
                        // arg1 14 is only logged here; every failure code in state 3, including 7,
                        // falls through to the same resend logic.
                        if (msg.arg1 == 14) {
                            L_BluetoothLog.d("landiDownload", "wait data timeout--state=STATE_SENDING");
                        }
                        // repeatCount is shared with the NAK path below, so timeouts and NAKs
                        // together allow three resends of one frame: counts 0, 1 and 2 resend, and
                        // the fourth failure gives up.
                        if (context.download.repeatCount < 3) {
                            L_BluetoothLog.e("landiDownload", "timeout, resend data");
                            // The code treats the send counter minus 8 as the number of the last
                            // data frame sent, so it is rewound by 8 for the resend and restored
                            // afterwards. The resent frame then carries its original number, e.g.
                            // counter 20 resends frame 12.
                            int oldFrameNum3 = L_FrameUtil.getSendFrameNumber();
                            L_FrameUtil.setSendFrameNumber((short) (oldFrameNum3 - 8));
                            L_BluetoothLog.e("landiDownload", "resend data framNumber=" + L_FrameUtil.getSendFrameNumber());
                            if (context.download.mWaitAckTimeoutTimer != null) {
                                context.download.mWaitAckTimeoutTimer.cancel();
                                context.download.mWaitAckTimeoutTimer = null;
                            }
                            // The ack timer is replaced with a fresh AckTimeoutTask due after
                            // mAckTimeout milliseconds, so each resend gets its own full wait and
                            // the old schedule cannot fire.
                            context.download.mWaitAckTimeoutTimer = new Timer();
                            context.download.mWaitAckTimeoutTimer.schedule(context.download.new AckTimeoutTask(), context.download.mAckTimeout);
                            // commdata holds the last frame handed out for sending; the same
                            // object is sent again unchanged.
                            context.download.exchangeData(context.download.commdata);
                            L_FrameUtil.setSendFrameNumber((short) oldFrameNum3);
                            context.download.repeatCount++;
                            break;
                        }
                        // Resend budget used up: the send is abandoned, the send condition is
                        // opened, and both timers are cancelled before the error is published.
                        context.download.resetSendVar();
                        L_BluetoothLog.d("landiDownload", "STATE_SEND-reconnect--send reach max 2");
                        context.download.mSendFrameBlockConditione.open();
                        if (context.download.mWaitAckTimeoutTimer != null) {
                            context.download.mWaitAckTimeoutTimer.cancel();
                            context.download.mWaitAckTimeoutTimer = null;
                        }
                        if (context.download.mWaitDataTimeoutTimer != null) {
                            context.download.mWaitDataTimeoutTimer.cancel();
                            context.download.mWaitDataTimeoutTimer = null;
                        }
                        L_BluetoothLog.e("landiDownload", "reconnect--send reach max 2, set STATE_DISCONNECT");
                        if (context.download.downloadFlag) {
                            context.download.mDownloadState = L_landiDownload.DownLoadState.DOWNLOAD_ERROR;
                            context.download.mDownLoadCondition.open();
                            L_BluetoothLog.d("landiDownload", "mDownLoadCondition open--11");
                            new ReconnectErrorThread(this).start();
                        }
                        break;
                    // States 0 and 1 ignore failure codes; the break still reaches the final
                    // unlock.
                    case 0:
                    case 1:
                        break;
                }
                break;
            }
            case 20: {
                // Each branch records the device state at disconnect time in mDeviceState_temp
                // before or after its teardown.
                L_BluetoothLog.e("landiDownload", "ctrl thread--disconnect,deviceState=" + context.download.getDeviceState());
                switch (context.download.getDeviceState()) {
                    case 0:
                        context.download.mDeviceState_temp = 0;
                        break;
                    case 1:
                        // State 1 has nothing to tear down. It marks the connection setup as
                        // failed and opens mSetupConnectionCondition, which releases whatever
                        // waits for the setup result, and returns after unlocking itself.
                        context.download.mSetupConnectionSuccess = false;
                        context.download.mSendingLock.unlock();
                        context.download.mSetupConnectionCondition.open();
                        context.download.mDeviceState_temp = 1;
                        return;
                    case 2:
                        // mOpenState false means the device has already been closed, so no
                        // teardown is done and the break reaches the final unlock.
                        if (!context.download.mOpenState) {
                            L_BluetoothLog.e("landiDownload", "already closed device");
                            break;
                        }
                        // Teardown order: the connection and exchange threads are cancelled first
                        // so no new data is produced, then the references to this handler and its
                        // thread are cleared, then the unpack thread is stopped.
                        if (context.download.mSetupConnectionThread != null) {
                            context.download.mSetupConnectionThread.cancel();
                            context.download.mSetupConnectionThread = null;
                        }
                        if (context.download.mExchangeThread != null) {
                            context.download.mExchangeThread.cancel();
                            context.download.mExchangeThread = null;
                        }
                        // Clearing the static reference means code that finds the handler through
                        // L_landiDownload.mCtrlHandler no longer reaches this one.
                        L_landiDownload.mCtrlHandler = null;
                        context.download.mCtrlThread = null;
                        if (context.download.mUnpackDataHandler != null) {
                            // Pending what=0 messages on the unpack handler are dropped before its
                            // looper is quit, and both unpack references are cleared.
                            context.download.mUnpackDataHandler.removeMessages(0);
                            context.download.mUnpackDataHandler.getLooper().quit();
                            context.download.mUnpackDataHandler = null;
                            context.download.mUnpackDataThread = null;
                        }
                        if (context.download.mWaitAckTimeoutTimer != null) {
                            context.download.mWaitAckTimeoutTimer.cancel();
                            context.download.mWaitAckTimeoutTimer = null;
                        }
                        // Quitting this handler's own looper lets the current message finish;
                        // messages still queued behind it are discarded and no more are delivered.
                        getLooper().quit();
                        context.download.mDeviceState_temp = 2;
                        break;
                    case 3:
                        // State 3 repeats the state 2 teardown and also opens the send condition,
                        // so whatever waits on it for the frame in flight is released.
                        if (!context.download.mOpenState) {
                            L_BluetoothLog.e("landiDownload", "already closed device");
                            break;
                        }
                        if (context.download.mSetupConnectionThread != null) {
                            context.download.mSetupConnectionThread.cancel();
                            context.download.mSetupConnectionThread = null;
                        }
                        if (context.download.mExchangeThread != null) {
                            context.download.mExchangeThread.cancel();
                            context.download.mExchangeThread = null;
                        }
                        L_landiDownload.mCtrlHandler = null;
                        context.download.mCtrlThread = null;
                        if (context.download.mUnpackDataHandler != null) {
                            context.download.mUnpackDataHandler.removeMessages(0);
                            context.download.mUnpackDataHandler.getLooper().quit();
                            context.download.mUnpackDataHandler = null;
                            context.download.mUnpackDataThread = null;
                        }
                        if (context.download.mWaitAckTimeoutTimer != null) {
                            context.download.mWaitAckTimeoutTimer.cancel();
                            context.download.mWaitAckTimeoutTimer = null;
                        }
                        L_BluetoothLog.d("landiDownload", "send open 7");
                        context.download.mSendFrameBlockConditione.open();
                        getLooper().quit();
                        // Unlocked here and returned, so the final unlock is not reached.
                        context.download.mSendingLock.unlock();
                        context.download.mDeviceState_temp = 3;
                        return;
                    case 4:
                        // State 4 repeats the state 2 teardown but unlocks itself and returns.
                        if (!context.download.mOpenState) {
                            L_BluetoothLog.e("landiDownload", "already closed device");
                            break;
                        }
                        if (context.download.mSetupConnectionThread != null) {
                            context.download.mSetupConnectionThread.cancel();
                            context.download.mSetupConnectionThread = null;
                        }
                        if (context.download.mExchangeThread != null) {
                            context.download.mExchangeThread.cancel();
                            context.download.mExchangeThread = null;
                        }
                        L_landiDownload.mCtrlHandler = null;
                        context.download.mCtrlThread = null;
                        if (context.download.mUnpackDataHandler != null) {
                            context.download.mUnpackDataHandler.removeMessages(0);
                            context.download.mUnpackDataHandler.getLooper().quit();
                            context.download.mUnpackDataHandler = null;
                            context.download.mUnpackDataThread = null;
                        }
                        if (context.download.mWaitAckTimeoutTimer != null) {
                            context.download.mWaitAckTimeoutTimer.cancel();
                            context.download.mWaitAckTimeoutTimer = null;
                        }
                        getLooper().quit();
                        context.download.mSendingLock.unlock();
                        context.download.mDeviceState_temp = 4;
                        return;
                    default:
                        return;
                }
                break;
            }
            case 0: {
                // obj is expected to be an L_CommData; any other type fails this cast.
                L_CommData recvCommData = (L_CommData) msg.obj;
                // A null frame is only logged at this point; in states 0 to 2 it is then ignored
                // like any other frame.
                if (recvCommData == null) {
                    L_BluetoothLog.e("landiDownload", "recvCommData==null");
                }
                L_BluetoothLog.e("landiDownload", "Device state:" + context.download.getDeviceState());
                switch (context.download.getDeviceState()) {
                    // Frames arriving in states 0 to 2 are dropped, and the lock is released at
                    // the end.
                    case 0:
                    case 1:
                    case 2:
                        break;
                    case 3:
                        //全双工模式下在发送状态收到数据
                        if (context.download.commMode != 1 || recvCommData.getType() != 68) {
                            if (recvCommData.getType() != 65) {
                                if (recvCommData.getType() == 78) {
                                    // A NAK spends the same repeatCount budget as timeouts. When
                                    // it is used up, the counter is zeroed so the next send starts
                                    // fresh, and the send is abandoned with DOWNLOAD_ERROR.
                                    if (context.download.repeatCount >= 3) {
                                        context.download.repeatCount = 0;
                                        context.download.resetSendVar();
                                        L_BluetoothLog.w("landiDownload", "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
                                        L_BluetoothLog.w("landiDownload", "send open 3");
                                        context.download.mSendFrameBlockConditione.open();
                                        if (context.download.mWaitAckTimeoutTimer != null) {
                                            context.download.mWaitAckTimeoutTimer.cancel();
                                            context.download.mWaitAckTimeoutTimer = null;
                                        }
                                        if (context.download.mWaitDataTimeoutTimer != null) {
                                            context.download.mWaitDataTimeoutTimer.cancel();
                                            context.download.mWaitDataTimeoutTimer = null;
                                        }
                                        if (context.download.downloadFlag) {
                                            context.download.mDownloadState = L_landiDownload.DownLoadState.DOWNLOAD_ERROR;
                                            context.download.mDownLoadCondition.open();
                                            L_BluetoothLog.d("landiDownload", "mDownLoadCondition open--2");
                                            new NakNotifyThread(this).start();
                                        }
                                        break;
                                    }
                                    L_BluetoothLog.e("landiDownload", "received NAK, resend data");
                                    // A NAK within budget resends commdata exactly as the timeout
                                    // path does: counter rewound by 8, fresh ack timer, counter
                                    // restored, repeatCount incremented.
                                    int oldFrameNum4 = L_FrameUtil.getSendFrameNumber();
                                    L_FrameUtil.setSendFrameNumber((short) (oldFrameNum4 - 8));
                                    L_BluetoothLog.e("landiDownload", "resend data framNumber=" + L_FrameUtil.getSendFrameNumber());
                                    if (context.download.mWaitAckTimeoutTimer != null) {
                                        context.download.mWaitAckTimeoutTimer.cancel();
                                        context.download.mWaitAckTimeoutTimer = null;
                                    }
                                    context.download.mWaitAckTimeoutTimer = new Timer();
                                    context.download.mWaitAckTimeoutTimer.schedule(context.download.new AckTimeoutTask(), context.download.mAckTimeout);
                                    context.download.exchangeData(context.download.commdata);
                                    L_FrameUtil.setSendFrameNumber((short) oldFrameNum4);
                                    context.download.repeatCount++;
                                    break;
                                } else if (recvCommData.getType() == 68
                                        || recvCommData.getType() == 77) {
                                    L_BluetoothLog.d("landiDownload", "received data or message in sending state");
                                    // Outside commMode 1 a data frame is not accepted while
                                    // sending. Only a repeat of the last accepted frame is
                                    // re-acknowledged, numbered mRcvDataFrameNumNow + 1, so the
                                    // peer can stop resending it. Types 77, 80 and unknown types
                                    // are dropped.
                                    if (recvCommData.getType() == 68
                                            && context.download.mRcvDataFrameNumLast == recvCommData.getFrameNum()) {
                                        L_CommData ackCommData_dulpex = new L_CommData((byte) 65, null);
                                        int oldFrameNum5 = L_FrameUtil.getSendFrameNumber();
                                        L_FrameUtil.setSendFrameNumber((short) (context.download.mRcvDataFrameNumNow + 1));
                                        context.download.exchangeData(ackCommData_dulpex);
                                        L_FrameUtil.setSendFrameNumber((short) oldFrameNum5);
                                    }
                                    break;
                                } else if (recvCommData.getType() == 80) {
                                    L_BluetoothLog.d("landiDownload", "receive paramater fram in sending state,abandon");
                                    break;
                                } else {
                                    L_BluetoothLog.d("landiDownload", "unknoe commond,abandon...");
                                    break;
                                }
                            }
                            L_BluetoothLog.w("landiDownload", "received ACK:FrameNum=" + recvCommData.getFrameNum() + ",last send data framNUM=" + (L_FrameUtil.getSendFrameNumber() - 8));
                            // An ACK is accepted only if it is numbered one past the last data
                            // frame sent, i.e. the send counter minus 8, plus 1.
                            boolean isRight = false;
                            // Counter 8 or above needs no wrap: e.g. counter 20 means the last
                            // data frame was 12, so only ACK 13 is right.
                            if (!(L_FrameUtil.getSendFrameNumber() >= 0 && L_FrameUtil.getSendFrameNumber() <= 7)) {
                                if (recvCommData.getFrameNum() == (L_FrameUtil.getSendFrameNumber() - 8) + 1) {
                                    isRight = true;
                                }
                            } else {
                                // 发送帧号已回绕，按 16 位帧号还原上一帧号
                                int recvFrameNum_1 = (L_FrameUtil.getSendFrameNumber() + 65536) - 8;
                                // With counter 7 the previous frame is 65535 and its successor
                                // wraps to 0, which recvFrameNum_1 + 1 (65536) cannot express,
                                // hence the explicit check. With counter 3 the previous frame is
                                // 65531 and ACK 65532 is expected.
                                if ((recvCommData.getFrameNum() == 0 && recvFrameNum_1 == 65535) || recvCommData.getFrameNum() == recvFrameNum_1 + 1) {
                                    isRight = true;
                                }
                            }
                            if (!isRight) {
                                //重发最后一包数据
                                if (context.download.repeatCount_wrongACK < 3) {
                                    L_BluetoothLog.e("landiDownload", "received wrong ACK, resend data");
                                    int oldFrameNum6 = L_FrameUtil.getSendFrameNumber();
                                    L_FrameUtil.setSendFrameNumber((short) (oldFrameNum6 - 8));
                                    L_BluetoothLog.e("landiDownload", "resend data framNumber=" + L_FrameUtil.getSendFrameNumber());
                                    if (context.download.mWaitAckTimeoutTimer != null) {
                                        context.download.mWaitAckTimeoutTimer.cancel();
                                        context.download.mWaitAckTimeoutTimer = null;
                                    }
                                    context.download.mWaitAckTimeoutTimer = new Timer();
                                    context.download.mWaitAckTimeoutTimer.schedule(context.download.new AckTimeoutTask(), context.download.mAckTimeout);
                                    context.download.exchangeData(context.download.commdata);
                                    L_FrameUtil.setSendFrameNumber((short) oldFrameNum6);
                                    context.download.repeatCount_wrongACK++;
                                    break;
                                }
                                // Budget used up: the counter is zeroed for the next send, send
                                // variables are reset, the send condition is opened and the ack
                                // timer cancelled before DOWNLOAD_ERROR is published.
                                context.download.repeatCount_wrongACK = 0;
                                context.download.resetSendVar();
                                L_BluetoothLog.w("landiDownload", "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
                                L_BluetoothLog.w("landiDownload", "send open 9");
                                context.download.mSendFrameBlockConditione.open();
                                if (context.download.mWaitAckTimeoutTimer != null) {
                                    context.download.mWaitAckTimeoutTimer.cancel();
                                    context.download.mWaitAckTimeoutTimer = null;
                                }
                                if (context.download.downloadFlag) {
                                    context.download.mDownloadState = L_landiDownload.DownLoadState.DOWNLOAD_ERROR;
                                    context.download.mDownLoadCondition.open();
                                    L_BluetoothLog.d("landiDownload", "mDownLoadCondition open--1");
                                    new WrongAckNotifyThread(this).start();
                                }
                                break;
                            }
                            // Correct ACK: both retry counters start over, the send is marked
                            // finished, and the device moves to state 4, so the next frame or
                            // failure is handled as part of the reply.
                            context.download.repeatCount = 0;
                            context.download.repeatCount_wrongACK = 0;
                            context.download.mSendingState = false;
                            context.download.setDeviceState(4);
                            // Cancelling the ack timer here keeps a late timeout from triggering a
                            // resend of a frame already acknowledged.
                            if (context.download.mWaitAckTimeoutTimer != null) {
                                context.download.mWaitAckTimeoutTimer.cancel();
                                context.download.mWaitAckTimeoutTimer = null;
                            }
                            L_BluetoothLog.w("landiDownload", "send open 2");
                            context.download.mSendFrameBlockConditione.open();
                            context.download.repeatCount = 0;
                            // DOWNLOAD_SEND_OK is always recorded while downloadFlag is set.
                            // mDownLoadCondition is opened only when downloadSendFramFlag is also
                            // set; otherwise it stays closed until the reply frame opens it in
                            // state 4.
                            if (context.download.downloadFlag) {
                                context.download.mDownloadState = L_landiDownload.DownLoadState.DOWNLOAD_SEND_OK;
                                if (context.download.downloadSendFramFlag) {
                                    context.download.mDownLoadCondition.open();
                                    L_BluetoothLog.d("landiDownload", "mDownLoadCondition open--0");
                                }
                            }
                            break;
                        } else {
                            L_BluetoothLog.d("landiDownload", "in state_sending--MODE_DUPLEX--receive data");
                            // In commMode 1, data received while sending is tracked with the same
                            // frame-number pair as in state 4, without touching the pending send.
                            context.download.mRcvDataFrameNumNow = recvCommData.getFrameNum();
                            L_BluetoothLog.d("landiDownload", "recvData framNum=" + context.download.mRcvDataFrameNumNow);
                            byte[] recvData_temp = new byte[recvCommData.getData().size()];
                            for (int j_dulpex = 0; j_dulpex < recvCommData.getData().size(); j_dulpex++) {
                                recvData_temp[j_dulpex] = ((Byte) recvCommData.getData().get(j_dulpex)).byteValue();
                            }
                            // The ACK is numbered one past the received frame (e.g. frame 41 gets
                            // ACK 42) and is sent even for a repeat, so the peer stops resending.
                            // The send counter is saved and restored around it.
                            L_CommData ackCommData_dulpex2 = new L_CommData((byte) 65, null);
                            int oldFrameNumber = L_FrameUtil.getSendFrameNumber();
                            L_FrameUtil.setSendFrameNumber((short) (context.download.mRcvDataFrameNumNow + 1));
                            context.download.exchangeData(ackCommData_dulpex2);
                            L_FrameUtil.setSendFrameNumber((short) oldFrameNumber);
                            // mRcvDataFrameNumLast changes only for a new number, so a frame
                            // repeated with the same number is recognized as already received.
                            if (context.download.mRcvDataFrameNumNow != context.download.mRcvDataFrameNumLast) {
                                context.download.mRcvDataFrameNumLast = context.download.mRcvDataFrameNumNow;
                            } else {
                                L_BluetoothLog.d("landiDownload", "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
                            }
                            break;
                        }
                    case 4:
                        // Both checks only log; the code below uses recvCommData and its data list
                        // regardless.
                        if (recvCommData == null) {
                            L_BluetoothLog.d("landiDownload", "recvCommData==null in ctrl thread");
                        }
                        if (recvCommData.getData() == null) {
                            L_BluetoothLog.d("landiDownload", "recvCommData.getData()==null in ctrl thread");
                        }
                        L_BluetoothLog.d("landiDownload", "SUCCESS STATE_RECVING");
                        // mRcvDataFrameNumNow is updated for every frame type here, before
                        // classification, so it also moves for frames that are then discarded.
                        context.download.mRcvDataFrameNumNow = recvCommData.getFrameNum();
                        L_BluetoothLog.d("landiDownload", "SUCCESS STATE_RECVING,FrameNum= " + context.download.mRcvDataFrameNumNow);
                        // Types 65, 78 and 80 are discarded in state 4. If lastStateIsConnected is
                        // set, it is cleared and the device drops back to state 2.
                        if (recvCommData.getType() == 65
                                || recvCommData.getType() == 78
                                || recvCommData.getType() == 80) {
                            L_BluetoothLog.d("landiDownload", "COMMAND/NAK/PARAMATER ABANDON");
                            if (context.download.lastStateIsConnected) {
                                L_BluetoothLog.d("landiDownload", "lastStateIsConnected=true,set it false--1");
                                context.download.lastStateIsConnected = false;
                                context.download.setDeviceState(2);
                            }
                            break;
                        } else if (recvCommData.getType() == 68) {
                            // A data frame clears lastStateIsConnected; unlike the discard path
                            // above, the device state is not changed.
                            if (context.download.lastStateIsConnected) {
                                L_BluetoothLog.d("landiDownload", "lastStateIsConnected=true,set it false--2");
                                context.download.lastStateIsConnected = false;
                            }
                            byte[] recvData_temp = new byte[recvCommData.getData().size()];
                            // While downloadFlag is set, the payload is also copied into
                            // downloadRcvData, which must be at least as long as the payload. The
                            // copy happens before the duplicate check, so a repeated frame
                            // rewrites the buffer with its own bytes.
                            for (int j = 0; j < recvCommData.getData().size(); j++) {
                                recvData_temp[j] = ((Byte) recvCommData.getData().get(j)).byteValue();
                                if (context.download.downloadFlag) {
                                    context.download.downloadRcvData[j] = ((Byte) recvCommData.getData().get(j)).byteValue();
                                }
                            }
                            // Every data frame is acknowledged with its number plus one, including
                            // repeats, so a peer that missed the earlier ACK stops resending.
                            L_CommData ackCommData = new L_CommData((byte) 65, null);
                            int oldFrameNumber2 = L_FrameUtil.getSendFrameNumber();
                            L_FrameUtil.setSendFrameNumber((short) (context.download.mRcvDataFrameNumNow + 1));
                            context.download.exchangeData(ackCommData);
                            L_FrameUtil.setSendFrameNumber((short) oldFrameNumber2);
                            // Only a new frame number completes the exchange. It becomes
                            // mRcvDataFrameNumLast, send variables are reset, and the data timer
                            // is cancelled because the awaited reply has arrived.
                            if (context.download.mRcvDataFrameNumNow != context.download.mRcvDataFrameNumLast) {
                                context.download.mRcvDataFrameNumLast = context.download.mRcvDataFrameNumNow;
                                context.download.resetSendVar();
                                if (context.download.mWaitDataTimeoutTimer != null) {
                                    context.download.mWaitDataTimeoutTimer.cancel();
                                    context.download.mWaitDataTimeoutTimer = null;
                                }
                                // Unlocked before the result is published, and each path below
                                // returns, so the final unlock is not reached.
                                context.download.mSendingLock.unlock();
                                L_BluetoothLog.d("landiDownload", "downloadFlag=" + context.download.downloadFlag + ",commMode=" + context.download.commMode);
                                if (context.download.downloadFlag) {
                                    // downloadRcvLen is the payload size, e.g. a 200-byte payload
                                    // gives 200 valid bytes at the start of downloadRcvData.
                                    context.download.downloadRcvLen = recvData_temp.length;
                                    context.download.mDownloadState = L_landiDownload.DownLoadState.DOWNLOAD_RECEIVE;
                                    context.download.mDownLoadCondition.open();
                                    L_BluetoothLog.d("landiDownload", "mDownLoadCondition open--3");
                                    return;
                                }
                                return;
                            } else {
                                // A repeat resets the send variables but leaves the frame-number
                                // record, the timers and the download state unchanged; its ACK has
                                // already gone out above.
                                L_BluetoothLog.d("landiDownload", "received same fram,but we have received it last time,abandon it now");
                                context.download.resetSendVar();
                                break;
                            }
                        } else if (recvCommData.getType() != 77) {
                            // Any type other than 65, 78, 80, 68 and 77 ends the exchange: timers
                            // are cancelled, send variables reset and, while downloadFlag is set,
                            // DOWNLOAD_ERROR is published with LrcErrorNotifyThread.
                            if (context.download.lastStateIsConnected) {
                                L_BluetoothLog.d("landiDownload", "lastStateIsConnected=true,set it false--4");
                                context.download.lastStateIsConnected = false;
                            }
                            if (context.download.mWaitAckTimeoutTimer != null) {
                                context.download.mWaitAckTimeoutTimer.cancel();
                                context.download.mWaitAckTimeoutTimer = null;
                            }
                            if (context.download.mWaitDataTimeoutTimer != null) {
                                context.download.mWaitDataTimeoutTimer.cancel();
                                context.download.mWaitDataTimeoutTimer = null;
                            }
                            context.download.resetSendVar();
                            context.download.mSendingLock.unlock();
                            if (context.download.downloadFlag) {
                                context.download.mDownloadState = L_landiDownload.DownLoadState.DOWNLOAD_ERROR;
                                context.download.mDownLoadCondition.open();
                                L_BluetoothLog.d("landiDownload", "mDownLoadCondition open--4");
                                new LrcErrorNotifyThread(this).start();
                                return;
                            }
                            return;
                        } else {
                            // Type 77 in state 4 also clears lastStateIsConnected; its payload is
                            // copied into a local array only.
                            if (context.download.lastStateIsConnected) {
                                L_BluetoothLog.d("landiDownload", "lastStateIsConnected=true,set it false--3");
                                context.download.lastStateIsConnected = false;
                            }
                            byte[] recvData_temp = new byte[recvCommData.getData().size()];
                            for (int k = 0; k < recvCommData.getData().size(); k++) {
                                recvData_temp[k] = ((Byte) recvCommData.getData().get(k)).byteValue();
                            }
                            // Type 77 ends the exchange with DOWNLOAD_ERROR and
                            // CommandErrorNotifyThread only while downloadFlag is set. Otherwise
                            // the frame is ignored, the state stays 4 and the timers keep running.
                            if (context.download.downloadFlag) {
                                if (context.download.mWaitAckTimeoutTimer != null) {
                                    context.download.mWaitAckTimeoutTimer.cancel();
                                    context.download.mWaitAckTimeoutTimer = null;
                                }
                                if (context.download.mWaitDataTimeoutTimer != null) {
                                    context.download.mWaitDataTimeoutTimer.cancel();
                                    context.download.mWaitDataTimeoutTimer = null;
                                }
                                context.download.resetSendVar();
                                context.download.mSendingLock.unlock();
                                context.download.mDownloadState = L_landiDownload.DownLoadState.DOWNLOAD_ERROR;
                                context.download.mDownLoadCondition.open();
                                L_BluetoothLog.d("landiDownload", "mDownLoadCondition open--333");
                                new CommandErrorNotifyThread(this).start();
                                return;
                            }
                            break;
                        }
                    // Any other device state returns without handling the frame.
                    default:
                        return;
                }
                break;
            }
        }
        // Reached only by paths that broke out of the outer switch while still holding the lock
        // taken at the start of this method.
        context.download.mSendingLock.unlock();
    }
}
