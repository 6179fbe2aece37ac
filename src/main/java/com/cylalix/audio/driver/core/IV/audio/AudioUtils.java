/*
 * Static holder for the device audio objects. prepare builds AudioParams for a sample rate,
 * replaces the shared player and recorder, and waits up to 2000 ms for recording to begin.
 * createAudioRecord and createAudioTrack build platform objects from those params and keep the
 * buffer sizes they settled on in static fields and in the params. startAll and stopAll restart or
 * tear down both objects without rebuilding the params. resetTime stamps lastResetTime, which
 * DecodeManager measures its response timeout against.
 */
package com.cylalix.audio.driver.core.IV.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.IV.util.Config;
import com.cylalix.audio.driver.core.IV.util.Logger;

public class AudioUtils {
    private static String TAG = "AudioUtils";
    /**
     * Config.recordBufferKb is in kilobytes, so a value of 4 gives 4096 bytes; createAudioRecord
     * recomputes it on each call.
     */
    private static int recordBufferSize = Config.recordBufferKb * 1024;
    private static int trackBufferSize;
    private static AudioOutput trackPlayer = null;
    private static AudioTrack audioTrack = null;
    /**
     * Elapsed-realtime milliseconds of the last resetTime call; DecodeManager compares it with
     * Config.timeout.
     */
    public static long lastResetTime;
    private static boolean running = false;
    public static Object trackLock = new Object();
    /**
     * DecodeManager holds this lock while it stops and restarts all audio.
     */
    public static Object recordLock = new Object();

    private static AudioParams params = null;
    private static AudioRecord audioRecord = null;
    private static AudioRecorder recorderSource ;

    /**
     * Returns 1 once recording is confirmed, -5 if the recorder does not reach the recording state
     * within 2000 ms, and -6 if building or starting either object throws.
     */
    public static synchronized int prepare(int samplerates) {
        int result =0;
        Logger.info(TAG, "AudioUtils prepare " + samplerates);
        params = new AudioParams(samplerates);
        try {
            // The old player and recorder are stopped before the new ones are built, so the
            // previous AudioRecord is released before another opens.
            if (trackPlayer != null) {
                trackPlayer.stop();
            }
            if (recorderSource != null) {
                recorderSource.stop();
            }
            trackPlayer = new AudioPlayer(params);
            recorderSource = new AudioRecorder2(params);
            // The AudioRecorder2 constructor has already started recording; if it could not build
            // a record, this call throws and prepare returns -6.
            recorderSource.startRecording();

            //break方式退出循环
            int i = 0;
            long startTime = SystemClock.elapsedRealtime();
            // i is never changed, so only the two breaks end this busy wait.
            while (i<1) {
                if (recorderSource.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {//当录音器启动之后，返回录音状态为RECORDSTATE_RECORDING
                    Logger.info(TAG, "AudioUtils create Track AND Record Objects!");
                    result = 1;
                    break;
                }
                if ((SystemClock.elapsedRealtime() - startTime) > 2000) {
                    // 开启录音失败
                    result = -5;
                    Logger.info(TAG, "wait for startRecordState too long!");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + samplerates);
            result = -6;

        }
        return result;
    }


    /**
     * Stores the platform minimum in trackBufferSize and params.trackMinBufferSize, then sizes the
     * track at that minimum times Config.trackBufferFactor, for example 4000 × 2 = 8000 bytes.
     * Returns null on a size error, on a constructor rejection or when the track is not
     * initialized.
     */
    static AudioTrack createAudioTrack(AudioParams params) {
        // 获取AudioTrack可用的最小buffer size
        trackBufferSize = AudioTrack.getMinBufferSize(
                params.trackSampleRate,
                params.trackChannelConfig,
                params.trackAudioFormat);
        params.trackMinBufferSize = trackBufferSize;
        // On an error code only params.trackMinBufferSize is set back to 0; trackBufferSize keeps
        // the negative code.
        if (params.trackMinBufferSize == AudioTrack.ERROR_BAD_VALUE || params.trackMinBufferSize == AudioTrack.ERROR
                ) {
            // Bad Values:
            params.trackMinBufferSize = 0;
            return null;
        }
        try {
            audioTrack = new AudioTrack(
                    params.streamType,
                    params.trackSampleRate,
                    params.trackChannelConfig,
                    params.trackAudioFormat,
                    trackBufferSize * Config.trackBufferFactor,
                    params.trackMode
            );
        } catch (IllegalArgumentException e) {
            audioTrack = null;
        }
        // A track that was built but not initialized is released before null is returned, so its
        // native resources are freed.
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
        return audioTrack;
    }


    public static void setRunning(boolean moduleRunning) {
        running = moduleRunning;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * 特别注意！ 使用该方法必须要先初始化AudioTrack ，该方法才会有值
     */
    public static int getTrackBufferSize() {
        // Returns 0 until createAudioTrack has run at least once.
        return trackBufferSize;
    }

    /**
     * The buffer is at least the configured size: a platform minimum of 3840 with a 4 KB setting
     * becomes 4096 bytes.
     */
    static AudioRecord createAudioRecord(AudioParams params) {
        recordBufferSize = Config.recordBufferKb * 1024;
        params.recordMinBufferSize = AudioRecord.getMinBufferSize(params.recordSampleRate,
                params.recordChannelConfig,
                params.recordAudioFormat);
        if (params.recordMinBufferSize < recordBufferSize) {
            params.recordMinBufferSize = recordBufferSize;
        }
        if (params.recordMinBufferSize == AudioRecord.ERROR_BAD_VALUE
                || params.recordMinBufferSize == AudioRecord.ERROR
                ) {
            return null;
        }
        try {
            audioRecord = new AudioRecord(
                    params.audioSource,
                    params.recordSampleRate,
                    params.recordChannelConfig,
                    params.recordAudioFormat,
                    params.recordMinBufferSize);
            // A record the platform could not initialize comes back as null, which makes
            // AudioRecorder2.startRecording throw.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            audioRecord = null;
        }
        return audioRecord;
    }

    public synchronized static AudioOutput getTrackPlayer() {
        return trackPlayer;
    }

    public static AudioRecorder getRecorder() {
        return recorderSource;
    }

    public static void resetTime() {
        lastResetTime = SystemClock.elapsedRealtime();
    }

    /**
     * start player/recorder
     */
    public synchronized static boolean startAll() {
        boolean result = false;
        try {
            if (trackPlayer != null) {
                trackPlayer.start();
            }
            if (recorderSource != null) {
                recorderSource.start();
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * stop all player and recorder
     */
    public synchronized static boolean stopAll() {
        boolean result = false;
        try {
            if (trackPlayer != null) {
                trackPlayer.stop();
            }
            if (recorderSource != null) {
                recorderSource.stop();
            }
            Logger.info(TAG, "mAudioTrackAccess:" + trackPlayer);
            Logger.info(TAG, "mAudioRecordAccess:" + recorderSource);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Stops the current recorder and returns a new one built on the last prepared params, or null
     * before any prepare; recorderSource itself is left unchanged.
     */
    private static AudioRecorder recreateRecorder() {
        if (recorderSource != null) {
            recorderSource.stop();
        }
        if (params != null) {
            return new AudioRecorder2(params);
        }
        return null;
    }

}
