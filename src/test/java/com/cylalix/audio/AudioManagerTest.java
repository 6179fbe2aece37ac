package com.cylalix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.AudioManager_ICBC;
import com.cylalix.audio.reader.AudioJackReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    private static final byte[] WRAPPED = {(byte) 0xF0, (byte) 0xC3, 0, 0, 2, 0x5A, 0x0F};

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readerSession() {
        ReaderJack.plug("A100071142");
        AudioManager<Boolean, Context, Object> manager = new AudioManager<>();
        assertTrue(manager.init(context));
        assertTrue(manager.connect(null));

        byte[] response = new byte[64];
        int length = manager.transCommand(WRAPPED, WRAPPED.length, response, 3000);
        assertArrayEquals(new byte[]{0x5A, 0x0F, (byte) 0x90, 0}, Arrays.copyOf(response, length));

        assertTrue(manager.cancel());
        assertTrue(manager.disConnect());
        assertEquals(-11, manager.transCommand(WRAPPED, WRAPPED.length, response, 3000));
    }

    @Test
    public void icbcConnectSwitchesToTheConfigOfTheAnsweringPn() {
        ReaderJack.plug("A100071142");
        AudioManager_ICBC manager = new AudioManager_ICBC();
        manager.init(context);
        assertTrue(manager.connect(null));
        byte[] response = new byte[64];
        assertEquals(4, manager.transCommand(WRAPPED, WRAPPED.length, response, 3000));
        assertTrue(manager.disConnect());
    }

    @Test
    public void connectFailsWhenNoReaderAnswers() throws Exception {
        ReaderJack.microphone(new AudioJackReader("A100071142"));
        AudioManager<Boolean, Context, Object> manager = new AudioManager<>();
        manager.init(context);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> connected = executor.submit(() -> manager.connect(null));
        // Each unanswered exchange ends only when the driver's clock passes the reply timeout.
        while (!connected.isDone()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            Thread.sleep(10);
        }
        executor.shutdown();
        assertFalse(connected.get());
    }
}
