/*
 * Tests the audio-jack manager with an AudioJackReader joined to the phone's audio through
 * ReaderJack: one full session of init, connect, a command exchange, cancel and disconnect; a
 * connect through the ICBC manager; and a connect that fails because the reader never hears its
 * commands. Each blocking call runs inside ReaderJack.drive, which moves the clock so the driver's
 * reply timeouts can run out.
 */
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    /**
     * Header F0 C3, two zero bytes, a length of 2 and the two payload bytes; the tests expect the
     * payload back followed by 90 00.
     */
    private static final byte[] WRAPPED = {(byte) 0xF0, (byte) 0xC3, 0, 0, 2, 0x5A, 0x0F};

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readerSession() throws Exception {
        ReaderJack.plug("A100071142");
        AudioManager<Boolean, Context, Object> manager = new AudioManager<>();
        ReaderJack.drive(10, () -> {
            assertTrue(manager.init(context));
            assertTrue(manager.connect(null));

            byte[] response = new byte[64];
            // transCommand fills response and returns the reply's length: 2 payload bytes plus 90
            // 00 gives 4.
            int length = manager.transCommand(WRAPPED, WRAPPED.length, response, 3000);
            assertArrayEquals(new byte[]{0x5A, 0x0F, (byte) 0x90, 0}, Arrays.copyOf(response, length));

            assertTrue(manager.cancel());
            assertTrue(manager.disConnect());
            // Once disconnected, a command returns -11 instead of a length.
            assertEquals(-11, manager.transCommand(WRAPPED, WRAPPED.length, response, 3000));
            return null;
        });
    }

    @Test
    public void icbcConnectSwitchesToTheConfigOfTheAnsweringPn() throws Exception {
        ReaderJack.plug("A100071142");
        AudioManager_ICBC manager = new AudioManager_ICBC();
        ReaderJack.drive(10, () -> {
            manager.init(context);
            assertTrue(manager.connect(null));
            byte[] response = new byte[64];
            assertEquals(4, manager.transCommand(WRAPPED, WRAPPED.length, response, 3000));
            assertTrue(manager.disConnect());
            return null;
        });
    }

    @Test
    public void connectFailsWhenNoReaderAnswers() throws Exception {
        // Only the microphone is wired, so no probe reaches the reader.
        ReaderJack.microphone(new AudioJackReader("A100071142"));
        AudioManager<Boolean, Context, Object> manager = new AudioManager<>();
        manager.init(context);
        // Every probe waits out its reply timeouts, so the clock runs fast here.
        assertFalse(ReaderJack.drive(200, () -> manager.connect(null)));
    }
}
