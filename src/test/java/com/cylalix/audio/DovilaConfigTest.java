/*
 * Tests the D driver's config: loadConfig returns an entry by index, autoConfig tunes the reader
 * after initAudio, getConfigValues lists an entry's values, parseConfig applies entries from XML
 * text, and the manager's callMethod reaches a DovilaConfig method by name.
 */
package com.cylalix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.cylalix.audio.config.D.DovilaConfig;
import com.cylalix.audio.driver.core.D.DovilaApi;
import com.cylalix.audio.manage.AudioManager;
import com.cylalix.audio.reader.AudioJackReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DovilaConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tuningFromTheAssetsAndFromText() throws Exception {
        AudioJackReader reader = ReaderJack.plug("A100071142");
        ReaderJack.drive(10, () -> {
            assertEquals("30", DovilaConfig.loadConfig(0, context).getResponseDelay());

            DovilaApi.initAudio();
            // autoConfig must return RESULT_OK and leave a delay of 20 in the reader, not the 30
            // of entry 0.
            assertEquals(DovilaConfig.RESULT_OK, DovilaConfig.autoConfig(context));
            assertEquals(20, reader.getResponseDelay());
            String[] values = DovilaConfig.getConfigValues(context);
            assertNotNull(values);
            // The fifth value must equal entry 3's timeout.
            assertEquals(DovilaConfig.loadConfig(3, context).getTimeout(), values[4]);

            // The entry for this phone's model wins over the one for any model.
            DovilaConfig.parseConfig("<mobileConfigs>"
                    + "<mobileConfig ResponseDelay=\"45\" immediate=\"true\"/>"
                    + "<mobileConfig model=\"" + android.os.Build.MODEL + "\" ResponseDelay=\"50\""
                    + " ResponsePreLength=\"80\" immediate=\"true\"/>"
                    + "</mobileConfigs>", 3, context);
            // 50 and 80 come from the model entry; the general entry's 45 is not used.
            assertEquals(50, reader.getResponseDelay());
            assertEquals(80, reader.getResponsePreLength());

            // The host reaches the driver's config through the manager.
            assertEquals("1", new AudioManager<Boolean, Context, Object>().callMethod(new Object[]{
                    "getConfigSummary", DovilaConfig.class, new Object[]{context}, new Class[]{Context.class}}));
            return null;
        });
    }
}
