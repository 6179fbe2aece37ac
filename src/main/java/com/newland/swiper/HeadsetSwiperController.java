/*
 * Drives an audio-jack card reader through power-up detection and framed data exchange, and
 * reports every outcome to an AudioPortListener. retry starts detection: the transport, built with
 * a framed init command, is started, and a 10 s timer plus 2300 ms HeadsetMonitor retries run
 * until a 0x3A or 0x3B reply yields the ksn and enables sending. The transport calls onResponse
 * for each incoming frame. onResponse answers the 0xF1 wake reply, parses ksn replies, and runs
 * the 0x11 exchange, in which toggle-bit acknowledgements advance multi-block sends and assemble
 * multi-frame replies. SwiperState holds that protocol state and is the callback the monitor fires
 * on expiry.
 */
package com.newland.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.newland.device.audio.api.SwiperCallback;
import com.newland.device.audio.api.SwiperTransport;
import com.newland.device.audio.channel.SwiperChannel;
import com.newland.device.audio.channel.model.Data;
import com.newland.device.audio.channel.model.Flow;
import com.newland.device.audio.channel.model.Power;
import com.newland.device.audio.channel.model.Response;
import com.newland.device.util.Checksum;
import com.swiper.audio.api.AudioPortListener;
import com.swiper.audio.api.AudioPortStatus;

import java.util.Timer;
import java.util.TimerTask;

final class HeadsetSwiperController extends SwiperBase implements SwiperCallback {

    private static final byte[] INIT_COMMAND = new byte[]{(byte) 0xF1, 0x00};

    private Context context;

    private SwiperTransport transport;

    /**
     * Created in initialize with state as its callback, started by startDetect and stopped by
     * reset; its deadline actions run on the monitor's own thread.
     */
    private HeadsetMonitor headsetMonitor;

    /**
     * Holds protocol and transfer state for one device session, plus the callbacks HeadsetMonitor
     * invokes when a deadline passes; as an inner class it also updates the controller's status
     * and ksn and calls its listener.
     */
    final class SwiperState {

        private Context context;

        /**
         * Largest payload sent in one frame before sendData splits the data; it must be positive
         * because sendData divides by it.
         */
        private int blockSize = 250;

        /**
         * Counts retryInit expiries since sendDetect zeroed it; the third expiry without a ksn
         * reports that no device was found.
         */
        private int retryCount = 0;

        /**
         * Makes onResponse answer only the first 0xF1 frame per detection cycle; startDetect,
         * retryInit and reset clear it.
         */
        private boolean wakeSent = false;

        private boolean ksnReceived = false;

        private String ksnText = "";

        private int version = 0;

        /**
         * Gate for sendData: set when a ksn is parsed or an outgoing transfer ends, and cleared
         * when a send starts and by reset.
         */
        private boolean readyToSend = false;

        /**
         * Alternating sequence bit carried in bit 0x10 of the frame control byte; each sendData
         * resets it to false, and each accepted acknowledgement or data frame flips it.
         */
        private boolean toggleBit = false;

        private byte[] pendingData = null;

        /**
         * Zero means the current send fits in one frame; otherwise it holds the number of
         * blockSize chunks, and blockIndex names the chunk last sent.
         */
        private int totalBlocks = 0;

        private int blockIndex = 0;

        private byte[] lastFrame = null;

        private int lastDelay = 0;

        private boolean awaitingResend = false;

        private int resendCount = 0;

        /**
         * Sum of resendCount values carried over from finished blocks, reported to the listener
         * with received data and on timeouts.
         */
        private int totalSent = 0;

        /**
         * Incoming payload built up across 0x11 frames whose 0x80 control bit says more follow;
         * partialLength adds up the bytes taken from each frame.
         */
        private byte[] partialData = null;

        private int partialLength = 0;

        /**
         * Counts non-zero results with a non-zero subCode; onResponse tolerates three, and the
         * fourth zeroes the count.
         */
        private int errorCount = 0;

        private byte[] receivedData = null;
        private SwiperError pendingError;

        public SwiperState(Context context) {
            this.context = context;
        }

        private void scheduleTask(int pendingAction, long interval) {
            headsetMonitor.schedule(pendingAction, interval);
        }

