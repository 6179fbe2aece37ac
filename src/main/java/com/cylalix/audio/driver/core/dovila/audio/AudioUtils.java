/*
 * Holds the process-wide player and recorder that DovilaApi starts and stops; prepareAudio builds
 * both from one shared AudioParams. createTrack and createRecord build the Android AudioTrack and
 * AudioRecord from AudioParams and keep the last instance in static fields. startAudio and
 * stopAudio skip any wrapper that is still null, so they need prepareAudio first. updateTimestamp
 * refreshes the shared lastUpdateTime, and DovilaApi.uninitAudio backdates it.
 */
package com.cylalix.audio.driver.core.dovila.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.decoder.util.AudioConfig;
import com.cylalix.audio.driver.core.decoder.util.Logger;

public class AudioUtils {
    private static String TAG = "AudioUtils";

    public static long lastUpdateTime = 0;
    private static AudioPlayer player = null;
    private static boolean running = false;
    public static Object trackLock = new Object();
    public static Object recordLock = new Object();

    /**
     * Old wrappers are stopped or released before new ones are built. Returns 1 when recording
     * state 3 is seen within 2 s and -5 on timeout. Any exception gives -6, including
     * startRecording throwing because AudioRecorder2 got no record. The AudioRecorder2 constructor
     * has already started recording.
     */
    public static synchronized int prepareAudio(int sampleRate) {
        Logger.debug(TAG, "AudioUtils prepare " + sampleRate);
        recordParams = new AudioParams(sampleRate);
        try {
            if (player != null) {
                player.stop();
            }
            if (recorder != null) {
                recorder.releaseRecorder();
            }
            player = new TrackPlayer(recordParams);
            recorder = new AudioRecorder2(recordParams);
            recorder.startRecording();
            long startTime = SystemClock.elapsedRealtime();
            // Waits up to 2 s for the recorder to report the recording state.
            do {
                if (recorder.getRecordingState() == 3) {
                    Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
                    return 1;
                }
            } while (SystemClock.elapsedRealtime() - startTime <= 2000);
            Logger.debug(TAG, "wait for startRecordState too long!");
            return -5;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + sampleRate);
            return -6;
        }
    }

    private static AudioParams recordParams = null;
    private static int minBufferSize = 0;
    private static AudioTrack track = null;

    /**
     * Allocates initTrackBufferArgs times the platform minimum: a minimum of 3528 bytes with
     * factor 2 gives 7056. A size error yields null and trackBufferSize 0, and a track that fails
     * to initialize is released. minBufferSize keeps the raw platform value, error codes included.
     */
    static AudioTrack createTrack(AudioParams params) {
        params.trackBufferSize =
                AudioTrack.getMinBufferSize(params.sampleRate, params.channelConfig,
                        params.audioFormat);
        minBufferSize = params.trackBufferSize;
        if (params.trackBufferSize == AudioTrack.ERROR
                || params.trackBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            params.trackBufferSize = 0;
            return null;
        }

        try {
            track =
                    new AudioTrack(params.streamType, params.sampleRate, params.channelConfig, params.audioFormat,
                            params.trackBufferSize * AudioConfig.initTrackBufferArgs, params.mode);
        } catch (IllegalArgumentException e) {
            track = null;
        }

        if (track == null || track.getState() != AudioTrack.STATE_INITIALIZED) {
            if (track != null) {
                track.release();
                track = null;
            }
        }

        return track;
    }

    public static void setRunning(boolean running) {
        AudioUtils.running = running;
    }

    public static boolean isRunning() {
        return running;
    }

    public static int getMinBufferSize() {
        return minBufferSize;
    }

    /**
     * Shifting by 10 multiplies by 1024, so initBufferArgs 4 gives 4096.
     */
    private static int recordBufferSize = AudioConfig.initBufferArgs << 10;
    private static AudioRecord record = null;

    /**
     * The floor is recomputed on each call, so changes to initBufferArgs apply to the next record.
     * Returns null when the constructor throws or the record is not initialized.
     */
    static AudioRecord createRecord(AudioParams params) {
        recordBufferSize = AudioConfig.initBufferArgs << 10;
        params.recordBufferSize = AudioRecord.getMinBufferSize(params.recordSampleRate,
                params.recordChannelConfig, params.recordAudioFormat);
        if (params.recordBufferSize < recordBufferSize) {
            params.recordBufferSize = recordBufferSize;
        }
        if (params.recordBufferSize == AudioRecord.ERROR
                || params.recordBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return null;
        }

        try {
            record =
                    new AudioRecord(params.audioSource, params.recordSampleRate, params.recordChannelConfig,
                            params.recordAudioFormat, params.recordBufferSize);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            record = null;
        }

        return record;
    }

    public synchronized static AudioPlayer getPlayer() {
        return player;
    }

    private static AudioRecorder recorder = null;

    public static AudioRecorder getRecorder() {
        return recorder;
    }

    public static void updateTimestamp() {
        lastUpdateTime = SystemClock.elapsedRealtime();
    }

    /**
     * Only exceptions turn into false; a false result from initRecorder still returns true.
     */
    public synchronized static boolean startAudio() {
        try {
            if (player != null) {
                player.start();
            }

            if (recorder != null) {
                recorder.initRecorder();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Releases the recorder, so a later startAudio rebuilds it through initRecorder.
     */
    public static synchronized boolean stopAudio() {
        try {
            if (player != null) {
                player.stop();
            }

            if (recorder != null) {
                recorder.releaseRecorder();
            }

            Logger.debug(TAG, "mAudioTrackAccess:" + player);
            Logger.debug(TAG, "mAudioRecordAccess:" + recorder);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds a replacement from the saved params without storing it in the recorder field; returns
     * null if prepareAudio never ran.
     */
    private static AudioRecorder recreateRecorder() {
        if (recorder != null) {
            recorder.releaseRecorder();
        }
        if (recordParams != null) {
            return new AudioRecorder2(recordParams);
        }
        return null;
    }
}
