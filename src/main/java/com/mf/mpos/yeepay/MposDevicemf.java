/*
 * Adapts the Controler API of a card terminal to the MposDevice and MposTransPin interfaces, so
 * most methods are one Controler call whose COMMRET is compared with NOERROR to give a boolean.
 * Key loading, MAC, date, serial number and the AID and CA key tables all act on whatever terminal
 * Controler's static state is linked to, so an instance only works while that link is up.
 * Parameters such as the flow number live in a per-instance DeviceParamterHelper, and the name
 * given at construction decides the LCD and PIN keyboard answers.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.CONNECTMODE;
import com.mf.mpos.pub.CommEnum.ICAIDACTION;
import com.mf.mpos.pub.CommEnum.ICPUBLICKEYACTION;
import com.mf.mpos.pub.CommEnum.KEYINDEX;
import com.mf.mpos.pub.CommEnum.MACALG;
import com.mf.mpos.pub.CommEnum.MAINKEYENCRYPT;
import com.mf.mpos.pub.CommEnum.MAINKEYTYPE;
import com.mf.mpos.pub.CommEnum.WORKKEYTYPE;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.CommResult;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.yeepay.mpos.support.DeviceParamter;
import com.yeepay.mpos.support.MPosCardReader;
import com.yeepay.mpos.support.MposDevice;
import com.yeepay.mpos.support.MposLCD;
import com.yeepay.mpos.support.MposPrinter;
import com.yeepay.mpos.support.MposStore;
import com.yeepay.mpos.support.MposTransPin;
import com.yeepay.mpos.support.MposWorkingKeyType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MposDevicemf implements MposDevice,MposTransPin
{

	/**
	 * Parameter store for this instance only; getIncreaseFlowNo reads and rewrites the flow number
	 * here.
	 */
	DeviceParamterHelper paramHelper = new DeviceParamterHelper();
	/**
	 * Read by hasLCD and hasPinKeyboard; the audio connect path passes an empty name, so both
	 * answer false there.
	 */
	String bluename = "";
	public MposDevicemf(String bluename)
	{

		this.bluename = bluename;
	}

	private static String TAG = "MposDevicemf";
	@Override
	public boolean addICCParameter(byte[] data)
	{
		return Controler.ICAidManage(ICAIDACTION.ADD, data).commResult.equals(COMMRET.NOERROR);
	}

	@Override
	public void addParameter(DeviceParamter paramter, String value)
	{
		paramHelper.addParameter(paramter, value);
	}

	@Override
	public void addParameters(Map<DeviceParamter, String> parameters)
	{
		paramHelper.addParameters(parameters);
	}

	@Override
	public boolean addPulbicKey(byte[] rid, byte[] data)
	{
		return Controler.ICPublicKeyManage(ICPUBLICKEYACTION.ADD, data).commResult.equals(COMMRET.NOERROR);
	}

	@Override
	public byte[] calMac(byte[] input)
	{
		// The MAC covers the whole input array, and macvalue is returned without looking at
		// commResult.
		return Controler.CalMac(MACALG.EBC, input, input.length).macvalue;
	}

	@Override
	public boolean clearAllAID()
	{
		return Controler.ICAidManage(ICAIDACTION.CLEAR, null).commResult.equals(COMMRET.NOERROR);
	}

	@Override
	public boolean clearAllCAPublicKey(byte[] rid)
	{
		return Controler.ICPublicKeyManage(ICPUBLICKEYACTION.CLEAR, null).commResult.equals(COMMRET.NOERROR);
	}

	/**
	 * MposDrivermf calls this on the old device before replacing it; the body is empty, so closing
	 * the link is left to disconnect.
	 */
	@Override
	public void destory()
	{

	}

	@Override
	public void disconnect()
	{
		// disconnectPos runs before Destory, the reverse of the Init-then-connect order used by
		// MposDrivermf.
		Controler.disconnectPos();
		Controler.Destory();
		
	}

	@Override
	public Date getDeviceDate()
	{
		GetDateTimeResult ret = Controler.GetDatetime();
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		try
		{
			// Expects a 14-digit string laid out year, month, day, hour, minute, second; text that
			// does not parse is printed and null is returned.
			return df.parse(ret.datetime);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getDeviceSn()
	{
		return Controler.ReadPosInfo().sn;

	}

	@Override
	public int getIncreaseFlowNo()
	{
		// Worked example: a stored "41" gives 42, which is saved and returned; a missing or
		// non-numeric value makes parseInt throw, so 0 is returned and nothing is saved.
		int flow = 0;
		try
		{
			flow = Integer.parseInt(paramHelper.getParameter(DeviceParamter.DeviceParamFlowNo));
			flow++;
			// the flow number wraps back to 0 at 999999
			if (flow == 999999)
				flow = 0;
			paramHelper.addParameter(DeviceParamter.DeviceParamFlowNo, String.valueOf(flow));
		} catch (Exception ee)
		{
		}
		return flow;
	}

	@Override
	public MposLCD getLCD()
	{
		return null;
	}

	@Override
	public MPosCardReader getMposCardReader()
	{
		// A new reader object is built on every call.
		return new MPosCardReadermf();
	}

	@Override
	public String getParameter(DeviceParamter paramter)
	{
		return paramHelper.getParameter(paramter);
	}

	@Override
	public Map<DeviceParamter, String> getParameters(List<DeviceParamter> paramters)
	{
		return paramHelper.getParameters(paramters);
	}

	@Override
	public MposPrinter getPrinter()
	{
		return null;
	}

	@Override
	public MposStore getStore()
	{
		return null;
	}

	@Override
	public boolean hasLCD()
	{
		// BLE mode never reports an LCD; in other modes only names starting with "MP" do.
		if (Controler.GetMode() == CONNECTMODE.BLE)
			return false;

		if (bluename.startsWith("MP"))
		{
			return true;
		}
		return false;

	}

	@Override
	public boolean hasPinKeyboard()
	{
		// Same rule as hasLCD, so the two answers always agree.
		if (Controler.GetMode() == CONNECTMODE.BLE)
			return false;

		if (bluename.startsWith("MP"))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean hasPrinter()
	{
		return false;

	}

	@Override
	public boolean isAlive()
	{
		return Controler.posConnected();
	}

	@Override
	public boolean loadMasterKey(byte[] encryptKey, byte[] checkValue)
	{
		// encryptKey must hold at least 16 bytes: bytes 0-7 form the left half and 8-15 the right,
		// and a shorter array makes arraycopy throw.
		byte[] keyleft = new byte[8];
		byte[] keyright = new byte[8];

		System.arraycopy(encryptKey, 0, keyleft, 0, 8);
		System.arraycopy(encryptKey, 8, keyright, 0, 8);
		LoadMainKeyResult ret = Controler.LoadMainKey(MAINKEYENCRYPT.KEK_FIXED, KEYINDEX.INDEX0, MAINKEYTYPE.DOUBLE,
				keyleft, keyright, checkValue);
		// Success needs both a clean exchange and the terminal accepting the key against
		// checkValue.
		return ret.commResult.equals(COMMRET.NOERROR) && ret.loadResult;
	}

	@Override
	public byte[] loadMasterKey(byte[] key)
	{
		byte[] keyleft = new byte[8];
		byte[] keyright = new byte[8];
		// Sent as four zero bytes; the value returned to the caller comes from the terminal's
		// reply.
		byte[] checkvalue =new byte[4];

		System.arraycopy(key, 0, keyleft, 0, 8);
		// Both halves are copied from key bytes 0-7, so only the first 8 bytes reach LoadMainKey2
		// and key must hold at least 8.
		System.arraycopy(key, 0, keyright, 0, 8);
		LoadMainKeyResult ret = Controler.LoadMainKey2(MAINKEYENCRYPT.KEK_FIXED, KEYINDEX.INDEX0, MAINKEYTYPE.DOUBLE,
				keyleft, keyright, checkvalue);
		if (ret.commResult.equals(COMMRET.NOERROR))
			return ret.checkvalue;
		else
			return null;
	}

	@Override
	public boolean loadWorkingKey(MposWorkingKeyType type, byte[] key, byte[] checkValue)
	{

		// key type: 2 for the MAC key, 1 otherwise
		byte keyType = 1;
		if (type == MposWorkingKeyType.MAC_KEY)
			keyType = 2;

		// The same key array fills both key arguments, index 0 and WORKKEYTYPE.SIGNALE are fixed,
		// and only loadResult is returned.
		return Controler.LoadWorkKey2(KEYINDEX.INDEX0, WORKKEYTYPE.SIGNALE, keyType, key, key, checkValue).loadResult;
	}

	@Override
	public void setDeviceDate(Date time)
	{
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		// 5000 is the timeout handed to SetDatetime; a failure is only logged, so the caller gets
		// no error.
		CommResult ret = Controler.SetDatetime(df.format(time), 5000);
		if(!ret.commResult.equals(COMMRET.NOERROR))
		{
			Log.w(TAG,"setDeviceDate ="+ret.commResult.name());
		}
	}

	@Override
	public byte[] transPin(byte[] tpinblock, byte[] dpan)
	{
		// Sends the PIN block then the PAN in one message over the Bluetooth exchange; on NOERROR
		// the first 8 reply bytes are the result, otherwise null.
		MessageSend send = new MessageSend(6693);
		send.Add(tpinblock);
		send.Add(dpan);
		MessageRecv recv = MessageComm.blue_comm_prc(send);
		if(recv.getCommRet()==COMMRET.NOERROR)
		{
			return recv.readBytes(8);
		}else
		{
			return null;
		}
	}

}