        /**
         * A 0x3B frame gives the ksn length in byte 16 and the ksn from byte 17. A 0x3A frame
         * gives the version in the low six bits of byte 4 and the ksn in bytes 5 up to length-3.
         * Each byte becomes two uppercase hex digits, so a 20-byte 0x3A frame yields 13 ksn bytes
         * (indexes 5 to 17) as 26 characters. A 0x3B frame under 20 bytes still breaks out and
         * marks the device ready with an empty ksn.
         */
        private void parseKsn(byte[] data) {
            System.out.println("上电成功！！！！！！！！！！！！！！");
            if (data == null) return;
            String ksnString = "";

            if (data.length < 6) return;

            switch (data[3]) {
                case 0x3B:
                    if (data.length < 20) break;
                    int len = data[16];
                    if (len > data.length - 17) return;
                    for (int i = 0, j = 17; i < len; i++, j++) {
                        ksnString += String.format("%02X", data[j]);
                    }
                    break;
                case 0x3A:
                    if (data.length < 7) break;
                    version = data[4] & 0x3F;
                    len = data.length - 7;
                    for (int i = 0, j = 5; i < len; i++, j++) {
                        ksnString += String.format("%02X", data[j]);
                    }
                    System.out.println("Ver:" + (int) data[4] + "\nksn:" + ksnString);
                    System.out.println("SDK:ME11_20141031");

                    break;
                default:
                    return;
            }

            ksnReceived = true;
            readyToSend = true;

            ksnText = ksnString;
            ksn = ksnString;

            // If reset has already returned the controller to idle, the ksn is stored but the
            // listener is not told the device is ready.
            if (status == AudioPortStatus.STATUS_IDLE)
                return;

            onKsnReady(ksnString);
        }

        public void notifyWaitDevice() {
            status = AudioPortStatus.STATUS_WAIT_DEVICE;
            if (listener != null) {
                listener.onWaitingForDevice();
            }
        }

        public void scheduleResend(int interval) {
            state.scheduleTask(HeadsetMonitor.PENDING_RESEND, interval);
        }

        public void scheduleIn(long interval) {
            state.scheduleTask(HeadsetMonitor.PENDING_DETECT, interval);
        }

        /**
         * Resets first, then rewrites the code in place. Null becomes ERROR_UNKNOWN and -3 is
         * kept. Any other code above -4 (such as -1, 0 or the -2 from the power-up timer) becomes
         * ERROR_TIMEOUT. Lower codes become ERROR_KEY_NOT_SET when SwiperError.fromCode gives the
         * one message compared here, otherwise ERROR_UNKNOWN.
         */
        public void onError(SwiperError e) {
            reset();
            if (e == null)
                e = new SwiperError(ERROR_UNKNOWN, "unknown error");
            else if (e.code != -3) if (e.code > -4) {
                e.code = ERROR_TIMEOUT;
            } else if ("KSN/密钥尚未设置".equals(SwiperError.fromCode((byte) e.code).message)) {
                e.code = ERROR_KEY_NOT_SET;
            } else {
                e.code = ERROR_UNKNOWN;
            }

            pendingError = e;

            if (listener != null) {
                listener.onError(pendingError.code, pendingError.message);
            }

            state.pendingError = null;
        }

        public void onKsnReady(String ksn) {
            status = AudioPortStatus.STATUS_READY;
            if (listener != null) {
                listener.onDeviceReady(ksn);
            }
        }

        /**
         * Passes data and totalSent to the listener, then clears both so the next exchange counts
         * from zero.
         */
        public void onDataReceived(byte[] data) {
            receivedData = data;
            if (listener != null) {
                listener.onDataReceived(state.receivedData, state.totalSent);
            }

            state.receivedData = null;
            state.totalSent = 0;
        }

        /**
         * Arms a 4000 ms receive deadline; if the next data frame does not cancel it,
         * finishTransfer reports a timeout.
         */
        public void scheduleTimeout() {
            state.scheduleTask(HeadsetMonitor.PENDING_RECEIVE, 4000);
        }

        /**
         * Runs each time the 2300 ms detect deadline passes. sendDetect set retryCount to 0, so
         * the first and second expiries resend the init frame and rearm, and the third calls
         * onFailure, about 6.9 s after detection began. Once a ksn has arrived it does nothing.
         */
        public void retryInit() {
            retryCount++;
            if (!ksnReceived) {
                if (retryCount > 2) {
                    onFailure();
                } else {
                    wakeSent = false;
                    byte[] initCommand = {(byte) 0xF1, 0x00};
                    transport.send(buildFrame(initCommand, (byte) 0x60), false);
                    scheduleIn(2300);
                }
            }
        }

