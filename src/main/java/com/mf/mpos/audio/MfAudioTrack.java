/*
 * Sends byte frames to a device over the headset audio output, encoding each bit as 10 samples of
 * 16-bit mono PCM at 44100 Hz, which gives 4410 bits per second. Init must run first: it builds
 * the half-bit sample patterns, creates the streaming AudioTrack and registers a headset receiver
 * whose plug state gates powerOnPlay. startPlay packages data into frames, and writeFrame wraps
 * each frame in idle 1-bits and encodes every byte with a parity bit. All samples accumulate in
 * the shared devBuff at devBuffIndex until writeDev plays them at once, while currentLineState
 * carries the output level from one bit to the next.
 */
package com.mf.mpos.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.mf.mpos.util.Misc;

public class MfAudioTrack {
    private static int minBufSize;
    static Context mActivity;

    // wake up preamble, default 300
    public static int sendleading = 300;

    // wake up posamble, default 100
    public static int sendleading2 = 100;

    // the number of bytes to send per frame, default 0
    public static int sendpacklen = 0;

    // 1 = power on the device before each send, default 0
    public static int sendmode = 0;

    // connect success
    public static boolean isplaypoweron = false;
    
    private static final String LOG_TAG = "mf.audio.track";

    public static AudioTrack mAudioTrack;
    private static short devBuff[];
    private static int  devBuffIndex;
    private static int  currentLineState;

	// each byte is sent as 8 data bits, LSB first, followed by a parity bit
	public static final int WavMin = -32768;
	public static final int WavMax = 32767;
	
	public static final int STX_VAL		= 0x55;		  // 55 01010101
	public static final int STX_SEND_VAL		= 0xAA;		  // AA 10101010
	public static final int ETX_VAL		= 0xFF;	      // FF 11111111, frame terminator
	public static final int STARTBIT= 0;
    public static int nMaxVolume = 100;	

	private static short[] hStateWrite1; 
	private static short[] lStateWrite1;
	private static short[] hStateWrite0;
	private static short[] lStateWrite0;
	
	private static int          mAudioSampleFrequency;
	
	public static HeadsetPlugReceiver headsetPlugReceiver;

	public static void Init(Context context)
	{
		currentLineState         = 1;
		// One flush holds 13500 bits of 10 samples. With the default 400 idle bits plus 9 bits per
		// frame byte, this fits 1455 frame bytes; writeFrame enlarges the buffer for longer frames.
		devBuff                  = new short[135000];
		mAudioSampleFrequency    = 44100;
		
		// 44100/4410 gives 10 samples per bit, the first 5 forming one half-bit and the last 5 the
		// other.
		int buffsize = mAudioSampleFrequency/4410;
		hStateWrite1 = new short[buffsize];
		lStateWrite1 = new short[buffsize];
		hStateWrite0 = new short[buffsize];
		lStateWrite0 = new short[buffsize];
		for(int i=0; i<buffsize; i++)
		{
			// Each 1 pattern changes level mid-bit and each 0 pattern holds one level; the h and l
			// variants are mirror images, picked by currentLineState.
			if (i < buffsize/2)
			{
				hStateWrite1[i] = WavMin;  //normal
				hStateWrite0[i] = WavMin;
				lStateWrite1[i] = WavMax;	//invert
				lStateWrite0[i] = WavMax;
			}
			else
			{
				hStateWrite1[i] = WavMax;	//normal
				hStateWrite0[i] = WavMin;
				lStateWrite1[i] = WavMin;	//invert
				lStateWrite0[i] = WavMax;
			}
		}
        int channelout = AudioFormat.CHANNEL_OUT_MONO;
        int AudioFormatOut = AudioFormat.ENCODING_PCM_16BIT;
        minBufSize = AudioTrack.getMinBufferSize( mAudioSampleFrequency, channelout, AudioFormatOut);
		mAudioTrack = new AudioTrack(  AudioManager.STREAM_MUSIC
                ,mAudioSampleFrequency, channelout, AudioFormatOut, minBufSize,AudioTrack.MODE_STREAM);

		mAudioTrack.setPlaybackPositionUpdateListener(new PlaybackPositionListener());

		mActivity = context;
		if (null != MfAudioTrack.mActivity )
		{
			if (MfAudioTrack.mActivity instanceof Activity) {
				((Activity) MfAudioTrack.mActivity ).runOnUiThread(new RegisterReceiverTask());
			}
			else
			{
				// Unregistering first keeps a repeated Init from leaving an earlier receiver
				// registered.
				unregisterReceiver();
				registerReceiver();
			}
		}
	}
	
