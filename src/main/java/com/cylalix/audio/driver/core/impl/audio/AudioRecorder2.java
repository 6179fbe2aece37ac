/*
 * Wraps one AudioRecord that is created and started on construction and released on stop. Every
 * method except getState is synchronized on the instance. start builds a recorder only when none
 * exists, then polls up to 2 seconds for the recording state.
 */
package com.cylalix.audio.driver.core.impl.audio;

import android.media.AudioRecord;
import android.os.SystemClock;

class AudioRecorder2 implements AudioRecorder{
	private AudioConfig config;//音频参数设置
	private AudioRecord record = null;//AudioRecord 对象
	
	public AudioRecorder2(AudioConfig config) {
		this.config = config;
		start();
	}
		
	/**
	 * 从音频输入设备AudioRecord读取音频数据到buff中
	 */
	@Override
	public synchronized int read(short[] buff, int offet, int length){
		if(record != null){
			return record.read(buff, offet, length);
		}
		
		// -2 means no recorder is open, for example after stop.
		return -2;
	}
	
	//根据配置信息创建AudioRecord对象
	@Override
	public synchronized boolean start() {
		if (record == null) {
			record = AudioUtils.createRecord(config);
			try {
				startRecording();
				// Busy-polls without sleeping for up to 2000 ms. It returns false if RECORDING is
				// not reached in that time, or on any exception, including the one startRecording
				// throws for a null record.
				boolean opened = false;
				long t1 = SystemClock.elapsedRealtime();
								
				do{
					if(record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
						System.out.println("录音资源准备完成");
						opened = true;
						break;
					}
				}while (SystemClock.elapsedRealtime() - t1 <= 2000);
				
				if (!opened) {
					System.out.println("recording resource is occupied.");
					return false;
				}			
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	@Override
	public synchronized boolean stop() {
		if(record != null){
			record.stop();			
			record.release();			
			// Clearing the field lets a later start build a new AudioRecord.
			record = null;
		}		
		
		return true;
	}
	
	/**
	 * 调用AudioRecord.getRecordingState()
	 */
	@Override
	public int getState() {
		// Unsynchronized, so the field is read once into a local and a concurrent stop cannot null
		// it between the check and the call; -3 means no recorder.
		AudioRecord record = this.record;
		if(record != null){
			return record.getRecordingState();
		}else{
			return -3;
		}
	}

	/**
	 * 开始录音
	 */
	@Override
	public synchronized void startRecording() throws Exception{
		if(record != null && AudioRecord.STATE_UNINITIALIZED != record.getState()){
			record.startRecording();
		}else{
			throw new Exception("startRecording failed!");
		}
	}
}
