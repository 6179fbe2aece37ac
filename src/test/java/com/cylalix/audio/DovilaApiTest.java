/*
 * Tests the D driver's API at a 44100 Hz sample rate: a command sent over the audio link comes
 * back as its payload followed by 90 00, and a signal that FrameConfig builds from a payload with
 * its CRC appended, written to a file as 16-bit little-endian PCM, decodes back to the bare
 * payload.
 */
package com.cylalix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cylalix.audio.driver.core.D.DovilaApi;
import com.cylalix.audio.driver.core.decoder.rate.FrameConfig;
import com.cylalix.audio.driver.core.decoder.util.BufferUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DovilaApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exchangesAt3675AndDecodesARecordedFile() throws Exception {
        ReaderJack.plug("A10071623");
        File file = folder.newFile("reader.pcm");
        ReaderJack.drive(10, () -> {
            DovilaApi.initSDK(0, 44100);
            DovilaApi.initAudio();

            byte[] command = {(byte) 0xF0, (byte) 0xC3, 0, 0, 3, 0x11, 0x22, 0x33};
            byte[] response = new byte[64];
            int length = DovilaApi.transCommand(command, command.length, response);
            assertArrayEquals(new byte[]{0x11, 0x22, 0x33, (byte) 0x90, 0}, Arrays.copyOf(response, length));

            byte[] payload = {1, 2, 3, 4, 5, 6};
            short[] signal = new FrameConfig().buildSignal(BufferUtil.appendCrc(payload, payload.length), 44100, 0);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Two bytes per sample, with 20000 zero samples left after the signal.
                byte[] pcm = new byte[(signal.length + 20000) * 2];
                for (int i = 0; i < signal.length; i++) {
                    // Low byte first: a sample of 0x1234 is written as 34 then 12.
                    pcm[2 * i] = (byte) signal[i];
                    pcm[2 * i + 1] = (byte) (signal[i] >> 8);
                }
                out.write(pcm);
            }
            length = DovilaApi.decodeFromFile(file.getPath(), response);
            // Only the six payload bytes come back, without the CRC that buildSignal was given.
            assertArrayEquals(payload, Arrays.copyOf(response, length));
            return null;
        });
    }
}