        public void onHeadsetPlugged() {
            if (listener != null) {
                listener.onDevicePlugged();
            }
        }

        /**
         * Clears the stored ksn and resets before telling the listener, so the listener sees an
         * idle controller.
         */
        public void onHeadsetUnplugged() {
            ksn = "";
            reset();
            if (listener != null) {
                listener.onDeviceDisconnected();
                listener.onDeviceUnplugged();
            }
        }

        public void onFailure() {
            reset();
            if (listener != null) {
                listener.onNoDeviceDetected();
            }
        }

        /**
         * Abandons any outgoing or incoming transfer, enables sending again and reports totalSent
         * plus 2 to onTransferTimeout.
         */
        public void finishTransfer() {
            state.totalBlocks = 0;
            state.blockIndex = 0;
            state.pendingData = null;
            state.awaitingResend = false;
            state.resendCount = 0;
            state.lastFrame = null;
            state.readyToSend = true;
            state.partialData = null;
            state.partialLength = 0;
            if (listener != null) {
                listener.onTransferTimeout(state.totalSent + 2);
            }
            state.totalSent = 0;
        }

        /**
         * Runs when the resend deadline passes. While awaitingResend it replays lastFrame up to
         * two times, each time rearming the same delay, and on the third expiry gives up through
         * finishTransfer. Example with lastDelay 850: resends come at about 850 and 1700 ms after
         * the send, and the transfer is abandoned at about 2550 ms.
         */
        public void resendLast() {
            if (awaitingResend) {
                if (resendCount < 2) {
                    transport.send(lastFrame, false);
                    System.out.println("onResendCmd!");
                    scheduleResend(lastDelay);
                    resendCount++;
                } else {
                    awaitingResend = false;
                    resendCount = 0;
                    finishTransfer();
                }
            }
        }

        public Context getContext() {
            return context;
        }

        public boolean isSupported() {
            return false;
        }
    }

    private SwiperState state = null;

