/*
 * Static home of the playback and record devices. prepare builds a fresh AudioConfig and replaces
 * both sources, createTrack and createRecord build the Android objects those sources wrap, and
 * startAll and stopAll switch both together. lastResetTime is the clock that DecodeManager
 * measures response timeouts from, reset through resetTime. prepare, startAll, stopAll and
 * getTrackAccess lock the class, while the other accessors read the static fields without it.
 */
package com.cylalix.audio.driver.core.dovila.device;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.engine.util.AudioLogger;
import com.cylalix.audio.driver.core.engine.util.Config;

public class AudioUtils {
    private static String tag = "AudioUtils";

    /**
     * Converts kilobytes to bytes: a Config.recordBufferKb of 4 gives 4096.
     */
    private static int recordBufferSize = Config.recordBufferKb << 10;

    private static int trackBufferSize;

    /**
     * Set by resetTime from SystemClock.elapsedRealtime; readers subtract it from the current
     * time.
     */
    public static long lastResetTime;

    private static PlaybackSource trackAccess = null;

    private static AudioTrack track = null;

    private static boolean enabled = false;

    public static Object trackLock = new Object();
    public static Object recordLock = new Object();

    private static AudioConfig config = null;

    private static AudioRecorder recordAccess = null;

    private static AudioRecord audioRecord = null;


    /**
     * Returns 1 on success, -5 when recording is not reached within 2000 ms, and -6 when creating
     * or starting a source throws. Old sources are stopped first.
     */
    public static synchronized int prepare(int samplesRate) {
        AudioLogger.debug(tag, "AudioUtils prepare " + samplesRate);
        int result = 1;
        config = new AudioConfig(samplesRate);
        try {
            if (trackAccess != null) {
                trackAccess.stop();
            }
            if (recordAccess != null) {
                recordAccess.stop();
            }
            trackAccess = new AudioPlayer(config); //创建SOUND播放实例
            recordAccess = new AudioRecordSource(config); //创建SOUND录制实例
            // The constructor already tried to start. This call throws when no recorder could be
            // made, which turns into -6.
            recordAccess.startRecording();

            long startTime = SystemClock.elapsedRealtime();
            // Busy-polls the record state without sleeping until it is recording or 2000 ms pass.
            do {
                if (recordAccess.getState() == AudioRecord.RECORDSTATE_RECORDING) {
                    AudioLogger.debug(tag, "AudioUtils create Track AND Record Objects!");
                    break;
                }
                if (SystemClock.elapsedRealtime() - startTime > 2000) {
                    result = -5;
                    AudioLogger.debug(tag, "wait for startRecordState too long!");
                    break;
                }
            } while (true);

        } catch (Exception e) {
            result = -6;
            e.printStackTrace();
            AudioLogger.info(tag, "create AudioTrack or AudioRecord err! samplerates:" + samplesRate);
        }

        return result;
    }

    static AudioTrack createTrack(AudioConfig config) {
        // -1 and -2 are AudioTrack.ERROR and ERROR_BAD_VALUE; in that case the min size is reset
        // to 0 and no track is made.
        config.trackMinBufferSize = AudioTrack.getMinBufferSize(config.trackSampleRate,
                config.trackChannelConfig, config.trackAudioFormat);
        trackBufferSize = config.trackMinBufferSize;
        if (trackBufferSize == -1 || trackBufferSize == -2) {
            config.trackMinBufferSize = 0;
            return null;
        }

        try {
            // The track buffer is the minimum size times Config.trackBufferFactor.
            track = new AudioTrack(config.trackStreamType, config.trackSampleRate,
                    config.trackChannelConfig, config.trackAudioFormat,
                    trackBufferSize * Config.trackBufferFactor, config.trackMode);
        } catch (java.lang.IllegalArgumentException e) {
            track = null;
        }

        // A track that failed to initialise is released and null is returned, which also clears
        // the static track.
        if ((track == null) || (track.getState() != AudioTrack.STATE_INITIALIZED)) {
            if (track != null) {
                track.release();
                track = null;
            }
        }

        return track;
    }

    public static void setEnabled(boolean enabled) {
        AudioUtils.enabled = enabled;
    }

    public static boolean getEnabled() {
        return AudioUtils.enabled;
    }

    public static int getTrackBufferSize() {
        return trackBufferSize;
    }


    static AudioRecord createRecord(AudioConfig config) {
        recordBufferSize = Config.recordBufferKb << 10;
        config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate,
                config.recordChannelConfig, config.recordAudioFormat);
        // The record buffer is at least Config.recordBufferKb kilobytes. Example: a 3528-byte
        // minimum with 4 KB configured becomes 4096.
        if (config.recordBufferSize < recordBufferSize) {
            config.recordBufferSize = recordBufferSize;
        }

        if ((config.recordBufferSize == -1) || (config.recordBufferSize == -2)) {
            return null;
        }

        try {
            audioRecord = new AudioRecord(config.recordAudioSource, config.recordSampleRate,
                    config.recordChannelConfig, config.recordAudioFormat, config.recordBufferSize);
            // An uninitialised recorder yields null, which makes AudioRecordSource.startRecording
            // throw.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return null;
            }
        } catch (java.lang.IllegalArgumentException e) {
            audioRecord = null;
        }

        return audioRecord;
    }


    public static synchronized PlaybackSource getTrackAccess() {
        return trackAccess;
    }

    public static AudioRecorder getRecordAccess() {
        return recordAccess;
    }

    public static void resetTime() {
        lastResetTime = SystemClock.elapsedRealtime();
    }

    /**
     * The track starts before the recorder, and any exception is caught and reported as false.
     */
    public static synchronized boolean startAll() {

        boolean success = true;
        try {

            if (trackAccess != null) {
                trackAccess.start();

            }

            if (recordAccess != null) {
                recordAccess.start();


            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }


    public static synchronized boolean stopAll() {

        boolean success = true;
        try {

            if (trackAccess != null) {
                trackAccess.stop();

            }

            if (recordAccess != null) {

                recordAccess.stop();
            }
            AudioLogger.debug(tag, "mAudioTrackAccess:" + trackAccess);
            AudioLogger.debug(tag, "mAudioRecordAccess:" + recordAccess);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Stops the current recorder and returns a new self-starting source without storing it in
     * recordAccess; returns null when prepare has never run.
     */
    private static AudioRecorder recreateRecord() {
        if (recordAccess != null) {
            recordAccess.stop();

        }
        return config != null ? new AudioRecordSource(config) : null;
    }
}
