/*
 * Maps named device parameters onto one flat byte area in the terminal, reading it with message
 * 0x8003 and writing it with 0x8002 over Bluetooth. The constructor builds dinfo, giving each id a
 * length, an offset and a value type, and the running total in index ends as the area's length.
 * Single-field calls read or write only that field's byte range. addParameters and getParameters
 * move the whole area once and encode or decode each field in memory through valtobuff and
 * bufftoval. Communication failures give null or false rather than throwing.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.GetDateTimeResult;
import com.mf.mpos.pub.result.GetDeviceParamsResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.SetDeviceParamsResult;
import com.mf.mpos.util.Misc;
import com.yeepay.mpos.support.DeviceParamter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceParamterHelper {
	private static String TAG = "DeviceParamterHelper";
	/**
	 * Each entry is {length, offset, type}; type 0 is a zero-padded text field and 4 a four-byte
	 * integer, and offsets come from putdinfo in call order.
	 */
	HashMap<DeviceParamter, int[]> dinfo = new HashMap<DeviceParamter, int[]>();
	/**
	 * Next free offset while the table is built; after the constructor it is 299, the sum of all
	 * lengths.
	 */
	int index = 0;

	public DeviceParamterHelper() {
		// Declaration order fixes every offset, so inserting, removing or resizing a line shifts
		// every later field.
		putdinfo(DeviceParamter.DeviceParamTrmnlNo, 8);
		putdinfo(DeviceParamter.DeviceParamMerchNo, 15);
		putdinfo(DeviceParamter.DeviceParamBatchNo, 6);
		putdinfo(DeviceParamter.DeviceParamFlowNo, 6);
		putdinfo(DeviceParamter.DeviceParamSignFlag, 1);
		putdinfo(DeviceParamter.DeviceParamSettleFlag, 1);
		putdinfo(DeviceParamter.DeviceParamParamterVersion, 16);
		putdinfo(DeviceParamter.DeviceParamParamterTaskId, 8);
		putdinfo(DeviceParamter.DeviceParamSoftVersion, 11);
		putdinfo(DeviceParamter.DeviceParamSoftTaskId, 8);
		putdinfo(DeviceParamter.DeviceParamMerchNm, 60);

		// First integer field: after the text fields above it lands at offset 140, with
		// DebitTotalCount at 144.
		putdinfo(DeviceParamter.DeviceParamDebitTotalAmount, 4, 4);
		putdinfo(DeviceParamter.DeviceParamDebitTotalCount, 4, 4);

		putdinfo(DeviceParamter.DeviceParamCreditTotalAmount, 4, 4);
		putdinfo(DeviceParamter.DeviceParamCreditTotalCount, 4, 4);

		putdinfo(DeviceParamter.DeviceParamSignedDate, 14);
		putdinfo(DeviceParamter.DeviceParamLastOrderPrintStatus, 1);

		putdinfo(DeviceParamter.DeviceParamMerchCode, 11);
		putdinfo(DeviceParamter.DeviceParamPosYear, 4);
		putdinfo(DeviceParamter.DeviceParamUpadteUrl, 64);
		putdinfo(DeviceParamter.DeviceParamPosDate, 14);

		putdinfo(DeviceParamter.DeviceParamUnconfirmRecord, 4, 4);
		putdinfo(DeviceParamter.DeviceParamTmsFlag, 1);
		
		
		putdinfo(DeviceParamter.DeviceParamPosSN, 30);
	}

	byte[] GetDeviceParams(int nStart, int nlen) {
		// 消息组包发送
		MessageSend msgSend = new MessageSend(0x8003);
		// Start and length go out as 16-bit values, so both must fit in a short.
		msgSend.Add((short) nStart);
		msgSend.Add((short) nlen);
		// 同步调用通讯
		MessageRecv msgRecv = MessageComm.blue_comm_prc(msgSend);

		GetDeviceParamsResult result = new GetDeviceParamsResult();
		result.commResult = msgRecv.getCommRet();
		if (result.commResult != CommEnum.COMMRET.NOERROR) {
			return null;
		}
		// 解析返回包数据
		result.bsucc = msgRecv.readByte() == 0 ? true : false;
		byte[] paramValue = msgRecv.readLLByte();
		// 返回数据可能短于请求长度，补齐到请求长度
		if(paramValue.length<nlen){
			byte[] data=new byte[nlen];
			System.arraycopy(paramValue, 0, data, 0, paramValue.length);
			return data;
		}
		return paramValue;
	}

	/**
	 * Tries the read up to three times; null when the communication failed each time.
	 */
	byte[] GetDeviceParams2(int nStart, int nlen) {
		byte[] b = null;
		for (int tries = 0; b == null && tries < 3; tries++)
			b = GetDeviceParams(nStart, nlen);
		return b;
	}
	
	byte[] GetDeviceParamsall(){
		// Reads index + 1 bytes from offset 0, which is 300 bytes and covers the whole table.
		return GetDeviceParams2(0, index + 1);
	}
	

	boolean SetDeviceParams(int nStart, byte[] param) {
		MessageSend msgSend = new MessageSend(0x8002);
		msgSend.Add((byte) 00);
		msgSend.Add((short) nStart);
		// The payload is sent with a length prefix through AddLL.
		msgSend.AddLL(param);
		// 同步调用通讯
		MessageRecv msgRecv = MessageComm.blue_comm_prc(msgSend);
		// 开始解析返回包数据
		SetDeviceParamsResult result = new SetDeviceParamsResult();
		result.commResult = msgRecv.getCommRet();
		if (result.commResult != CommEnum.COMMRET.NOERROR) {
			return false;
		}
		// True only when communication succeeded and the reply's status byte is 0.
		return msgRecv.readByte() == 0 ? true : false;
	}

	public void addParameter(DeviceParamter id, String value) {
		if (!dinfo.containsKey(id)) {
			Log.e(TAG, "addParameter " + id.name());
			return;
		}
		int[] dd = dinfo.get(id);
		int len = dd[0];
		int offset = dd[1];

		// Zero-filled buffer of exactly the field length, so a short string is padded and the
		// write never reaches neighbouring fields.
		byte[] v = new byte[len];

		valtobuff(v, 0, id, value);
		SetDeviceParams(offset, v);
	}

	/**
	 * Reads the whole area, patches the known ids in memory, then writes it back in one call (or
	 * nothing, when the read fails); unknown ids are skipped silently. Always returns 0 and ignores
	 * the write result.
	 */
	public int addParameters(Map<DeviceParamter, String> map) {
		byte[] vv = GetDeviceParamsall();
		if (vv == null)
			return 0;
		for (HashMap.Entry<DeviceParamter, String> entry : map.entrySet()) {
			DeviceParamter id = entry.getKey();
			String value = entry.getValue();
			if (dinfo.containsKey(id)) {
				// Patches bytes at the field's own offset inside the full area; the whole-area
				// write below carries every other field back unchanged.
				savetobuff(vv,id,value);
			}
		}
		SetDeviceParams(0, vv);
		return 0;
	}

	String bufftoval(byte[] vv, int offset, DeviceParamter id) {
		int[] dd = dinfo.get(id);
		int len = dd[0];
		int type = 0;
		// Entries with only two elements default to type 0, the text decoding.
		if (dd.length > 2) {
			type = dd[2];
		}
		// For example DebitTotalCount has type 4, so four bytes at its offset go through
		// Misc.BytesToInt; the constructor's table uses only types 0 and 4, and an unknown type
		// gives null.
		switch (type) {
		case 0:
			return Misc.BytesToStrByJniGBK(vv, offset, len);
		case 1:
			return String.valueOf(vv[offset]);
		case 2:
			return String.valueOf(Misc.BytesToInt(vv, offset, 2));
		case 4:
			return String.valueOf(Misc.BytesToInt(vv, offset, 4));
		default:
			return null;
		}
	}

	public String getParameter(DeviceParamter id) {
		if (!dinfo.containsKey(id)) {
			// Ids missing from dinfo that match one of these three are answered by separate
			// Controler calls; PosYear takes the first four characters of the datetime string.
			if (id == DeviceParamter.DeviceParamPosSN) {
				ReadPosInfoResult result = Controler.ReadPosInfo2();
				if (result.commResult == CommEnum.COMMRET.NOERROR) {
					return result.sn;
				}
			} else if (id == DeviceParamter.DeviceParamPosDate) {
				GetDateTimeResult result = Controler.GetDatetime();
				if (result.commResult == CommEnum.COMMRET.NOERROR) {
					return result.datetime;
				}
			} else if (id == DeviceParamter.DeviceParamPosYear) {
				GetDateTimeResult result = Controler.GetDatetime();
				if (result.commResult == CommEnum.COMMRET.NOERROR) {
					return result.datetime.substring(0, 4);
				}
			}
			Log.e(TAG, "getParameter error " + id.name());
			return null;
		}
		int[] dd = dinfo.get(id);
		int len = dd[0];
		// Reads only this field's bytes, so decoding starts at 0 rather than at the field's
		// offset.
		byte[] vv = GetDeviceParams2(dd[1], len);
		return vv == null ? null : bufftoval(vv, 0, id);
	}

	public Map<DeviceParamter, String> getParameters(List<DeviceParamter> ids) {
		Map<DeviceParamter, String> map = new HashMap<DeviceParamter, String>();
		// An empty list returns without contacting the device.
		if (ids.size() == 0) {
			return map;
		}
		byte[] vv = GetDeviceParamsall();// this will be slow
		for (DeviceParamter id : ids) {
			String v;
			if (dinfo.containsKey(id)) {
				// A failed bulk read gives null for every known id, while unknown ids still go to
				// getParameter one by one, each with its own device calls.
				v = vv == null ? null : loadfrombuff(vv, id);
			} else {
				v = getParameter(id);
			}
			map.put(id, v);
		}
		return map;
	}

	String loadfrombuff(byte[] vv, DeviceParamter id) {
		int[] dd = dinfo.get(id);
		int offset = dd[1];
		return bufftoval(vv, offset, id);
	}

	void putdinfo(DeviceParamter id, int len) {
		putdinfo(id, len, 0);
	}

	void putdinfo(DeviceParamter id, int len, int type) {
		// The offset is the running total before this field, then index grows by len: after
		// TrmnlNo (8) and MerchNo (15) the next field starts at 23.
		dinfo.put(id, new int[] { len, index, type });
		index += len;
	}

	void savetobuff(byte[] vv, DeviceParamter id, String value) {
		int[] dd = dinfo.get(id);
		valtobuff(vv, dd[1], id, value);
	}

	void valtobuff(byte[] vd, int offset, DeviceParamter id, String value) {
		int[] dd = dinfo.get(id);
		int len = dd[0];
		int type = 0;
		if (dd.length > 2) {
			type = dd[2];
		}
		switch (type) {
		case 0:
			// Value bytes are cut to len or zero-padded; if StrToBytes returns null the target is
			// left untouched, so addParameter then writes zeros.
			byte[] data = Misc.StrToBytes(value);
			if (data != null) {
				byte[] dv = new byte[len];
				System.arraycopy(data, 0, dv, 0, Math.min(data.length, len));
				System.arraycopy(dv, 0, vd, offset, len);
			}
			break;
		case 1:
			// Numeric types use the Byte, Short and Integer parse methods, which throw
			// NumberFormatException on non-numeric or out-of-range text.
			vd[offset] = Byte.parseByte(value);
			break;
		case 2:
			Misc.Int2ToByte(Short.parseShort(value), vd, offset, 2);
			break;
		case 4:
			Misc.Int2ToByte(Integer.parseInt(value), vd, offset, 4);
			break;
		default:
			break;
		}
	}

}
