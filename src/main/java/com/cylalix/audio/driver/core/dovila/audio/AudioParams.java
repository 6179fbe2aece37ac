/*
 * One sample rate, passed to the constructor, serves both playback and recording. Both sides use
 * mono 16-bit PCM, playback on the music stream in stream mode and recording from the microphone.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * Mono 16-bit PCM at one sample rate for both the track and the record.
 */
class AudioParams {
    int sampleRate;
    int streamType = AudioManager.STREAM_MUSIC;
    int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int mode = AudioTrack.MODE_STREAM;
    /**
     * Zero until something sets a size.
     */
    int trackBufferSize = 0;
    int audioSource = MediaRecorder.AudioSource.MIC;
    int recordSampleRate;
    int recordChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    int recordAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int recordBufferSize = 0;

    AudioParams(int sampleRate) {
        this.sampleRate = sampleRate;
        this.recordSampleRate = sampleRate;
    }
}