	public static void destory()
	{
		if (null != mActivity ){
			if (null != mActivity ){
				if (mActivity  instanceof Activity) {
					((Activity) mActivity ).runOnUiThread(new UnregisterReceiverTask());
				}
				else
				{
					unregisterReceiver();
				}
			}
		}
	}

	

	public static boolean isconnect()
	{
		return isplaypoweron;
	}
	

	
	// frame: STX(AA) + bps index/length high bits + length low byte + data + XOR check of bytes 1..n + ETX(FF)
	private static byte[] packaging(byte[] data)
	{
		int nLength   = data.length;
		int nbpsIndex = MfAudioRecord.getBpsBase();
		byte[] recv = new byte[data.length + 5];
		recv[0] = (byte)STX_SEND_VAL;
		// The top two bits carry the bps index and the low six carry the length above bit 8; for
		// 300 data bytes and index 1, this byte is 64+1 = 65 (0x41) and recv[2] is 44 (0x2C).
		recv[1] = (byte)(nbpsIndex * 64 + (int)(nLength >> 8));
		recv[2] = (byte)nLength;
		System.arraycopy(data, 0, recv, 3, data.length);
		byte check8 = 0;
		// The XOR runs from recv[1] through the last data byte, so both length bytes are covered
		// but STX and ETX are not.
		for (int i = 1; i < recv.length - 2; i++)
		{
			check8 = (byte)(check8 ^ recv[i]);
		}
		recv[recv.length - 2] = check8;
		recv[recv.length - 1] = (byte)ETX_VAL;

		return recv;
	}
	
	public static boolean powerOnPlay()
	{
		if(null!=headsetPlugReceiver && headsetPlugReceiver.isHeadSetConnect){
			MfAudioTrack.setnMaxVolume();
			mAudioTrack.play();
			// 2000 alternating bits give 20000 samples, about 0.45 s of signal.
			for(int i=0; i<1000; i++)
			{
				MfAudioTrack.writeBit(STARTBIT);
				MfAudioTrack.writeBit(1);
			}	
			MfAudioTrack.writeDev();
			mAudioTrack.stop();
			Log.w(LOG_TAG, "powerOnPlay ");
			// Stays true until the receiver sees an unplug or a later call finds no headset.
			isplaypoweron = true;
		}else{
			isplaypoweron = false;
		}
		return isplaypoweron;
	}
	
	private static void stopPlay()
	{

	}
	
	public static void startPlay(byte[] data)
	{
		if (sendmode == 1)
		{
			// The power-on result is ignored, so frames are still written when no headset is
			// plugged.
			MfAudioTrack.powerOnPlay();
		}
		if (sendpacklen==0)
		{
			byte[] sendData = packaging(data);
			MfAudioTrack.writeFrame(sendData);
		} 
		else
		{
			int nOff = 0;
			// Example: 250 bytes with sendpacklen 100 go out as three frames of 100, 100 and 50
			// bytes, each with its own header and check byte, and a 100 ms pause follows each one,
			// including the last.
			while(data.length>nOff){
				int restLen=data.length-nOff;
				byte[] each_sendData=new byte[restLen>sendpacklen?sendpacklen:data.length-nOff];
				System.arraycopy(data, nOff, each_sendData, 0, each_sendData.length);
				byte[] sendData=packaging(each_sendData);
				MfAudioTrack.writeFrame(sendData);
				nOff=nOff+each_sendData.length;
				Misc.Sleep(100);
			}

		}
		MfAudioRecord.recvheaderdata = false;
	}
		
	public static void testAudio()
	{
		mAudioTrack.play();
		for (int i = 0; i < 1; i++)
		{
			MfAudioTrack.writeByteData(((byte)0x83), false);
		}
		MfAudioTrack.writeDev();
		mAudioTrack.stop();
	}
	public static void testvol()
	{
		mAudioTrack.setStereoVolume(1.0f, 1.0f);
	}	

