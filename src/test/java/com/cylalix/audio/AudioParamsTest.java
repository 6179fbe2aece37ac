/*
 * Tests how reader parameters flow: downloadNetParams caches mobileConfig entries by device type,
 * checkAudioParamsExistingState finds them whatever the case of the PN, and audioAutoFit applies
 * the matching entry's ResponseDelay and ResponsePreLength to the reader. It also checks
 * getAllConfigs on an XML stream, and that audioAutoFit without a PN leaves a config for the PN
 * the reader answers with.
 */
package com.cylalix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.reader.AudioJackReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioParamsTest {
    /**
     * The class name the first config from getAllConfigs must carry.
     */
    private static final String DRIVER_D = "com.cylalix.audio.driver.D.DovilaSDKInterface";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void downloadedParamsTuneTheReaderOnAutoFit() throws Exception {
        AudioJackReader reader = ReaderJack.plug("A100071142");
        AudioManager<Boolean, Context, Object> manager = new AudioManager<>();
        ReaderJack.drive(10, () -> {
            manager.init(context);
            assertTrue(manager.downloadNetParams("<mobileConfig deviceType=\"A100071142\" baudrate=\"3\""
                    + " ResponseDelay=\"25\" ResponsePreLength=\"60\"/>"));
            // The lower-case PN still finds the entry downloaded as A100071142.
            assertTrue(manager.checkAudioParamsExistingState("a100071142"));
            assertFalse(manager.checkAudioParamsExistingState("A10071623"));
            // A download that does not parse keeps the cached configs.
            assertFalse(manager.downloadNetParams("<mobileConfig deviceType=\"A100071142\">"));
            assertTrue(manager.checkAudioParamsExistingState("a100071142"));

            assertTrue(manager.audioAutoFit("A100071142"));
            // 25 and 60 are the downloaded entry's ResponseDelay and ResponsePreLength, now set in
            // the reader.
            assertEquals(25, reader.getResponseDelay());
            assertEquals(60, reader.getResponsePreLength());
            assertTrue(manager.disConnect());

            List<MobileConfig> configs = manager.getAllConfigs(new ByteArrayInputStream(
                    "<allConfigs><mobileConfig deviceType=\"D100\"/></allConfigs>".getBytes()));
            // A stream with one entry yields two configs: the first names the D driver class, the
            // second is the default SDK one.
            assertEquals(2, configs.size());
            assertEquals(DRIVER_D, configs.get(0).getTargetClass());
            assertTrue(configs.get(1).isDefaultSDK());
            return null;
        });
    }

    @Test
    public void autoFitWithoutPnKeepsAConfigForTheQueriedPn() throws Exception {
        ReaderJack.plug("P20071220");
        AudioManager<Boolean, Context, Object> manager = new AudioManager<>();
        ReaderJack.drive(10, () -> {
            manager.init(context);
            // No config exists for this PN until audioAutoFit, given no PN, queries the reader and
            // keeps one for the PN it reports.
            assertFalse(manager.checkAudioParamsExistingState("P20071220"));
            assertTrue(manager.audioAutoFit());
            assertTrue(manager.checkAudioParamsExistingState("P20071220"));
            assertTrue(manager.disConnect());
            return null;
        });
    }
}
