/*
 * beginWrite creates a track only when none exists and starts it. endWrite stops it, and release
 * frees it and clears the field, so the next beginWrite makes a new one. writeStatus is only a
 * flag: start sets 1, and stop sets -1 and releases the track. Every method that touches the track
 * is synchronized, so stop cannot free the track while a write is in progress.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioTrack;

/**
 * Plays each frame on a fresh AudioTrack, created by beginWrite and released after the frame.
 */
class TrackPlayer implements AudioPlayer {
    private final AudioParams params;
    private AudioTrack track = null;
    private int writeStatus = 0;

    TrackPlayer(AudioParams params) {
        this.params = params;
    }

    @Override
    public void start() {
        writeStatus = 1;
    }

    @Override
    public synchronized void stop() {
        writeStatus = -1;
        release();
    }

    @Override
    public int getWriteStatus() {
        return writeStatus;
    }

    @Override
    public synchronized void beginWrite() {
        if (track == null) {
            track = AudioUtils.createTrack(params);
        }
        // Creation can yield null; then nothing plays, and write returns ERROR_INVALID_OPERATION.
        if (track != null) {
            track.play();
        }
    }

    /**
     * Samples go out as 16-bit little-endian PCM; the result counts samples, or is the track's
     * error code.
     */
    @Override
    public synchronized int write(short[] samples, int offset, int length) {
        if (track == null) {
            return AudioTrack.ERROR_INVALID_OPERATION;
        }
        // Low byte first: the sample 0x1234 becomes 0x34, 0x12, and -2 becomes 0xFE, 0xFF.
        byte[] pcm = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            pcm[2 * i] = (byte) samples[offset + i];
            pcm[2 * i + 1] = (byte) (samples[offset + i] >> 8);
        }
        int written = track.write(pcm, 0, pcm.length);
        // Negative error codes pass through; a count of 200 bytes is returned as 100 samples.
        return written < 0 ? written : written / 2;
    }

    @Override
    public synchronized void endWrite() {
        if (track != null) {
            track.stop();
        }
    }

    @Override
    public synchronized int getState() {
        // -1 with no track, outside AudioTrack's play states, where 3 means playing.
        return track == null ? -1 : track.getPlayState();
    }

    @Override
    public synchronized void release() {
        if (track != null) {
            track.release();
            // Cleared so the next beginWrite builds a fresh track.
            track = null;
        }
    }
}