    /**
     * Layout: 0xA5; the control byte's high nibble joined with bits 8 to 11 of the data length;
     * the low 8 length bits; the data; a checksum from Checksum.compute over the bytes from index
     * 1; and 0x5A. Lengths above 4095 lose their high bits. Example: data {0xF1, 0x00} with
     * control 0x60 gives 7 bytes: A5 60 02 F1 00, checksum, 5A.
     */
    static public byte[] buildFrame(byte[] data, byte controlByte) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) ((controlByte & 0xf0) | ((data.length >> 8) & 0x0f));
        frame[2] = (byte) (data.length & 0xff);

        System.arraycopy(data, 0, frame, 3, data.length);

        frame[frame.length - 2] = Checksum.compute(frame, 1, frame.length - 2);
        frame[frame.length - 1] = 0x5A;

        return frame;
    }

    private AudioPortListener listener = null;
    private String ksn = "";
    /**
     * Controls whether reset marks the controller idle before or after stopping the monitor and
     * transport, and whether startDetect skips the wait-device notice.
     */
    private boolean idleOnStop = false;
    private AudioPortStatus status = AudioPortStatus.STATUS_IDLE;
    private boolean encrypted = false;
    private int deviceType = 0;

    /**
     * 10 s power-up timer started by sendDetect and cancelled when a ksn frame arrives or on
     * reset.
     */
    private Timer timeoutTimer = null;
    private TimerTask timeoutTask = null;

    public HeadsetSwiperController(Context context, AudioPortListener listener) {
        this.context = context;
        this.listener = listener;
        state = new SwiperState(context);
        initialize();
    }

    /**
     * Runs only from idle and clears the previous ksn fields first. If no headset with microphone
     * is present, it records WAIT_DEVICE and returns false; a later plug broadcast only notifies
     * the listener and does not start detection.
     */
    private boolean startDetect(boolean internal) {
        if (status != AudioPortStatus.STATUS_IDLE) {
            System.out.println("status != CSwiperControllerState.STATUS_IDLE");
            return false;
        }
        state.ksnText = "";
        state.version = 0;
        state.wakeSent = false;
        headsetMonitor.start();

        if (!isHeadsetPlugged()) {
            status = AudioPortStatus.STATUS_WAIT_DEVICE;
            return false;
        }

        if (!idleOnStop)
            state.notifyWaitDevice();

        return sendDetect();
    }

    /**
     * Refuses while detection is running or already done. Otherwise it arms the 10 s timer, starts
     * the transport, and schedules the 2300 ms detect deadline that drives retryInit.
     */
    private boolean sendDetect() {
        if (status == AudioPortStatus.STATUS_DETECTING || status == AudioPortStatus.STATUS_READY) {
            System.out.println("mStatus == STATUS_DETECTING || mStatus == STATUS_READY");
            return false;
        }

        status = AudioPortStatus.STATUS_DETECTING;
        state.retryCount = 0;

        startTimeout(idleOnStop);
        transport.start(true);
        state.scheduleIn(2300);

        return true;
    }

    /**
     * Replaces any running timer; after 10 s the task reports a timeout through state.onError,
     * which resets the controller.
     */
    private void startTimeout(boolean idleOnStop) {
        if (timeoutTimer != null) cancelTimeout();

        timeoutTimer = new Timer();

        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                state.onError(new SwiperError(SwiperBase.ERROR_TIMEOUT, "上电响应失败"));
            }
        };

        timeoutTimer.schedule(timeoutTask, 10000L);
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            if (timeoutTask.cancel()) {
                timeoutTimer.purge();
                timeoutTimer.cancel();

                timeoutTask = null;
                timeoutTimer = null;
            }
        }
    }

    /**
     * Builds the transport with this controller as its SwiperCallback, so transport responses
     * arrive in onResponse, then creates the monitor and registers the plug receiver.
     */
    private void initialize() {
        if (state.isSupported()) {
            System.out.println("MANUFACTURER: " + Build.MANUFACTURER);
            System.out.println("BRAND       : " + Build.BRAND);
            System.out.println("PRODUCT     : " + Build.PRODUCT);
            System.out.println("MODEL       : " + Build.MODEL);
            System.out.println("BOARD       : " + Build.BOARD);
            System.out.println("DEVICE      : " + Build.DEVICE);
            System.out.println("DISPLAY     : " + Build.DISPLAY);
        }

        status = AudioPortStatus.STATUS_IDLE;

        encrypted = false;

        deviceType = (Build.MODEL.equalsIgnoreCase("GT-I9152")
                || Build.MODEL.equalsIgnoreCase("GT-I9128")
                || Build.MODEL.equalsIgnoreCase("GT-I9128V")
        ) ? 1 : 0;


        transport = new SwiperChannel(context, this, true, buildFrame(INIT_COMMAND, (byte) 0x60),
                Power.NOT_USED, Flow.NOT_USED, Data.USED,
                false, encrypted, deviceType);

        headsetMonitor = new HeadsetMonitor(state);

        registerHeadsetReceiver();
    }

    private HeadsetReceiver headsetReceiver;

    /**
     * Registered with the highest priority. It aborts media-button broadcasts so lower-priority
     * receivers of that ordered broadcast do not get them, and it turns plug broadcasts into
     * single plugged or unplugged events.
     */
    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON))
                abortBroadcast();

            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                boolean keep = HeadsetMonitor.parseHeadsetIntent(intent);

                // Only changes of state are reported. headsetInserted starts false, so the sticky
                // plug broadcast delivered on registration reports a plug when a headset with
                // microphone is already in.
                if (headsetInserted && !keep) {
                    headsetInserted = false;
                    state.onHeadsetUnplugged();
                } else if (!headsetInserted && keep) {
                    headsetInserted = true;
                    state.onHeadsetPlugged();
                }
            }
        }
    }

    private void registerHeadsetReceiver() {
        try {
            if (headsetReceiver == null) {
                headsetReceiver = new HeadsetReceiver();

                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                iFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
                iFilter.setPriority(Integer.MAX_VALUE);
                context.registerReceiver(headsetReceiver, iFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterHeadsetReceiver() {
        try {
            if (headsetReceiver != null) {
                context.unregisterReceiver(headsetReceiver);
            }
            headsetReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * reset runs here and again in super.release, where it returns at once because the status is
     * already idle.
     */
    @Override
    public void release() {
        reset();
        unregisterHeadsetReceiver();
        super.release();
    }

    @Override
    public void setBlockSize(int blockSize) {
        state.blockSize = blockSize;
    }

    @Override
    public void onNotify(int result, String message) {

    }

    @Override
    protected void setListener(AudioPortListener l) {
        listener = l;
    }

    /**
     * Non-zero results only update errorCount and return: the first three with a non-zero subCode
     * increment it, and the fourth, or any with subCode 0, zeroes it.
     */
    @Override
    public void onResponse(Response result) {

        if (result.getResult() != 0) {
            switch (result.getResult()) {
                default:
                    if (result.subCode != 0) {
                        state.errorCount++;
                        if (state.errorCount <= 3) return;
                    }
                    state.errorCount = 0;
            }
            return;
        }

        // Each frame follows the buildFrame layout, so index 3 is the command byte; a null frame
        // stops processing of the remaining frames.
        for (int i = 0; i < result.getFrameCount(); i++) {
            byte[] frame = result.getFrame(i);
            if (frame == null) return;

            switch (frame[3]) {
                case 0x11:
                    // High nibble of the control byte: frames with 0x20 set take the
                    // acknowledgement path, those with 0x40 the single-response path, and the rest
                    // the data path. 0x10 carries the toggle bit and 0x80 marks that more data
                    // follows.
                    byte code11 = (byte) (frame[1] & (byte) 0xf0);
                    if ((code11 & (byte) 0x20) != 0) {
                        // An acknowledgement whose bit does not match changes nothing, so the
                        // resend deadline replays lastFrame.
                        if ((((code11 & (byte) 0x10) != 0) && state.toggleBit) || (((code11 & (byte) 0x10) == 0) && !state.toggleBit)) { //检查ACK_CTL是否对

                            // A single-frame send is complete here; the bit flips and control
                            // falls through to the shared clean-up.
                            if (state.totalBlocks == 0) { //如果分包已经完成了
                                state.toggleBit = !state.toggleBit;
                            } else {
                                // Example with blockSize 250 and 600 bytes: sendData sends bytes
                                // 0–249 as block 0. The first acknowledgement sends bytes 250–499
                                // with the 0x80 bit. The second sends the last block, bytes
                                // 500–599 (100 bytes), without it. The third finds blockIndex 2
                                // equal to totalBlocks-1 and ends the transfer.
                                if (state.blockIndex != state.totalBlocks - 1 && state.pendingData != null) {
                                    state.blockIndex++;  //分包还没有传送完毕，继续
                                    state.toggleBit = !state.toggleBit;

                                    byte attr = 0;
                                    byte[] data;

                                    if (state.blockIndex == state.totalBlocks - 1) { //是最后一个分包了
                                        attr = (byte) (0x00 | ((state.toggleBit ? (byte) 1 : (byte) 0) << 4));

                                        data = new byte[(state.pendingData.length - (state.blockIndex * state.blockSize)) + 1];
                                        System.arraycopy(state.pendingData, state.blockIndex * state.blockSize,
                                                data, 1, state.pendingData.length - (state.blockIndex * state.blockSize));
                                    } else {
                                        //如果是继续传送的中间数据
                                        attr = (byte) ((0x80 | ((state.toggleBit ? (byte) 1 : (byte) 0) << 4))); //组装attr
                                        data = new byte[(state.blockSize) + 1];
                                        System.arraycopy(state.pendingData, state.blockIndex * state.blockSize,
                                                data, 1, state.blockSize);
                                    }
                                    data[0] = (byte) 0x11;
                                    byte[] sendFrame = buildFrame(data, attr); //发送分包给读卡器
                                    state.lastFrame = sendFrame;
                                    int allDelay = transport.send(sendFrame, true);
                                    // Resend delay in ms derived from the value send returns; for
                                    // example, 24000 gives 24000/96+600 = 850.
                                    state.lastDelay = ((allDelay / 96) + 600);
                                    state.scheduleResend(state.lastDelay);
                                    state.awaitingResend = true;
                                    state.totalSent += state.resendCount;
                                    state.resendCount = 0;
                                    // Skips the clean-up, so awaitingResend stays true and
                                    // readyToSend stays false until this block is acknowledged.
                                    continue;
                                } else {
                                    //如果分包已经完成
                                    state.toggleBit = !state.toggleBit;
                                    state.totalBlocks = 0;
                                    state.blockIndex = 0;
                                    state.pendingData = null;
                                }
                            }

                            // Shared clean-up once the whole send is acknowledged: resends of the
                            // last block are added to totalSent and sending is enabled again.
                            state.awaitingResend = false;
                            state.totalSent = state.totalSent + state.resendCount;
                            state.resendCount = 0;
                            state.lastFrame = null;
                            state.readyToSend = true;
                        }
                    } else if ((code11 & (byte) 0x40) != 0) {
                        // A 0x40 frame is accepted without a toggle check. It ends any pending
                        // resend, is acknowledged with the newly flipped bit (0x30 or 0x20), and
                        // is delivered at once.
                        state.toggleBit = !state.toggleBit;
                        state.awaitingResend = false;
                        state.totalSent += state.resendCount;
                        state.resendCount = 0;
                        state.lastFrame = null;
                        state.readyToSend = true;

                        byte code2 = (byte) (state.toggleBit ? (byte) 0x30 : 0x20);
                        byte[] sendFrame = buildFrame(new byte[]{0x11}, code2); //发送响应数据给读卡器
                        int allDelay = transport.send(sendFrame, true);
                        try {
                            // Blocks this thread for a time derived from send's return value plus
                            // 150 ms (9600 gives 250 ms) before the data is delivered.
                            Thread.sleep((allDelay / 96) + 150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } //设置延迟
                        // Drops the three header bytes and the command byte at the front and the
                        // checksum and end marker at the back, so a 10-byte frame yields the 4
                        // bytes at indexes 4 to 7.
                        byte[] data = new byte[frame.length - 6];
                        System.arraycopy(frame, 4, data, 0, data.length);
                        state.onDataReceived(data);
                    } else {
                        // Data frames are taken only when no outgoing send is pending; otherwise
                        // they are dropped without an acknowledgement.
                        if (state.totalBlocks == 0 && !state.awaitingResend) {
                            // Cancels whatever deadline is pending, including the receive timeout
                            // armed after the previous frame.
                            state.scheduleTask(HeadsetMonitor.PENDING_RECEIVE, -1);
                            if ((((code11 & (byte) 0x10) != 0) && state.toggleBit) ||
                                    (((code11 & (byte) 0x10) == 0) && !state.toggleBit)) {  //检查是否为当前数据包
                                state.toggleBit = !state.toggleBit;     //设置toggleBit为相反数
                                byte code2 = (byte) (((code11 & (byte) 0x10) != 0) ? (byte) 0x30 : (byte) 0x20);
                                byte[] sendFrame = buildFrame(new byte[]{0x11}, code2);  //发送响应报告

                                int allDelay = transport.send(sendFrame, true);
                                try {
                                    Thread.sleep((allDelay / 96) + 150);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                byte[] data;
                                if (state.partialData == null) {
                                    data = new byte[frame.length - 6];
                                    System.arraycopy(frame, 4, data, 0, data.length);
                                } else {
                                    data = new byte[(state.partialData.length + frame.length - 6)];
                                    System.arraycopy(state.partialData, 0, data, 0, state.partialData.length);  //分包的"头部"
                                    System.arraycopy(frame, 4, data, state.partialData.length, frame.length - 6); //分包的尾部
                                }
                                state.partialData = data; //保存分包内容
                                state.partialLength += frame.length - 6; //记录读卡器返回的数据长度
                                // A clear 0x80 bit ends the chain: the joined data is delivered,
                                // and the continue skips the receive timeout. With 0x80 set, the
                                // timeout is armed to wait for the next frame.
                                if ((code11 & 0x80) == 0) {
                                    //如果数据解析完成
                                    state.onDataReceived(state.partialData);
                                    state.partialData = null;
                                    state.partialLength = 0;
                                    continue;
                                }
                            } else { //如果接收上一次数据
                                // A frame whose toggle bit was already accepted is acknowledged
                                // again, echoing its own bit, but is not stored.
                                byte code2 = (byte) (((code11 & (byte) 0x10) != 0) ? (byte) 0x30 : (byte) 0x20);
                                byte[] sendFrame = buildFrame(new byte[]{0x11}, code2); //发送响应数据
                                int allDelay = transport.send(sendFrame, true);
                                try {
                                    Thread.sleep((allDelay / 96) + 150);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            state.scheduleTimeout();
                        }
                    }
                    break;
                // On the first wake reply of a detection cycle, the controller waits 150 ms and
                // answers with an 0xF2 frame carrying byte 4 of the reply, passing the bounds 4
                // and length-2 to sendRange. Later 0xF1 frames are ignored until wakeSent is
                // cleared.
                case (byte) 0xF1:
                    if (!state.wakeSent) {
                        state.wakeSent = true;
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        byte[] initCommand = {(byte) 0xF2, frame[4]};
                        byte[] sendFrame = buildFrame(initCommand, (byte) 0x60);
                        transport.sendRange(sendFrame, 4, sendFrame.length - 2, true);
                    }
                    break;

                case 0x3A:
                case 0x3B:
                    // A ksn reply ends detection: both the 10 s timer and the retryInit deadline
                    // are cancelled before parsing.
                    cancelTimeout();
                    state.scheduleTask(HeadsetMonitor.PENDING_DETECT, -1);
                    state.parseKsn(frame);
                    break;
            }
        }
    }

    /**
     * Starts a send only when readyToSend is set, and clears it first so a second call returns
     * false until this transfer ends. Data up to blockSize goes in one frame with control 0x60.
     * Longer data sends its first blockSize bytes with 0xE0, and onResponse sends the rest as
     * acknowledgements arrive. Each payload is the 0x11 command byte followed by data. Returns
     * true only when send reports a positive value, which also arms the resend deadline.
     */
    @Override
    public boolean sendData(byte[] data) {

        int length = data.length;

        if (state.readyToSend && transport != null) {
            byte[] finalData;
            byte attr;

            state.readyToSend = false;

            if (length <= state.blockSize) {
                state.pendingData = null;
                state.blockIndex = 0;
                state.totalBlocks = 0 ;
                state.toggleBit = false;
                finalData = new byte[(length + 1)];
                System.arraycopy(data, 0, finalData, 1, data.length);
                attr = (byte) (0x60 | ((state.toggleBit ? (byte) 1 : (byte) 0) << 4)); //组装attr
            } else {
                //如果数据包的长度大于了分包的尺寸
                state.pendingData = data;
                state.blockIndex = 0;
                // Ceiling division: 600 bytes with blockSize 250 gives 3 blocks, and 500 gives 2.
                state.totalBlocks = (data.length % state.blockSize != 0) ? data.length / state.blockSize + 1 : data.length / state.blockSize;
                state.toggleBit = false;
                finalData = new byte[state.blockSize + 1];
                System.arraycopy(data, 0, finalData, 1, state.blockSize);
                //分包的第一包
                attr = (byte) (0xE0 | ((state.toggleBit ? (byte) 1 : (byte) 0) << 4)); //组装
            }
            finalData[0] = (byte) 0x11;
            byte[] sendFrame = buildFrame(finalData, attr);
            state.lastFrame = sendFrame;
            int allDelay = transport.send(sendFrame, true);
            if (allDelay > 0) {
                state.lastDelay = ((allDelay / 96) + 600);
                state.scheduleResend(state.lastDelay);
                state.awaitingResend = true;
                state.resendCount = 0;
                state.totalSent = 0;
                return true;
            }

        }
        return false;
    }


    @Override
    public AudioPortStatus getStatus() {
        return status;
    }

    @Override
    public void retry() {
        startDetect(false);
    }

    /**
     * Returns at once when idle. Otherwise it cancels the power-up timer, clears session and
     * transfer state, stops the monitor thread and the transport, and ends in STATUS_IDLE either
     * way.
     */
    @Override
    public void reset() {
        if (status == AudioPortStatus.STATUS_IDLE) return;

        cancelTimeout();

        state.ksnReceived = false;
        state.errorCount = 0;
        state.wakeSent = false;
        state.totalBlocks = 0;
        state.blockIndex = 0;

        state.pendingData = null;
        state.awaitingResend = false;
        state.resendCount = 0;
        state.lastFrame = null;
        state.readyToSend = false;
        state.partialData = null;
        state.partialLength = 0;

        if (idleOnStop) {
            status = AudioPortStatus.STATUS_IDLE;
        }

        headsetMonitor.stop();

        transport.stop();

        if (!idleOnStop)
            status = AudioPortStatus.STATUS_IDLE;
    }

    private boolean headsetInserted = false;

    /**
     * Reads the current sticky headset-plug broadcast without registering a receiver; returns true
     * only for a headset with microphone.
     */
    @Override
    public boolean isHeadsetPlugged() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

        return HeadsetMonitor.parseHeadsetIntent(context.registerReceiver(null, intentFilter));
    }

    @Override
    protected AudioPortListener getListener() {
        return listener;
    }

}
