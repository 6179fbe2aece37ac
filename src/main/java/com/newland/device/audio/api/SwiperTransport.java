package com.newland.device.audio.api;

/**
 * The audio channel to a reader in the headset jack.
 */
public interface SwiperTransport {

    /**
     * Opens the channel; with powerUp the reader is sent the channel's power-up frame.
     */
    void start(boolean powerUp);

    /**
     * Ends the channel that start opened.
     */
    void stop();

    /**
     * Plays a frame; returns the number of audio samples it took (96 to a millisecond), 0 when
     * it could not be played.
     */
    int send(byte[] frame, boolean wait);

    /**
     * Plays the bytes of data from start up to end.
     */
    void sendRange(byte[] data, int start, int end, boolean wait);
}
