/*
 * Turns a card-read response into typed public fields. loadFromMessageRecv takes the communication
 * status, lets the parent parse the tag-length-value payload, then reads each Tag as a number, raw
 * text or hex text. For contactless reads on two manufacturer IDs it also zeroes a nonzero TVR
 * value inside the IC data. The helper methods derive display text, success, a PSAM number from
 * the key serial, and length-trimmed track data from these fields.
 */
package com.mf.mpos.pub.result;

import android.util.Log;

import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.util.Misc;

import java.util.Locale;

public class ReadCardResult extends CommTLVResult {
	private static final String TAG = "ReadCardResult";

	/**
	 * Payload tag numbers 1 to 21 map to the fields below; Max casts 255 to the Java byte -1.
	 */
	public enum Tag {
		cardType(1), pan(2), expData(3), serviceCode(4), track2Len(5), track3Len(
				6), track2(7), track3(8), randomdata(9), plaintlen(10), icData(11), fallback(
				12), pinLen(13), pinblock(14), pansn(15), ksn(16), mac(17), macrandom(
				18), encPAN(19), trackisplain(20), cardname(21), Max(255);
		byte tag;

		Tag(int val) {
			this.tag = (byte) val;
		}

		public byte toByte() {
			return tag;
		}
	};

	public int cardType;
	public String pan;
	public String expData;
	public String serviceCode;
	public int track2Len;
	public int track3Len;
	public String track2;
	public String track3;
	public String randomdata;
	public int plaintlen;
	public String icData;
	public boolean fallback;
	public int pinLen;
	public String pinblock;
	public String pansn;
	public String ksn;
	public String mac;
	public String macrandom;
	public boolean trackisplain;
	public String cardname;
	public String encPAN;

	/**
	 * Builds a multi-line label/value summary. The key serial, MAC, encrypted PAN and card name
	 * fields are not part of it.
	 */
	public static String toString(ReadCardResult result) {
		String strResult = "";
		strResult += ("通讯结果:" + result.commResult.toDisplayName() + "\n");
		strResult += ("用卡类型:" + result.cardType + "\n");
		strResult += ("用卡类型说明:" + result.getCartTypeName() + "\n");
		strResult += ("是否FallBack:" + (result.fallback ? "是" : "否") + "\n");
		strResult += ("主账号:" + result.pan + "\n");
		strResult += ("卡有效期:" + result.expData + "\n");
		strResult += ("服务代码:" + result.serviceCode + "\n");
		strResult += ("二磁道长度:" + result.track2Len + "\n");
		strResult += ("磁道二信息:" + result.track2 + "\n");
		strResult += ("三磁道长度:" + result.track3Len + "\n");
		strResult += ("磁道三信息:" + result.track3 + "\n");
		strResult += ("数据随机数:" + result.randomdata + "\n");
		strResult += ("卡片序列号:" + result.pansn + "\n");
		strResult += ("IC卡数据:" + result.icData + "\n");
		strResult += ("PIN长度:" + result.pinLen + "\n");
		strResult += ("PIN密文:" + result.pinblock + "\n");

		return strResult;
	}

	/**
	 * Returns English text only when Controler.locale equals Locale.ENGLISH, Chinese text
	 * otherwise. Codes 0 to 6 have names, and any other code is shown as its number.
	 */
	public String getCartTypeName() {
		if (Controler.locale.equals(Locale.ENGLISH)) {
			switch (cardType) {
			case 1:
				return "Swipe card";
			case 2:
				return "Insert card";
			case 3:
				return "Swing card";
			case 4:
				return "Force IC";
			case 0:
				return "Canceled";
			case 5:
				return "Timeout";
			case 6:
				return "Error";
			default:
				return String.format("Card Type:%d", cardType);
			}
		} else {
			switch (cardType) {
			case 1:
				return "刷卡";
			case 2:
				return "插卡";
			case 3:
				return "挥卡";
			case 4:
				return "强制IC卡";
			case 0:
				return "取消";
			case 5:
				return "超时";
			case 6:
				return "读卡错误";
			default:
				return String.format("用卡类型:%d", cardType);
			}
		}
	}

	/**
	 * 获得PSAM卡的当前卡号
	 */
	public String getPsamID() {
		// Takes the last 16 characters only when ksn is longer than 16. A 20-character ksn gives
		// characters 4 to 19, and 16 or fewer gives an empty string.
		String idPsam = "";
		if (null != ksn && ksn.length() > 16) {
			idPsam = ksn.substring(ksn.length() - 16);
		}
		return idPsam;
	}

	/** 返回长度正确的二磁道信息（去除加密或明文最后对齐的数据） */
	public String getTrack2_byLen() {
		// track2 is hex text, two characters per byte, so 20 bytes give 40 characters. With
		// track2Len 37, only the first 37 characters are returned.
		String trackstr = null;
		if (null == track2)
			return trackstr;
		else if (track2.length() <= track2Len)
			trackstr = track2;
		else
			trackstr = track2.substring(0, track2Len);
		return trackstr;
	}

