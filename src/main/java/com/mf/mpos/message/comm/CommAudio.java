/*
 * Implements IComm over the audio channel through the static MfAudioTrack and MfAudioRecord
 * classes. connect copies options from the address string into the player and recorder, starts
 * recording, calls powerOnPlay, and after 100 ms reports MfAudioTrack.isconnect(). Received bytes
 * arrive in MfAudioRecord.queueData, which recv, available and clear read. send passes each
 * message to MfAudioTrack.startPlay.
 */
package com.mf.mpos.message.comm;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.audio.MfAudioTrack;
import com.mf.mpos.pub.ModelConnectInfo;

import java.util.Map;

public class CommAudio implements IComm {
    String TAG="CommAudio";
    private String  serror;

	public CommAudio() {
	}
	
	
	@Override
	public void init(Context ctx)
	{
		MfAudioTrack.Init( ctx);
	}

	@Override
	public boolean connect(String addr) 
	{
		// An already connected session is kept as it is, so new address options are ignored until
		// disconnect.
		if(MfAudioTrack.isconnect())
		{
			Log.w(TAG,"connect    MfAudioTrack.isconnect()");
			return true;
		}
		Map<String,String> m = connectparse(addr);
		boolean isSave=false;
		if(m.containsKey("audiosave"))
		{
			isSave= m.get("audiosave").equals("1");	
			if(isSave)
			{
				// record the connect parameters as a dash-separated list
				int[] values = ModelConnectInfo.AddressToValue(addr);
				// For example, values {3, 5, 8} become "3-5-8".
				String paramstr = "";
				for(int i=0;i<values.length;i++)
				{
					if(i!=0)
						paramstr = paramstr + "-";
					paramstr = paramstr + values[i];
				}
				MfAudioRecord.paramstr = paramstr;
			}
		}
		
		int setBpsBase=0;
		if(m.containsKey("setBpsBase"))
		{
			setBpsBase= Integer.parseInt(m.get("setBpsBase"));
			// Only 0 and 1 are accepted, and any other number falls back to 0; a non-numeric value
			// makes parseInt throw, as it does for every numeric option below.
			if(setBpsBase<0|| setBpsBase>1)
				setBpsBase=0;
		}
		
		// When absent, sendleading, sendleading2 and nMaxVolume keep their previous static values,
		// while nsendpacksize, audioSource and sendmode reset to 0, 1 and 0.
		if(m.containsKey("sendleading"))
			MfAudioTrack.sendleading=Integer.parseInt(m.get("sendleading"));
		
		if(m.containsKey("sendleading2"))
			MfAudioTrack.sendleading2=Integer.parseInt(m.get("sendleading2"));
		if(m.containsKey("nMaxVolume"))
			MfAudioTrack.nMaxVolume=Integer.parseInt(m.get("nMaxVolume"));
		if(m.containsKey("nsendpacksize"))
			MfAudioTrack.sendpacklen=Integer.parseInt(m.get("nsendpacksize"));
		else
			MfAudioTrack.sendpacklen=0;
		
		int dflag[]={0,0,0};
		// Device defaults are filled in first so that dflag0 and dflag1 in the address can
		// override them; dflag[2] stays 0.
		getDecodeFlag(dflag);
		if(m.containsKey("dflag0"))
			dflag[0]=Integer.parseInt(m.get("dflag0"));
		if(m.containsKey("dflag1"))
			dflag[1]=Integer.parseInt(m.get("dflag1"));
		if(m.containsKey("audioSource"))
			MfAudioRecord.audioSource=Integer.parseInt(m.get("audioSource"));
		else
			MfAudioRecord.audioSource=1;
		if(m.containsKey("sendmode"))
			MfAudioTrack.sendmode=Integer.parseInt(m.get("sendmode"));
		else
			MfAudioTrack.sendmode=0;
		
	    // Decode flags and bps base are applied before recording starts.
	    MfAudioRecord.setDecodeFlag(dflag);
		MfAudioRecord.setBpsBase(setBpsBase);
		
		
		MfAudioRecord.startRecord(isSave,false);
		
		MfAudioTrack.powerOnPlay();
		
		try {
			// Gives playback 100 ms before isconnect() is sampled.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return MfAudioTrack.isconnect();
	}
	
	@Override
	public boolean isConnected() 
	{
		return MfAudioTrack.isconnect();
	}

	@Override
	public void disconnect() 
	{
		MfAudioRecord.stopRecord();
		

		MfAudioTrack.isplaypoweron=false;
	}

	@Override
	public void destory() 
	{
		disconnect();
		
		MfAudioTrack.destory() ;
	}

	@Override
	public int recv(byte[] cache,int offset,int len) 
	{
		int count=0;
		// Does not block: it returns 0 when the queue is empty and otherwise copies up to len
		// bytes starting at offset.
		while(count<len&&!MfAudioRecord.queueData.isEmpty())
		{
			cache[(count++)+offset]=MfAudioRecord.queueData.poll();
		}


		return count;
	}

	
	private void getDecodeFlag(int dflag[])
	{
		dflag[0]=1;
		dflag[1]=0;
		// The defaults are {1, 0}, and one specific Build.MODEL gets {1, 1}.
		if("HUAWEI G750-T01".equals(Build.MODEL))
		{
			dflag[0]=1;
			dflag[1]=1;
		}
	}
	
	public static  Map<String,String>  connectparse(String  addr)
	{
		return ModelConnectInfo.connectparse(addr);
	}
	
	
	@Override
	public int send(byte[] data,int offset,int data_len) 
	{
		// Resets the recorder's header flag before each send and copies the requested slice; the
		// method reports data_len whatever playback does.
		MfAudioRecord.recvheaderdata=false;
		
		byte[] msg=new byte[data_len];
		for(int i=0;i<data_len;i++)
			msg[i]=data[offset+i];
		
		MfAudioTrack.startPlay(msg);
		
		return data_len;
	}


	@Override
	public int available() 
	{
		return MfAudioRecord.queueData.size();
	}


	@Override
	public void clear() 
	{
		// Drains the queue in 1024-byte chunks until available() reports 0.
		while(available()>0)
		{
			byte[] cache=new byte[1024];
			recv(cache,0,cache.length);
		}
	}

}
