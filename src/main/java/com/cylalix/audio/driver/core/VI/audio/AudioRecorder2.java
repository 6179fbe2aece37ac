/*
 * Wraps one AudioRecord built from a shared AudioParams, creating it lazily in start and dropping
 * it in stop so the next start builds a fresh one. The constructor calls start at once, so a new
 * instance is already recording when construction succeeds. read, start, stop and startRecording
 * lock the instance. getState reads without the lock and returns -3 when no recorder exists.
 */
package com.cylalix.audio.driver.core.VI.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

class AudioRecorder2 implements AudioRecorder
{
    /**
     * 实际的录音对象
     */
    private AudioRecord recorder = null;

    /**
     * 录音参数
     */
    private AudioParams manager;

    /**
     * 构造录音对象
     * @param am 封装 录音对象参数
     */
    public AudioRecorder2(AudioParams am)
    {
        manager = am;
        // The boolean from start is dropped, so callers learn of a failure only through getState
        // or read.
        start();
    }

    @Override
    public synchronized int read(short[] audioData, int offsetInShorts, int sizeInShorts)
    {
        if (recorder != null)
        {
            return recorder.read(audioData, offsetInShorts, sizeInShorts);
        }
        else
        {
            return -2;
        }
    }

    @Override
    public synchronized boolean start()
    {
        // An existing recorder counts as started, so repeated calls return true without checking
        // its recording state.
        if (recorder == null)
        {
            recorder = AudioUtils.createAudioRecord(manager);
        }
        else
        {
            return true;
        }

        try
        {
            // If createAudioRecord returned null, startRecording throws, the catch prints it and
            // start returns false with recorder still null, so the next start tries to build
            // again.
            startRecording();
            long waitTime = 0;
            waitTime = SystemClock.elapsedRealtime();
            // Spins without sleeping for up to 2000 ms of elapsed realtime. On timeout the
            // recorder is kept, so a later start returns true at once.
            while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
            {
                if (SystemClock.elapsedRealtime() - waitTime > 2000)
                {
                    // 如果等待超过2秒,则认为录音资源被占用
                    System.out.println("recording resource is occupied.");
                    return false;
                }
            }

            // 成功获取录音资源
            System.out.println("\u5f55\u97f3\u8d44\u6e90\u51c6\u5907\u5b8c\u6210");
            return true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public synchronized boolean stop()
    {
        if (recorder != null)
        {
            recorder.stop();// 停止录音
            recorder.release();// 释放录音资源
            // Clearing the field is what lets a later start build a new AudioRecord.
            recorder = null;
        }
        return true;
    }

    @Override
    public int getState()
    {
        // Copies the field to a local so the null check and the call use the same object even if
        // stop runs on another thread.
        AudioRecord recorder = this.recorder;
        if (recorder != null)
        {
            return recorder.getRecordingState();
        }
        else return -3;
    }

    @Override
    public synchronized void startRecording() throws Exception
    {
        if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED)
        {
            throw new Exception("startRecording failed!");
        }
        recorder.startRecording();
    }

}
