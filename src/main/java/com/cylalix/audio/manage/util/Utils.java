package com.cylalix.audio.manage.util;

import android.content.Context;
import android.media.AudioManager;

public class Utils {
    /**
     * The reader is powered and driven by the headphone signal, so music plays at full volume.
     */
    public static void setStreamMusicToMax(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 shows no volume UI and plays no sound. The user's media volume stays at maximum
        // until changed.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }
}
