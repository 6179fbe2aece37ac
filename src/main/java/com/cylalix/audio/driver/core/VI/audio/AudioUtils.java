/*
 * Keeps one process-wide player and recorder in static fields and builds the platform AudioTrack
 * and AudioRecord they wrap. prepare creates AudioParams for a sample rate, stops any old pair,
 * builds a TrackPlayer and an AudioRecorder2 and waits up to two seconds for recording to begin;
 * pauseAudio and resumeAudio later stop and restart that same pair. createAudioTrack and
 * createAudioRecord size their buffers from the platform minimum and return null when the platform
 * rejects the settings. markTime stamps lastFrameTime, which the decode side compares against its
 * response timeout.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.VI.common.AudioConfig;
import com.cylalix.audio.driver.core.VI.common.Logger;

public class AudioUtils
{
    /**
     * 标签
     */
    private static String TAG = "AudioUtils";

    /**
     * 录音缓冲区初始大小
     */
    private static int recordBufferSize = (AudioConfig.recordBufferKb << 10);

    /**
     * 播音对象
     */
    private static AudioPlayer trackAccess = null;

    /**
     * track 对象初始大小
     */
    private static int trackBufferSize;

    /**
     * audiotrack 对象
     */
    private static AudioTrack audioTrack = null;

    /**
     * 当前 状态
     */
    private static boolean running = false;

    /**
     * audioTrack 锁
     */
    public static Object trackLock = new Object();

    /**
     * 录音对象锁
     */
    public static Object recordLock = new Object();

    /**
     * 录音对象使用 录音参数
     */
    private static AudioParams params = null;

    /**
     * 录音对象
     */
    private static AudioRecorder recordAccess = null;

    /**
     * 录音对象
     */
    private static AudioRecord audioRecord = null;

    /**
     * 最新正常使用的数据收发时间
     */
    public static long lastFrameTime = 0;

    /**
     * 
     * 准备初始化录音对象 和 播音对象
     * 
     * @param samplerate 采样率
     * @return 1 成功, 负数 失败
     */
    public static synchronized int prepare(int samplerate)
    {
        Logger.debug(TAG, "AudioUtils prepare " + samplerate);
        long waitTime = 0;
        int result = 0;

        // The new params replace the shared ones first, so the new player and recorder are both
        // built for this sample rate.
        params = new AudioParams(samplerate);

        try
        {
            // Both old objects are stopped before new ones are built. AudioRecorder2.stop releases
            // its AudioRecord before the new one is created.
            if (recordAccess != null) recordAccess.stop();
            if (trackAccess != null) trackAccess.stop();
            trackAccess = new TrackPlayer(params);
            // The AudioRecorder2 constructor already starts recording. The startRecording call
            // below throws if the recorder could not be built, which ends in result -6.
            recordAccess = new AudioRecorder2(params);

            // 开始采样 等待 录音对象真正 完成 初始化
            recordAccess.startRecording();
            // Result codes: 1 once recording is reported, -5 after 2000 ms of busy waiting without
            // it, and -6 if any step throws, including a recorder that failed to build.
            waitTime = SystemClock.elapsedRealtime();

            // 等待 录音对象 从初始化到完成 等待2秒记录 时间
            while (recordAccess.getState() != AudioRecord.RECORDSTATE_RECORDING)
            {

                if (SystemClock.elapsedRealtime() - waitTime > 2000)
                {
                    result = -5;
                    Logger.debug(TAG, "wait for startRecordState too long!");
                    return result;
                }
            }

            result = 1;// 虚拟成功
            Logger.debug(TAG, "AudioUtils create Track AND Record Objects!");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = -6;
            Logger.error(TAG, "create AudioTrack or AudioRecord err! samplerates:" + samplerate);
        }

        return result;
    }

    /**
     * 
     * 初始化 audiotrack
     * 
     * @param am 播音参数
     * @return 播音对象
     */
    static AudioTrack createAudioTrack(AudioParams am)
    {
        // getMinBufferSize returns a byte count or a negative error code. The value is stored on
        // the params and in the static field that getTrackBufferSize returns.
        am.trackBufferSize = AudioTrack.getMinBufferSize(am.trackSampleRate, am.trackChannelConfig,
                am.trackAudioFormat);

        trackBufferSize = am.trackBufferSize;

        // On an error code the params size is reset to 0 and no AudioTrack is built.
        if (am.trackBufferSize == AudioTrack.ERROR || am.trackBufferSize == AudioTrack.ERROR_BAD_VALUE)
        {
            am.trackBufferSize = 0;
            return null;
        }

        // The buffer is the platform minimum times AudioConfig.trackBufferFactor; for example, a
        // 2048-byte minimum with a factor of 4 gives 8192 bytes.
        try
        {
            // 播放对象
            audioTrack = new AudioTrack(am.trackStreamType, am.trackSampleRate, am.trackChannelConfig,
                    am.trackAudioFormat, trackBufferSize * AudioConfig.trackBufferFactor, am.trackMode);
        }
        catch (IllegalArgumentException e)
        {
            audioTrack = null;
        }

        // An AudioTrack can be constructed yet not initialized. It is released here, so the caller
        // gets either null or an initialized track.
        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
        {
            audioTrack.release();
            audioTrack = null;
        }

        return audioTrack;
    }

    /**
     * 
     * @param run 是否运行
     */
    public static void setRunning(boolean run)
    {
        // running is a plain static flag with no lock; this class only stores and returns it.
        running = run;
    }

    /**
     * 
     * @return 是否运行
     */
    public static boolean isRunning()
    {
        return running;
    }

    /**
     * 
     * @return track 缓冲区大小
     */
    public static int getTrackBufferSize()
    {
        return trackBufferSize;
    }

    /**
     * 
     * 初始化 AudioRecord
     * 
     * @param am 录音参数
     * @return 录音对象
     */
    static AudioRecord createAudioRecord(AudioParams am)
    {
        // 每次录音的 数据不能少于这个值
        recordBufferSize = AudioConfig.recordBufferKb << 10;

        // 最小值
        am.recordBufferSize = AudioRecord.getMinBufferSize(am.recordSampleRate, am.recordChannelConfig,
                am.recordAudioFormat);

        // The minimum is raised to at least AudioConfig.recordBufferKb kilobytes, since the shift
        // by 10 multiplies by 1024. With recordBufferKb 4 the floor is 4096 bytes, so a platform
        // minimum of 1792 becomes 4096 while 8192 is kept.
        if (am.recordBufferSize < recordBufferSize)
        {
            // 如果最小值 小于录音缓冲区初始值 则传递缓冲区大小 为 录音缓冲区初始值
            am.recordBufferSize = recordBufferSize;
        }

        if (am.recordBufferSize == AudioRecord.ERROR || am.recordBufferSize == AudioRecord.ERROR_BAD_VALUE)
        {
            return null;
        }

        try
        {
            // 录音对象
            audioRecord = new AudioRecord(am.recordAudioSource, am.recordSampleRate, am.recordChannelConfig,
                    am.recordAudioFormat, am.recordBufferSize);
            // An uninitialized AudioRecord makes this return null, which AudioRecorder2 turns into
            // a failed start.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            {
                return null;
            }
        }
        catch (IllegalArgumentException e)
        {
            // A rejected parameter set also yields null.
            audioRecord = null;
        }

        return audioRecord;
    }

    /**
     * 
     * @return 播音对象
     */
    public synchronized static AudioPlayer getTrackAccess()
    {
        return trackAccess;
    }

    /**
     * 
     * @return 录音对象
     */
    public static AudioRecorder getRecordAccess()
    {
        return recordAccess;
    }

    /**
     * 更新最新正常使用的数据收发时间
     */
    public static void markTime()
    {
        // DecodeManager.waitResponse treats more than AudioConfig.responseTimeout milliseconds
        // since this stamp as a timeout, so each send and resend stamps it first.
        lastFrameTime = SystemClock.elapsedRealtime();
    }

    /**
     * 
     * 恢复 播音对象 和 录音对象
     * 
     * @return true 成功 false 失败
     */
    public static synchronized boolean resumeAudio()
    {
        try
        {
            // The player is started before the recorder. A recorder that still holds its
            // AudioRecord returns from start() at once; one that fails to start fails the resume.
            if (trackAccess != null) trackAccess.start();
            if (recordAccess != null && !recordAccess.start()) return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 
     * 停止 播音对象 和 录音对象
     * 
     * @return true 成功 false 失败
     */
    public static synchronized boolean pauseAudio()
    {
        try
        {
            // The player is stopped first. Stopping the recorder releases its AudioRecord, and the
            // start call in resumeAudio then builds a new one from the same params.
            if (trackAccess != null) trackAccess.stop();
            if (recordAccess != null) recordAccess.stop();

            Logger.debug(TAG, "mAudioTrackAccess:" + trackAccess);
            Logger.debug(TAG, "mAudioRecordAccess:" + recordAccess);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 
     * 重新构建 录音对象
     * 
     * @return 录音对象
     */
    private static AudioRecorder rebuildRecord()
    {
        if (recordAccess != null)
        {
            recordAccess.stop();
        }
        if (params != null)
        {
            return new AudioRecorder2(params);
        }
        else
        {
            return null;
        }
    }
}
