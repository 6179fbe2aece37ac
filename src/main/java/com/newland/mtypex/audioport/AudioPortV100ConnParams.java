package com.newland.mtypex.audioport;

import com.newland.mtype.DeviceConnParams;
import com.swiper.audio.api.AudioPortListener;

/**
 * A reader on the audio jack; the listener hears the jack's events, the KSN among them.
 */
public class AudioPortV100ConnParams implements DeviceConnParams {
    private final AudioPortListener listener;

    public AudioPortV100ConnParams(AudioPortListener listener) {
        this.listener = listener;
    }

    public AudioPortListener getListener() {
        return listener;
    }
}
