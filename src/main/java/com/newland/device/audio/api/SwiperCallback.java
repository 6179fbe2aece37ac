package com.newland.device.audio.api;

import com.newland.device.audio.channel.model.Response;

/**
 * Hears the audio channel: its notices and the frames it decodes from the reader.
 */
public interface SwiperCallback {

    void onNotify(int result, String message);

    /**
     * result.getResult() is 0 when the frames were decoded; otherwise see its subCode.
     */
    void onResponse(Response result);
}
