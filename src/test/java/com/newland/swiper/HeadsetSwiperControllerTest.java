/*
 * Runs a headset swiper against the SwiperChannel test channel: a headset with a microphone is
 * announced, a reader with a KSN is plugged in, and retry() must lead to onWaitingForDevice and
 * then onDeviceReady. It then sends one short and one block-split message, checks that the channel
 * received both whole, and turns off acknowledgements to see the resend limit end in
 * onTransferTimeout. Listener callbacks become strings on a queue read in order.
 */
package com.newland.swiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.newland.device.audio.channel.SwiperChannel;
import com.newland.mtype.util.ISOUtils;
import com.swiper.audio.api.AudioPortListener;
import com.swiper.audio.api.AudioPortStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HeadsetSwiperControllerTest {
    private static final String KSN = "FFFF9876543210E00001";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private SwiperBase swiper;

    /**
     * Runs after each test; swiper is assigned inside the test body.
     */
    @After
    public void release() {
        swiper.release();
    }

    @Test
    public void powersUpSendsBlocksAndTimesOutWithoutAck() throws Exception {
        // A sticky broadcast stays delivered to receivers registered later, so the swiper sees a
        // headset with a microphone already plugged.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        // The KSN bytes given here come back in onDeviceReady as the hex text KSN.
        SwiperChannel.plugReader(ISOUtils.hex2byte(KSN));
        swiper = SwiperBase.getInstance(context, new Recorder());

        swiper.retry();
        assertEquals("onWaitingForDevice", next());
        assertEquals("onDeviceReady " + KSN, next());
        assertEquals(AudioPortStatus.STATUS_READY, swiper.getStatus());

        // A 3-byte command sent with the default block size; waitForReceived(1) waits until the
        // channel has it.
        byte[] command = ISOUtils.hex2byte("1C0102");
        assertTrue(swiper.sendData(command));
        waitForReceived(1);
        // the ACK has made the link ready again: a message in three blocks of 4 bytes
        swiper.setBlockSize(4);
        // 10 bytes with a block size of 4 go out as blocks of 4, 4 and 2, yet the channel records
        // one whole message.
        byte[] longCommand = ISOUtils.hex2byte("1C02030405060708090A");
        assertTrue(swiper.sendData(longCommand));
        waitForReceived(2);
        assertArrayEquals(command, SwiperChannel.getReceived().get(0));
        assertArrayEquals(longCommand, SwiperChannel.getReceived().get(1));

        SwiperChannel.setAckBlocks(false);
        assertTrue(swiper.sendData(command));
        // sent once and resent twice, then given up
        assertEquals("onTransferTimeout 2", next());
    }

    /**
     * Polls every 20 ms for up to 5 s, then asserts the exact count, so extra messages fail as
     * well as missing ones.
     */
    private void waitForReceived(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (SwiperChannel.getReceived().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, SwiperChannel.getReceived().size());
    }

    private String next() throws InterruptedException {
        // Waits up to 10 s so the resend attempts can finish before onTransferTimeout arrives.
        return events.poll(10, TimeUnit.SECONDS);
    }

    private class Recorder implements AudioPortListener {
        /**
         * Adds nothing, so the plug event is not queued and the first expected event is
         * onWaitingForDevice.
         */
        @Override
        public void onDevicePlugged() {
        }

        @Override
        public void onDeviceUnplugged() {
            events.add("onDeviceUnplugged");
        }

        @Override
        public void onWaitingForDevice() {
            events.add("onWaitingForDevice");
        }

        @Override
        public void onNoDeviceDetected() {
            events.add("onNoDeviceDetected");
        }

        @Override
        public void onDeviceReady(String ksn) {
            events.add("onDeviceReady " + ksn);
        }

        @Override
        public void onDeviceDisconnected() {
            events.add("onDeviceDisconnected");
        }

        @Override
        public void onDataReceived(byte[] data, int sentLength) {
            events.add("onDataReceived " + ISOUtils.hexString(data));
        }

        @Override
        public void onTransferTimeout(int sentLength) {
            events.add("onTransferTimeout " + sentLength);
        }

        @Override
        public void onError(int code, String message) {
            events.add("onError " + code + " " + message);
        }
    }
}
