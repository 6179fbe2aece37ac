package com.newland.device.audio.channel;

import android.content.Context;

import com.newland.device.audio.api.SwiperCallback;
import com.newland.device.audio.api.SwiperTransport;
import com.newland.device.audio.channel.model.Data;
import com.newland.device.audio.channel.model.Flow;
import com.newland.device.audio.channel.model.Power;
import com.newland.device.audio.channel.model.Response;
import com.newland.device.util.Checksum;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the audio modem to the ME11 reader in the headset jack, with the reader behind it.
 * Nothing in the commit describes the signal, so no sound is made: each frame played reaches the
 * reader as bytes, and the reader's frames come back to the callback on the channel's own thread,
 * as a modem's record thread would hand them on. The reader checks each frame (0xA5, control and
 * length, data, XOR check byte, 0x5A) and answers it: the power-up frame (F1) with a wake frame
 * (F1 and a random byte), the echo of that byte with its KSN frame (3A, version, KSN), and each
 * data block (11) with an ACK carrying the block's toggle bit. The blocks of a message are joined;
 * whole messages are kept for the caller.
 */
public class SwiperChannel implements SwiperTransport {
    private static final int VERSION = 1;
    private static volatile byte[] readerKsn;
    private static volatile boolean ackBlocks = true;
    private static final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

    private final SwiperCallback callback;
    private final byte[] powerUpFrame;
    private ExecutorService channelThread;
    private int wakeByte = -1;
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();

    public SwiperChannel(Context context, SwiperCallback callback, boolean autoStart, byte[] powerUpFrame, Power power,
            Flow flow, Data data, boolean inverted, boolean encrypted, int deviceType) {
        this.callback = callback;
        this.powerUpFrame = powerUpFrame;
    }

    /** Puts a reader with this KSN in the jack; it acks the blocks it is sent. */
    public static void plugReader(byte[] ksn) {
        readerKsn = ksn;
        ackBlocks = true;
        received.clear();
    }

    /** Whether the reader takes and acks the data blocks it is sent. */
    public static void setAckBlocks(boolean ack) {
        ackBlocks = ack;
    }

    /** The whole messages the reader has taken, in order. */
    public static List<byte[]> getReceived() {
        return received;
    }

    @Override
    public synchronized void start(boolean powerUp) {
        if (channelThread == null) {
            channelThread = Executors.newSingleThreadExecutor();
        }
        if (powerUp) {
            send(powerUpFrame, false);
        }
    }

    @Override
    public synchronized void stop() {
        if (channelThread != null) {
            channelThread.shutdownNow();
            channelThread = null;
        }
    }

    @Override
    public synchronized int send(final byte[] frame, boolean wait) {
        if (channelThread == null) {
            return 0;
        }
        channelThread.execute(new Runnable() {
            @Override
            public void run() {
                hear(frame.clone());
            }
        });
        // one millisecond of sound to a byte
        return frame.length * 96;
    }

    @Override
    public void sendRange(byte[] data, int start, int end, boolean wait) {
        send(Arrays.copyOfRange(data, start, end), wait);
    }

    private void hear(byte[] frame) {
        if (readerKsn == null) {
            return;
        }
        if (frame.length == 1) {
            if ((frame[0] & 0xFF) == wakeByte) {
                byte[] ksnData = new byte[readerKsn.length + 2];
                ksnData[0] = 0x3A;
                ksnData[1] = VERSION;
                System.arraycopy(readerKsn, 0, ksnData, 2, readerKsn.length);
                answer(ksnData, 0x60);
            }
            return;
        }
        int length = frame.length - 5;
        if (length < 1 || (frame[0] & 0xFF) != 0xA5 || frame[frame.length - 1] != 0x5A
                || (((frame[1] & 0x0F) << 8) | (frame[2] & 0xFF)) != length
                || Checksum.compute(frame, 1, frame.length - 2) != frame[frame.length - 2]) {
            return;
        }
        int control = frame[1] & 0xF0;
        if ((frame[3] & 0xFF) == 0xF1) {
            wakeByte = new SecureRandom().nextInt(256);
            answer(new byte[] { (byte) 0xF1, (byte) wakeByte }, 0x60);
        } else if (frame[3] == 0x11 && length > 1) {
            if (!ackBlocks) {
                return;
            }
            message.write(frame, 4, length - 1);
            answer(new byte[] { 0x11 }, 0x20 | (control & 0x10));
            if ((control & 0x80) == 0) {
                received.add(message.toByteArray());
                message.reset();
            }
        }
    }

    private void answer(byte[] data, int control) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) (control | ((data.length >> 8) & 0x0F));
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 2] = Checksum.compute(frame, 1, frame.length - 2);
        frame[frame.length - 1] = 0x5A;
        callback.onResponse(new Response(0, 0, Collections.singletonList(frame)));
    }
}