	static void registerReceiver()
	{
		try {
			AudioManager am = ((AudioManager) mActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
			headsetPlugReceiver = new HeadsetPlugReceiver(am);

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
            mActivity.registerReceiver(headsetPlugReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	static void unregisterReceiver()
	{
		if(null!=headsetPlugReceiver){
            try {
           	mActivity.unregisterReceiver(headsetPlugReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		headsetPlugReceiver = null;
	}
	
	private static void setIdleState(int delayms)
	{
		// Each idle bit is a 1 of 10 samples, so the default 300-bit preamble lasts 3000 samples,
		// about 68 ms; the count is in bits, not milliseconds.
		for(int i=0; i< delayms; i++)
		{
			writeBit(1);
		}
		return;
	}
	
	static void setnMaxVolume() {
		AudioManager am = ((AudioManager) mActivity.getApplicationContext().getSystemService(
				Context.AUDIO_SERVICE));
		int nCurVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int nMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Outside 11..100 the full stream maximum is used; with a maximum of 15 and nMaxVolume 80,
		// the target is 15*80/100 = 12.
		if (nMaxVolume > 10 && nMaxVolume <= 100) {
			nMax = (nMax * nMaxVolume) / 100;
		}
		
		if (Math.abs(nCurVolume - nMax) > 0) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, nMax, 0);
			Log.w(LOG_TAG, "audioManager.setStreamVolume " + nMax);
		}

		// If the set did not take hold, three raise steps with the volume UI shown are tried.
		if (Math.abs(am.getStreamVolume(AudioManager.STREAM_MUSIC) - nMax) > 0) {
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			Log.w(LOG_TAG, "audioManager.adjustStreamVolume ");
		}
	}


	
	private static void write0()
	{
		// A 0 holds one level for the whole bit and toggles currentLineState, so the next bit
		// starts at the opposite level.
		if (currentLineState == 0)
		{
			writeBuff(lStateWrite0, 0, lStateWrite0.length);
			currentLineState = 1;
		}
		else
		{
			writeBuff(hStateWrite0, 0, hStateWrite0.length);
			currentLineState = 0;
		}
	}
	
	private static void write1()
	{
		// A 1 leaves currentLineState as it is, because its pattern already ends at the level
		// opposite the next bit's start; together with write0, every bit boundary has a level
		// change.
		if (currentLineState == 0)
		{
			writeBuff(lStateWrite1, 0, lStateWrite1.length);
			currentLineState = 0;
		}
		else
		{
			writeBuff(hStateWrite1, 0, hStateWrite1.length);
			currentLineState = 1;
		}
	}
	
	private static void writeBit(int bit)
	{
		if 		(bit == 1) write1();
		else if (bit == 0) write0();
	}
	
	private static int writeBuff(short[] sData, int nOffset, int nLength)
	{
		for(int i=0; i<nLength; i++)
		{
			// Callers must keep the total within devBuff's length.
			devBuff[devBuffIndex++] = sData[i];
		}
		return nLength;
	}
	
	private static void writeDev()
	{
		// Resetting the index afterwards lets the next frame or preamble start at the front of
		// devBuff.
		int n= mAudioTrack.write(devBuff, 0, devBuffIndex);
		Log.d(LOG_TAG, "writeDev devBuffIndex="+ devBuffIndex + " n=" + n);
		devBuffIndex = 0;
	}
	
	private static int writeByteData(byte cData, boolean isCheck)
	{
		int nBitCount = 0;
		String strByte = "";
		
		for(int i=0; i<8; i++){
			// Bits go LSB first; for 0x83 the order is 1,1,0,0,0,0,0,1 and nBitCount is 3, so the
			// parity bit is 1 and the nine bits hold an even number of ones.
			int bit = (cData >> i) & 0x01;
			writeBit(bit);			
			nBitCount += bit;
			strByte = bit + strByte;
		}
		
		if (isCheck)	{
				if(nBitCount%2==0)
			{
				writeBit(0);
				strByte="0"+strByte;
			}
			else
			{
				writeBit(1);
				strByte="1"+strByte;
			}
		}
		
		return nBitCount;		
	}	
	
	private static void writeFrame(byte[] sData)
	{
		devBuffIndex = 0;
		// Sizes the buffer in samples: a 15-byte frame (10 data bytes) with the default idle
		// counts needs (300+100+135)*10 = 5350.
		int need = (sendleading + sendleading2 + sData.length * 9) * hStateWrite1.length;
		if (devBuff.length < need)
		{
			devBuff = new short[need];
		}
		setIdleState(sendleading);
		for( int i=0 ; i<sData.length ; i++)
		{
			if ( i>0 && i<sData.length-1 )
			{
				writeByteData( sData[i], true );
			}else{
				writeByteData(sData[i], true);
			}
			
		}
		setIdleState(sendleading2);
		// All samples are queued in one write between play and stop, so the frame plays as a
		// single burst.
		mAudioTrack.play();
		writeDev();
		mAudioTrack.stop();
	}
	
	
}
