/*
 * Holds one shared player, one recorder and one AudioParams as static state, rebuilt together for
 * a given sample rate. prepare releases any current player and recorder, builds a TrackPlayer and
 * a RecordAccess on fresh params, starts recording and polls for up to two seconds until the
 * recorder reports that it is recording. createAudioRecord is the factory RecordAccess uses for
 * its AudioRecord, sizing the buffer from the platform minimum and a configured floor;
 * createAudioTrack sizes and builds an AudioTrack in the same way. startAudio and stopAudio
 * prepare or release the existing pair without replacing it, so prepare must have run for them to
 * do anything.
 */
package com.cylalix.audio.driver.core.V.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.V.util.AudioConfig;
import com.cylalix.audio.driver.core.V.util.Logger;

public class AudioUtils {
    private static String TAG = "AudioUtils";
    private static int minBufferSize;
    /**
     * Configured kilobytes shifted left by 10 gives bytes, so a setting of 8 means 8192;
     * createAudioRecord recomputes it, so a changed setting is picked up on the next record.
     */
    private static int recordBufferSize = (AudioConfig.recordBufferKb << 10);
    private static AudioOutput player = null;
    private static AudioTrack audioTrack = null;
    private static AudioParams params = null;
    private static AudioRecorder recorder = null;
    private static AudioRecord audioRecord = null;
    public static long lastResetTime;
    private static boolean playbackEnabled = false;
    public static Object recordLock = new Object();
    public static Object trackLock = new Object();

    /**
     * Returns 1 on success, -5 if the recorder is not recording within 2000 ms, and -6 if creating
     * or releasing anything throws. The class lock keeps it from overlapping startAudio, stopAudio
     * and getPlayer.
     */
    public static synchronized int prepare(int sampleRate) {
        int ret = 1;
        Logger.debug(TAG, "AudioUtils prepare " + sampleRate);
        // Fresh params, player and recorder are created. The previous ones are released first.
        params = new AudioParams(sampleRate);
        try {
            if (player != null) {
                player.release();
            }
            if (recorder != null) {
                recorder.release();
            }
            player = new TrackPlayer(params);
            recorder = new RecordAccess(params);
            recorder.startRecording();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Polls without sleeping; state 3 is AudioRecord.RECORDSTATE_RECORDING.
            while (true) {
                if (recorder.getRecordingState() == 3) {
                    Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
                    break;
                } else if (SystemClock.elapsedRealtime() - elapsedRealtime > 2000) {
                    Logger.debug(TAG, "wait for startRecordState too long!");
                    ret = -5;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
            ret = -6;
        }
        return ret;
    }

    /**
     * Stores the platform minimum both in the shared minBufferSize and in audioParams.bufferSize.
     * The values -1 and -2 are AudioTrack.ERROR and ERROR_BAD_VALUE; they reset bufferSize to 0
     * and return null. Otherwise the track gets minBufferSize times trackBufferFactor bytes, e.g.
     * 4096 × 2 = 8192. A track whose state is not 1 (STATE_INITIALIZED) is released and null is
     * returned.
     */
    static AudioTrack createAudioTrack(AudioParams audioParams) {
        minBufferSize = AudioTrack.getMinBufferSize(audioParams.sampleRate, audioParams.channelConfig, audioParams.audioFormat);
        audioParams.bufferSize = minBufferSize;
        if (minBufferSize == -1 || minBufferSize == -2) {
            audioParams.bufferSize = 0;
            return null;
        }
        try {
            audioTrack = new AudioTrack(audioParams.streamType, audioParams.sampleRate, audioParams.channelConfig,
                    audioParams.audioFormat, minBufferSize * AudioConfig.trackBufferFactor, audioParams.mode);
        } catch (IllegalArgumentException e) {
            audioTrack = null;
        }
        if (audioTrack == null || audioTrack.getState() != 1) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
        return audioTrack;
    }

    public static void setPlaybackEnabled(boolean enabled) {
        playbackEnabled = enabled;
    }

    public static boolean isPlaybackEnabled() {
        return playbackEnabled;
    }

    public static int getMinBufferSize() {
        return minBufferSize;
    }

    /**
     * The record buffer is the larger of the platform minimum and the configured floor: a minimum
     * of 3584 with a floor of 8192 allocates 8192. A record whose state is not 1
     * (STATE_INITIALIZED), or whose constructor throws IllegalArgumentException, gives null.
     */
    static AudioRecord createAudioRecord(AudioParams audioParams) {
        recordBufferSize = AudioConfig.recordBufferKb << 10;
        audioParams.recordBufferSize = AudioRecord.getMinBufferSize(audioParams.recordSampleRate,
                audioParams.recordChannelConfig, audioParams.recordAudioFormat);
        if (audioParams.recordBufferSize < recordBufferSize) {
            audioParams.recordBufferSize = recordBufferSize;
        }
        if (audioParams.recordBufferSize != -1 && audioParams.recordBufferSize != -2) {
            try {
                audioRecord = new AudioRecord(audioParams.audioSource, audioParams.recordSampleRate,
                        audioParams.recordChannelConfig, audioParams.recordAudioFormat, audioParams.recordBufferSize);
                if (audioRecord.getState() != 1) {
                    return null;
                }
            } catch (IllegalArgumentException e) {
                audioRecord = null;
            }
            return audioRecord;
        }
        return null;
    }

    public static synchronized AudioOutput getPlayer() {
        return player;
    }

    public static AudioRecorder getRecorder() {
        return recorder;
    }

    public static void resetTime() {
        lastResetTime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns false if either prepare throws; a throw from the player means the recorder is not
     * prepared.
     */
    public static synchronized boolean startAudio() {
        boolean z;
        try {
            if (player != null) {
                player.prepare();
            }
            if (recorder != null) {
                recorder.prepare();
            }
            z = true;
        } catch (Exception e) {
            e.printStackTrace();
            z = false;
        }
        return z;
    }

    /**
     * The references are kept after release so that a later startAudio can prepare the same
     * objects again; RecordAccess rebuilds its AudioRecord in prepare once release has cleared it.
     */
    public static synchronized boolean stopAudio() {
        boolean z;
        try {
            if (player != null) {
                player.release();
            }
            if (recorder != null) {
                recorder.release();
            }
            Logger.debug(TAG, "mAudioTrackAccess:" + player);
            Logger.debug(TAG, "mAudioRecordAccess:" + recorder);
            z = true;
        } catch (Exception e) {
            e.printStackTrace();
            z = false;
        }
        return z;
    }

    /**
     * Builds a new RecordAccess from the last params, or returns null if prepare never set them;
     * the result is returned but not stored in recorder.
     */
    private static AudioRecorder recreateRecorder() {
        if (recorder != null) {
            recorder.release();
        }
        return params != null ? new RecordAccess(params) : null;
    }
}