	/** 返回长度正确的三磁道信息（去除加密或明文最后对齐的数据） */
	public String getTrack3_byLen() {
		// Same trimming as the track 2 method, using track3Len.
		String trackstr = null;
		if (null == track3)
			return trackstr;
		else if (track3.length() <= track3Len)
			trackstr = track3;
		else
			trackstr = track3.substring(0, track3Len);
		return trackstr;
	}

	public boolean isSucc() {
		// Succeeds only with no communication error and card type 1, 2 or 3.
		if (commResult == CommEnum.COMMRET.NOERROR) {
			if (cardType == 1 || cardType == 2)
				return true;
			else if (cardType == 3)
				return true;
		}
		return false;

	}

	public void loadFromMessageRecv(MessageRecv messageRecv) {
		// The status is set before parsing so it is kept even when the payload yields no tags.
		commResult = messageRecv.getCommRet();
		loadFromRecv(messageRecv);

		cardType = GetInt(Tag.cardType);
		pan = GetString(Tag.pan);
		expData = GetString(Tag.expData);
		serviceCode = GetString(Tag.serviceCode);
		track2Len = GetInt(Tag.track2Len);
		track3Len = GetInt(Tag.track3Len);
		track2 = GetStringHex2Asc(Tag.track2);
		track3 = GetStringHex2Asc(Tag.track3);
		randomdata = GetString(Tag.randomdata);
		plaintlen = GetInt(Tag.plaintlen);
		icData = GetStringHex2Asc(Tag.icData);

		// Walks the IC data as EMV TLV to find tag 95. bytWR is the map's own array, so zeroing it
		// also changes what GetBytes returns for icData.
		if (cardType == 3
				&& (Controler.s_nManufacturerID == 12 || Controler.s_nManufacturerID == 23)) {
			// If the icData tag is missing, bytWR is null and the TVR step is skipped.
			byte[] bytWR = GetBytes(Tag.icData.toByte());
			if (null != bytWR) {
				int offset = 0;

				int bytWLenTot = bytWR.length;

				// 处理数据：查找 95 标签，非零时将其值清零
				while (bytWLenTot > 0) {
					EmvTlvData pEMVTLVData = new EmvTlvData();

					int bytWLen = Misc.tlvParseTag(pEMVTLVData, bytWR, offset);

					// A negative length from either parse step ends the walk, leaving icData as
					// already read.
					if (bytWLen < 0) {
						break;
					}

					offset += bytWLen;

					bytWLen = Misc.tlvParseData(pEMVTLVData, bytWR, offset);

					if (bytWLen < 0) {
						break;
					}

					offset += bytWLen;

					// At this point offset is the start of tag 95's value. It is overwritten with
					// zeros only when it is not already all zero, and icData is then rebuilt from
					// the changed bytes. The walk stops after tag 95 either way.
					if (pEMVTLVData.isTag(EmvTagDef.EMV_TAG_95_TM_TVR)) {
						byte[] aucValTemp = new byte[pEMVTLVData.dataLen];
						if (0 != Misc.memcmp(pEMVTLVData.data, aucValTemp,
								aucValTemp.length)) {
							Misc.memcpy(bytWR, offset, aucValTemp, 0, aucValTemp.length);
							Log.v(TAG, "change 95:");
							Log.v(TAG, icData);
							icData = Misc.hex2asc(bytWR, bytWR.length * 2, 0);
							Log.v(TAG, icData);
						}
						break;
					}

					// Skips this tag's value so the next pass starts at the following tag.
					offset += pEMVTLVData.dataLen;
				}
			}
		}
		pansn = GetStringHex2Asc(Tag.pansn);
		fallback = GetBoolean(Tag.fallback);
		pinLen = GetInt(Tag.pinLen);
		pinblock = GetStringHex2Asc(Tag.pinblock);
		ksn = GetString(Tag.ksn);
		mac = GetString(Tag.mac);
		macrandom = GetString(Tag.macrandom);
		trackisplain = GetBoolean(Tag.trackisplain);
		cardname = GetString(Tag.cardname);
		encPAN = GetStringHex2Asc(Tag.encPAN);

		// 规范磁道2和3的内容
		if (trackisplain) { // 明文情况下，磁道2和3是有填充的内容的，此处根据长度去除多余的填充字符
			if (null != track2 && track2.length() > track2Len)
				track2 = track2.substring(0, track2Len);
			if (null != track3 && track3.length() > track3Len)
				track3 = track3.substring(0, track3Len);
		}
	}

	@Override
	public String toString() {
		return ReadCardResult.toString(this);
	}
}
