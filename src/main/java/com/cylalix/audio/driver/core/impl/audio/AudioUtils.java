/*
 * Keeps process-wide audio state in static fields: the current AudioConfig, one player, one
 * recorder, and lastActivityTime, which DecodeManager compares against its response timeout.
 * prepare replaces the player and recorder for a new rate. createTrack and createRecord build
 * platform objects from a config, and startAudio and stopAudio restart the existing pair. prepare,
 * startAudio, stopAudio and getPlayer are synchronized on the class.
 */
package com.cylalix.audio.driver.core.impl.audio;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylalix.audio.driver.core.impl.util.DriverConfig;
import com.cylalix.audio.driver.core.impl.util.Log2;

/**
 * 音频管理类
 */
public class AudioUtils{
	private static String TAG = "AudioUtils";
	private static int bufferSize = 0;
	private static int recordBufferSize = DriverConfig.recordBufferKb *1024;
	private static AudioPlayer player = null;
	private static AudioTrack audioTrack = null;
	private static boolean running = false;
	public static Object recordLock = new Object();
	public static Object trackLock = new Object();
	private static AudioConfig config = null;
	private static AudioRecorder recorder = null;
	private static AudioRecord audioRecord;
	public  static long lastActivityTime;
	
	/**
	 * 音频初始化
	 * @param baudrate  采样率 
	 */
	public synchronized static int prepare(int baudrate){
		Log2.debug(TAG, "AudioUtils prepare " + baudrate);
		boolean ready = false;
		// The rate becomes the new shared config, and the old player and recorder are stopped
		// before new ones replace them.
		config = new AudioConfig(baudrate);
		
		try{
			if(player != null){
				player.stop();
			}
			if(recorder != null){
				recorder.stop();
			}
			player = new TrackPlayer(config);
			recorder = new AudioRecorder2(config);
			// startRecording throws when AudioRecorder2 could not build an initialised record,
			// which sends prepare to its -6 return.
			recorder.startRecording();
			long t1 = SystemClock.elapsedRealtime();
			
			// Busy-polls for up to 2000 ms and returns 1 once recording is confirmed or -5 on
			// timeout.
			do{
				if(recorder.getState() == AudioRecord.RECORDSTATE_RECORDING){
					ready = true;
					break;
				}
			}while(SystemClock.elapsedRealtime() - t1 <= 2000);
			
			if(!ready){
				Log2.debug(TAG, "wait for startRecordState too long!");
				return -5;
			}else{
				Log2.debug(TAG, "AudioUtils create Track AND Record Objects!");
				return 1;
			}
		}catch (Exception e){
			e.printStackTrace();
			Log2.info(TAG, "create AudioTrack or AudioRecord err! samplerates:" +  baudrate);
			return -6;
		}
	}
	
	//根据配置信息创建AudioTrack
	static AudioTrack createTrack(AudioConfig config){
		// The minimum buffer size is also kept in bufferSize and config.trackBufferSize. The track
		// is sized at DriverConfig.trackBufferFactor times it, so a 4096-byte minimum with a
		// factor of 2 requests 8192 bytes.
		bufferSize = AudioTrack.getMinBufferSize(config.trackSampleRate, config.trackChannelConfig, config.trackAudioFormat);		
		config.trackBufferSize = bufferSize;		
		if (bufferSize == AudioTrack.ERROR && bufferSize == AudioTrack.ERROR_BAD_VALUE) {
			config.trackBufferSize = 0;
			return null;
		}
				
		try{
			audioTrack = new AudioTrack(config.streamType, config.trackSampleRate, config.trackChannelConfig, config.trackAudioFormat, 
					DriverConfig.trackBufferFactor*bufferSize, config.trackMode);
		}catch (IllegalArgumentException e){
			audioTrack = null;
		}		
				
		// A track whose constructor threw, or that did not reach STATE_INITIALIZED, is released
		// and null is returned. The result is also kept in the static audioTrack.
		if(audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED){
			if(audioTrack != null){
				audioTrack.release();
				audioTrack = null;
			}
		}
		
		return audioTrack;
	}
	
	static public void setRunning(boolean flag){
		running =flag;
	}
	
	static public boolean isRunning(){
		return running;
	}
	
	static public int getBufferSize(){
		return bufferSize;
	}
	
	/**
	 * 创建 AudioRecord
	 * @param config
	 * @return
	 */
	static AudioRecord createRecord(AudioConfig config){
		// The buffer is at least recordBufferKb KiB: with a 3584-byte minimum and 8 configured,
		// 8192 bytes are requested.
		recordBufferSize = DriverConfig.recordBufferKb*1024;
		config.recordBufferSize = AudioRecord.getMinBufferSize(config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat);
		if(config.recordBufferSize < recordBufferSize){
			config.recordBufferSize = recordBufferSize;
		}
		if(config.recordBufferSize != AudioRecord.ERROR && config.recordBufferSize != AudioRecord.ERROR_BAD_VALUE){
			try{
				audioRecord = new AudioRecord(config.audioSource, config.recordSampleRate, config.recordChannelConfig, config.recordAudioFormat, config.recordBufferSize);
				// An uninitialised record yields null, and so does an IllegalArgumentException
				// from the constructor.
				if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED){
					return null;
				}
			}catch (IllegalArgumentException e){
				audioRecord = null;
			}			
			return audioRecord;
		}

		return null;
	}
	
	public static synchronized AudioPlayer getPlayer(){
		return player;
	}
	
	public static AudioRecorder getRecorder(){
		return recorder;
	}
	
	public static void resetTime(){
		// DecodeManager calls this before queuing sound; waitForResponse times out once
		// elapsedRealtime exceeds this stamp by DriverConfig.responseTimeout.
		lastActivityTime =SystemClock.elapsedRealtime();

	}
	
	/**开始录音和放音
	 * 
	 * @return 成功返回true,失败返回false
	 */
	public static synchronized boolean startAudio(){
		// Acts only on the player and recorder already built; with neither it does nothing and
		// still returns true. It returns false only on an exception.
		boolean flag = false;
		
		try{
			if(player != null){
				player.start();
			}
			
			// After stopAudio the recorder has released its AudioRecord, so start builds a fresh
			// one.
			if(recorder != null){
				recorder.start();
			}
			
			flag = true;
		}catch(Exception e){
			e.printStackTrace();
		}
				
		return flag;
	}
	
	/**停止放音和录音
	 * 
	 * @return 成功返回true,失败返回false
	 */
	public static synchronized boolean stopAudio(){
		boolean flag = false;
		
		try{
			if(player != null){
				player.stop();
			}
			
			if(recorder != null){
				recorder.stop();
			}
			
			Log2.debug(TAG,"mAudioTrackAccess:" + player);
			Log2.debug(TAG,"mAudioRecordAccess:" + recorder);
			
			flag = true;
		}catch(Exception e){
			e.printStackTrace();
		}
				
		return flag;
	}

	private static AudioRecorder recreateRecorder(){
		if(recorder!=null){
			recorder.stop();
		}
		if(config!=null){
			return new AudioRecorder2(config);
		}else{
			return null;
		}
	}
}
