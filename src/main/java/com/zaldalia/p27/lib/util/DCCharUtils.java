/*
 * Converts between bytes, chars, hex text and binary digit strings, and builds or verifies
 * one-character trailing check codes (XOR, byte sum, 21 weighting, LRC) on strings. The encode and
 * verify methods for each code work in pairs: the enc method appends or returns the check
 * character, and the matching checkOutStr method recomputes it over all but the last character.
 * getMac chains padding, XOR folding, hex formatting and two DESUtils encryptions with a key from
 * DcConstant. praseTLVStr reads tag-length-value bytes, and map2Str builds such data through
 * DCPackageOrder. The showLog helpers write to the Android log only while DcConstant.isDebug is
 * set, and most tracing here goes through them.
 */
package com.zaldalia.p27.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zaldalia.p27.lib.model.TLVModel;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class DCCharUtils {

	private static final String TAG = "DCCharUtils";

	/**
	 * Each byte goes through byte2char, so negative bytes become values 128..255 rather than
	 * negative codes, and the result has the same length as the input.
	 */
	public static char[] ByteToCharArray(byte[] data){
		int dataLen = data.length;
		char[] sData = new char[dataLen];
		for (int i = 0; i < dataLen; i++) {
			sData[i]=byte2char(data[i]);
		}
		return sData;
	}

	/**
	 * 字符串转换成字符数组
	 */
	public static char[] StringToASCIIArray(String data) {
		if(data == null)
			return new char[] {};
		return data.toCharArray();
	}

	public static byte[] StringToByteArray(String data){
		int len = data.length();
		byte[] bData = new byte[len];
		for (int j = 0; j < len; j++) {
			bData[j]=(byte)data.charAt(j);
		}
		return bData;
	}

	public static char byte2char(byte b) {
		// Casting a negative byte to char sign-extends it to 0xFFxx, and the mask cuts it back to
		// 0..255, e.g. byte -1 gives 255.
		return (char) (0xFF & (char) b);
	}
	
	/**
	 * 检查蓝牙设备版本是否符合
	 * @return
	 */
	public static boolean checkBleVer(){
		try {
			// Loading this nested class succeeds only where the platform provides the BLE scan
			// callback type, and the resulting ClassNotFoundException is caught to yield false.
			Class.forName("android.bluetooth.BluetoothAdapter$LeScanCallback");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 检查是否是十六进制字符串
	 * @param bString
	 * @return
	 */
	public static boolean checkHexStr(String bString) {
		String strPattern = "";
		Pattern p = Pattern.compile(strPattern);
		char[] chars = bString.toCharArray ();
		for (char sign : chars) {
			if (p.matcher(sign+"").find()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断是否数字, 不是字母
	 * @param bString
	 * @return  若result如果为false null 可以算作错误
	 */
	public static boolean checkNum(String bString){
		boolean result = false;
		// The pattern matches any single non-digit, so one hit rejects the string; an empty string
		// passes, and null throws.
		String strPatternFiter = "[^0-9]";
		Pattern pFilter = Pattern.compile(strPatternFiter);
		char[] chars = bString.toCharArray ();
		for (char sign : chars) {
			if (pFilter.matcher(sign+"").find()) {
				return false;
			}
		}
		result = true;

		return result;
	}

	/**
	 * 判断是否数字和z, 不是字母
	 * @param bString
	 * @return  若result如果为false null 可以算作错误
	 */
	public static boolean checkNumOrZ(String bString){
		boolean result = false;
		String strPatternFiter = "";
		Pattern pFilter = Pattern.compile(strPatternFiter);
		char[] chars = bString.toCharArray ();
		for (char sign : chars) {
			if (pFilter.matcher(sign+"").find()) {
				return false;
			}
		}
		result = true;

		return result;
	}

	/**
	 * 判断是否数字和小数点, 不是字母
	 * @param bString
	 * @return
	 */
	public static boolean checkNumIsMoney(String bString){

		boolean result = false;
		// Digits and '.' are accepted anywhere and in any count, so "1.2.3" also returns true.
		String strPatternFiter = "[^0-9.]";
		Pattern pFilter = Pattern.compile(strPatternFiter);
		char[] chars = bString.toCharArray ();
		for (char sign : chars) {
			if (pFilter.matcher(sign+"").find()) {
				return false;
			}
		}
		result = true;

		return result;
	}
	
	public static String showResult0xStr(byte[] data){
		String showStr = "";

		for (int i = 0; i < data.length; i++) {
			// A negative byte yields eight sign-extended hex digits, e.g. "ffffff80" for -128, so
			// only the last two are kept; values under 0x10 stay one digit with no leading zero,
			// e.g. 5 gives "5 ".
			String showStr2 = Integer.toHexString(data[i]);
			int j = showStr2.length();
			if (j > 2) {
				showStr2 = showStr2.substring(j - 2);
			}
			showStr += showStr2 + " ";
		}
		return showStr;
	}
	
	/**
	 * 十六进制格式化字符打印
	 * @param data
	 * @return
	 */
	public static String showResult16Str(byte[] data){
		String showStr = "";
		if(data == null)
			return showStr;
		for (int i = 0; i < data.length; i++) {
			// This uses the same sign handling as showResult0xStr, but pads single digits, so each
			// byte becomes exactly two uppercase digits, e.g. {0x05, (byte)0xAB} gives "05AB".
			String showStr2 =Integer.toHexString(data[i]);
			int j = showStr2.length();
			if (j > 2) {
				showStr2 = showStr2.substring(j - 2);
				showStr2 = showStr2.toUpperCase();
			} else if (j == 1) {
				showStr2 = "0"+showStr2.toUpperCase();
			}else{
				showStr2 = showStr2.toUpperCase();
			}
			showStr += showStr2;
		}
		return showStr;
	}
	
	/**
	 * The last char must equal the XOR of all chars before it, e.g. "AB" followed by
	 * (char)(0x41^0x42 = 0x03); inputs shorter than 3 chars are rejected.
	 */
	public static boolean checkOutStr_XOR(String strIn) {
		int strLen = strIn.length();
		if (strLen < 3){
			return false;
		}
		String oStr = strIn.substring(0, strLen-1);
		String chk = strIn.substring(strLen-1, strLen);
		char[] chars = oStr.toCharArray ();
		char encStr = '\0';
		for (int i = 0; i < strLen-1; i++) {
			encStr = (char) (encStr ^ chars[i]);
		}
		char encChar = encStr;
		return chk.charAt(0) == encChar;
	}
	
	/**
	 * 求和
	 * @param strIn （输入带校验位的原字符串) 
	 * @return 去校验位的字符串
	 */
	public static String checkOutStr_sum(String strIn) {
		try {
			int strLen = strIn.length();
			if(strLen < 3){
				return "ERROR";
			}
			String oStr = strIn.substring(0, strLen-1);
			String chk = strIn.substring(strLen-1, strLen);
			char[] chars = oStr.toCharArray ();
			int sum = 0;
			for (int i = 0; i < strLen-1; i++) {
				sum = sum+chars[i];
			}
			// Keeping the last two hex digits equals taking sum & 0xFF; a one-digit hex sum is
			// compared directly. For example, "12" sums to 0x31+0x32 = 0x63, so "12c" returns
			// "12". Any exception also yields "ERROR".
			String sumStr = Integer.toHexString(sum);
			int oLen = sumStr.length();
			String modStr;
			if(oLen < 2){
				if(chk.charAt(0) == sum){
					return oStr;
				}else{
					return "ERROR";
				}
			}else{
				modStr = sumStr.substring(oLen-2, oLen);
				if(chk.charAt(0) == Integer.parseInt(modStr, 16)){
					return oStr;
				}else{
					return "ERROR";
				}
			}
		
		} catch (Exception e) {
			return "ERROR";
		}
	}
	
	
	/**
	 * 校验21算法的校验位
	 * @param strIn （输入带校验位的原字符串) 
	 * @return 去校验位的字符串
	 */
	public static String checkOutStr_21(String strIn){
		try {
			int oLen = strIn.length();
			// The check char is parsed as a decimal digit, so a non-digit or an empty input throws
			// and ends in "ERROR".
			int checkInChar = Integer.parseInt(strIn.substring(oLen-1, oLen));
			String oStr = strIn.substring(0, oLen-1); // 减去检验码需要算的字符
			
			char[] charBuffer = oStr.toCharArray();
			int resultValue = 0;
			for (int i = 0; i < oLen-1; i++) {
				// Weights apply to char codes, not digit values: 2 at even indexes and 1 at odd.
				// For "12", 49*2 + 50 = 148, and (10 - 8) % 10 = 2, so "122" returns "12",
				// matching enc21Int("12").
				resultValue += charBuffer[i]*(i%2==0?2:1);
			}
			int resultMod = (10 - resultValue%10) % 10;
			char sumChar = (char) resultMod;
			
			if(checkInChar == sumChar){
				return oStr;
			}else{
				return "ERROR";
			}
		} catch (Exception e) {
			return "ERROR";
		}
	}
	
	/**
	 * 校验差错控制法的LRC校验
	 * @param inputMeg （输入带校验位的原字符串) 
	 * @return 
	 */

	public static boolean checkOutStr_LRC(String inputMeg) {
		int oLen = inputMeg.length();
		if (oLen < 3){
			return false;
		}
		String oStr = inputMeg.substring(0, oLen-1); // 减去检验码需要算的字符
		String chk = inputMeg.substring(oLen-1,oLen);
		char[] charBuffer = oStr.toCharArray();
		int bcc = 0;
		for (int i = 0; i < oLen-1; i++) {
			bcc = bcc + charBuffer[i];
		 }

		String xorHex = Integer.toHexString(bcc);
		// Keeping the last two hex digits is the low byte of the sum, and the next line turns it
		// into its two's complement. For "12", the low byte 0x63 gives 255 - 99 + 1 = 0x9D as the
		// expected check char; a low byte of 0 gives 256 & 0xFF = 0.
		xorHex = "" + (xorHex.length() > 2 ? xorHex.substring(xorHex.length() - 2) : xorHex);
		// 取和的低字节求补码
		char lrc = (char) ((char) ((char) (255 - (char) Integer.parseInt(xorHex, 16)) + 1) & 0xFF);
		if(chk.charAt(0) == lrc){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 11，21， FF战法-xor算法校验<br/> BCC校验<br/ 发送每字节数据的异或校验码
	 */
	public static char encXORInt(byte[] itArray) {
		char encStr = '\0';
		for (byte b : itArray) {
			encStr = (char) (encStr ^ byte2char(b));			
		}
		return encStr;
	}
	
	/**
	 * 11，21， FF战法-和算法校验
	 * 
	 * @param strIn
	 *            待计算的字符串
	 * @return 完成和算法之后的字符
	 */
	public static String encSumInt(String strIn) {
		// Appends the low byte of the char-code sum as a char, the form checkOutStr_sum verifies,
		// e.g. "12" becomes "12c"; it returns "ERROR" instead of throwing.
		try {
			int oLen = strIn.length();
			char[] charBuffer2 = strIn.toCharArray();
			int sum = 0;
			for (int i = 0; i < oLen; i++) {
				sum = sum + charBuffer2[i];
			}
			String sumStr = Integer.toHexString(sum);
			int len = sumStr.length();
			if (len < 2) {
				return strIn + (char) sum + "";
			} else {
				sumStr = sumStr.substring(len - 2);
				sum = Integer.parseInt(sumStr, 16);
				char modStr = (char) sum;
				return strIn + modStr;
			}
		} catch (Exception e) {
			return "ERROR";
		}
	}
	
	
	/**
	 * 21算法校验：偶数下标的字符乘2后求和，补足到10的倍数的数字作为校验位
	 * 
	 * @param strIn
	 *            待计算的字符串
	 * @return 完成21算法之后的字符（含校验码）
	 */
	public static String enc21Int(String strIn) {
		try {
			int oLen = strIn.length();
			char[] charBuffer2 = strIn.toCharArray();
			int sum = 0;
			for(int i=0; i<oLen; i++){
				sum += charBuffer2[i] * (i%2==0?2:1);
			}
			// The digit brings the weighted sum up to a multiple of 10 and is appended as decimal
			// text, e.g. "12" becomes "122".
			sum = (10 - sum%10) % 10;
			return strIn + sum;
		} catch (Exception e) {
			return "ERROR";
		}
	}
	
	/**
	 * LRC校验：按字符求和后取低字节的补码
	 * 
	 * @param oStr
	 *            待计算的字符串
	 * @return 完成差错算法之后的字符
	 */
	public static char encLRCInt(String oStr) {
		// Returns the same check char that checkOutStr_LRC expects as the last char, e.g. 0x9D for
		// "12".
		int oLen = oStr.length();
		char[] charBuffer = oStr.toCharArray();
		int bcc = 0;
		for (int i = 0; i < oLen; i++) {
			bcc = bcc + charBuffer[i];
		}
		String xorHex = Integer.toHexString(bcc);
		int len = xorHex.length();
		xorHex = "" + (len > 2 ? xorHex.substring(len - 2) : xorHex);
		bcc = Integer.parseInt(xorHex, 16);
		return (char) ((char) ((char) (255 - (char) bcc) + 1) & 0xFF);
	}
	
	/**
	 * 字符串转换2进制
	 * @param str
	 * @return
	 */
	public static String dealStr2BINARY(String str){
		StringBuffer strIn = new StringBuffer();
		for(int i=0;i<str.length();i++){
			char c = str.charAt(i);
			// Bits 7 down to 0 of each char's low byte are emitted most significant first, so 'A'
			// gives "01000001" and the output is 8 characters per input char.
			for(int j=7;j>=0; j--){
				char tmp_byte = (char) (1<<j & 0xFF);
				if(((char)c&tmp_byte) != 0){
					strIn.append("1");
				}else{
					strIn.append("0");
				}
			}
		}
		return strIn.toString();
	}
	
	/**
	 * 账户COS模块校验金额，金额位数前补0不足10位，从小数点分割处理
	 * @param str
	 * @return
	 */
	public static String dealMoneyStr(String str) {
		String showStr = "";
		// split drops trailing empty parts, so "12." is handled as a single part, "." gives no
		// parts and returns "", and three or more parts also return "".
		String[] strTmp = str.split("\\.");
		int len = strTmp.length;
		StringBuffer sb = new StringBuffer();
		switch (len) {
		case 2:
			// The integer part is left-padded with zeros to 10 digits and the fraction is cut or
			// padded to 2 digits, e.g. "12.5" gives "000000001250"; parts longer than 10 get no
			// padding.
			for(int i=0; i<10 - strTmp[0].length(); i++){
				sb.append("0");
			}
			sb.append(strTmp[0]);
			int len2 = strTmp[1].length();
			if(len2 > 2){
				strTmp[1] = strTmp[1].substring(0, 2);
			}else if(len2 == 1){
				strTmp[1] = strTmp[1] + 0;
			}else if(len2 == 2){
			}else{
				strTmp[1] = "";
			}
			sb.append(strTmp[1]);
			break;
		case 1:
			// Without a dot, the amount is treated as whole units, e.g. "12" gives "000000001200".
			for(int i=0; i<10 - str.length(); i++){
				sb.append("0");
			}
			sb.append(strTmp[0]);
			sb.append("00");
			break;
		default:
			return "";
		}
		showStr = sb.toString();
		return showStr;
	}
	
	/**
	 * 将字符串补0到8字节整数倍后计算MAC，返回MAC值的二进制字符串
	 * @param str
	 * @return
	 */
	public static String getMac(String str){
		int len = str.length();
		// Computes the pad count so that the length becomes a multiple of 8, e.g. length 13 needs
		// 3; an exact multiple, including empty input, needs none, and empty input leaves ko as
		// all zeros.
		int num8 = 8 - len % 8;									//需要补成8的整数倍 0 ， 1 ， 2， 3， 4， 5， 6， 7
		if(num8 == 8){												 //需要补成8的整数倍 8
			num8 = 0;
		}
		String mac = str;
		
		for (int i = 0; i < num8; i++) {  //剩余字节 补（ASCII码）\0
			mac = mac + '\0';
			
		}
		showLogD(TAG,"补足8字节整数倍后的字符串::"+showResult16Str(StringToByteArray(mac)));
		
		len = mac.length();
		
		ArrayList<String> list = new ArrayList<String>();
		for(int i=0; i<len; i = i+8){
			list.add(mac.substring(i ,i+8));
		}
		len = list.size();
		
		byte[] ko = new byte[8];
		
		for (int i = 0; i < len; i++) { // 每8字节一组逐组异或
			  for (int j = 0; j < 8; j++) {
				  // XORs the 8-char blocks column by column into ko, using the low byte of each
				  // char.
				  ko[j] = (byte) (ko[j] ^ (byte)(list.get(i).charAt(j) & 0xFF));
			     }
			    showLogD(TAG,""+i+""+showResult16Str(ko));
			     }
		
		String kr = showResult16Str(ko);   //KR长度 16， HEX格式
		showLogD(TAG,""+kr);
		// k1 holds the ASCII codes of the 16 hex characters, not the bytes they spell, so the
		// first and last 8 hex characters each become one 8-byte block below.
		byte[] k1 = StringToByteArray(kr);
		
		System.arraycopy(k1, 0, ko, 0, 8);  //取前8个字节赋给ko
		showLogD(TAG,""+showResult16Str(ko));
		
		byte[] okr = DESUtils.encryptMode(StringToByteArray(DcConstant.MACKey),ko);     // 前8字节用密钥加密
		showLogD(TAG,""+showResult16Str(okr));
		
		System.arraycopy(k1, 8, ko, 0, 8);     //取后8个字节赋给ko
		showLogD(TAG,""+showResult16Str(ko));
		
		for (int i = 0; i < 8; i++) {
		     // Here & binds tighter than ^, so the mask applies only to ko[i], and after the byte
		     // cast the result equals a plain XOR of the two bytes.
		     ko[i] = (byte) (okr[i] ^ ko[i] & 0xFF);
		    }
		showLogD(TAG,""+showResult16Str(ko));
		
		byte[] b3 = ko;
		// b3 aliases ko, and the encryption result replaces the reference rather than writing into
		// ko.
		b3 = DESUtils.encryptMode(StringToByteArray(DcConstant.MACKey),b3);
		showLogD(TAG,"对后八字节异或结果进行加密::"+showResult16Str(b3));
		
		// The first 8 hex characters are the first 4 encrypted bytes, and dealStr2BINARY expands
		// the ASCII codes of those characters, giving 64 '0'/'1' characters.
		String xx = showResult16Str(b3).substring(0, 8);
		showLogD(TAG,"取加密结果前四位作为MAC值::"+xx);
		
		return dealStr2BINARY(xx);
	}

	/**
	 * 将16进制字符串转换为字节数组
	 *
	 * @param hexString
	 * @return byte[]
	 */
	public static byte[] hexString2ByteArray(String hexString) {
		int len = hexString.length();
		byte[] result;
		// Odd-length input returns null, and a non-hex pair throws NumberFormatException. Values
		// above 127 wrap on the byte cast, e.g. "0AFF" gives {0x0A, -1}.
		if (len % 2 != 0) {
			result = null;
		} else {
			result = new byte[len / 2];
			for (int i = 0; i < len; i += 2) {
				String sub = hexString.substring(i, i + 2);
				result[i / 2] = (byte) Integer.parseInt(sub, 16);
			}
		}
		return result;

	}

	public static boolean isConnect(Context context) {
		try {
			// Returns true only if an active network exists, reports connected and is in state
			// CONNECTED; any exception is logged and yields false.
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
// 判断当前网络是否已经连接
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.v("error", e.toString());
		}
		return false;
	}
	
	// 把 map<Integer, String> 转成String 通用方法
	public static String map2Str(Map<Integer, String> map) {

		if (map == null)
			return "";

		String strTlv = "";
		// 先按Key大小，从小到大排序
		Set set = map.keySet();
		// The keys are copied and sorted ascending by pairwise swaps, so TLV entries come out in
		// tag order whatever the map's iteration order is; a null key would fail on unboxing.
		Integer key[] = new Integer[set.size()];
		set.toArray(key);
		int l = key.length;
		for (int i = 0; i < l - 1; i++) {
			for (int j = i + 1; j < l; j++) {
				if (key[i] > key[j]) {
					int t = key[i];
					key[i] = key[j];
					key[j] = t;
				}
			}
		}
		
		for (int i = 0; i < l ; i++) {
			String tlvStr = DCPackageOrder.packagingTLV(key[i], map.get(key[i]));
			strTlv += tlvStr;
		}
		
		return strTlv;
	}
	
	// 把 [tag,len,value] 形式字节数组解析
    public static ArrayList<TLVModel> praseTLVStr(byte[] tlvStrBytes){
		try {
			ArrayList<TLVModel> tlvModelList = new ArrayList<TLVModel>();
			int strLen = tlvStrBytes.length;
			int curIndex = 0;
			int Tlength;
			char Tag2 = '\0';
			while (true) {
				if(curIndex >= strLen){
					break;
				}
				
				char Tag = byte2char(tlvStrBytes[curIndex]);
				curIndex = curIndex + 1;
				// Tags 0x5F, 0x9F and 0xDF take a second tag byte. Tag2 is set only for those tags
				// and otherwise keeps an earlier entry's value, so TLen tells whether it belongs
				// to this entry.
				if ((Tag == 0x5F) || Tag == 0x9F || Tag == 0xDF) {
					Tag2 = byte2char(tlvStrBytes[curIndex]);
					curIndex = curIndex + 1;
					Tlength = 2;
				} else {
					Tlength = 1;
				}
				
				
				if(curIndex>=strLen){
					DCCharUtils.showLogE(TAG, "strLen::"+strLen+">>>curIndex::"+curIndex);
					return null;
				}
				char iLen = byte2char(tlvStrBytes[curIndex]);
				int len = iLen;  //根据长度字段的值截取包括长度字节后值的长度
				curIndex = curIndex + 1;
				// A length byte of 0x81 means the next byte is the length, and 0x82 means the next
				// two bytes are a big-endian length. Any other value is taken as the length
				// itself, e.g. 9F 02 81 03 then three bytes gives tag 9F/02 with len 3.
				if (iLen==0x81) {
					len = byte2char(tlvStrBytes[curIndex]);
					curIndex = curIndex + 1;
				}else if(iLen==0x82){
					len = (byte2char(tlvStrBytes[curIndex])<<8)+byte2char(tlvStrBytes[curIndex+1]);
					curIndex = curIndex + 2;
				}
				
				showLogD(TAG, Integer.toHexString(Tag)+""+len);
				curIndex = curIndex + len;
				// A value running past the end returns null; an index overrun while reading
				// extended length bytes throws, is caught, and also returns null.
				if(curIndex>strLen){
					DCCharUtils.showLogE(TAG, "strLen::"+strLen+">>>curIndex::"+(curIndex-len)+">>>len::"+len);
					return null;
				}
				byte[] TagValueBytes = new byte[len];
				System.arraycopy(tlvStrBytes, curIndex-len, TagValueBytes, 0, len);
				String v = showResult16Str(TagValueBytes);
				showLogD(TAG, v+"");
				TLVModel tlvModel = new TLVModel();
				tlvModel.setTLen(Tlength);
				tlvModel.setTag(Tag);
				tlvModel.setTag2(Tag2);
				tlvModel.setLen(len);
				tlvModel.setValue(v);
				tlvModelList.add(tlvModel);
			}
			
			return tlvModelList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
    
    
    public static byte[] reverse(byte[] b){
    	// Fills a new array in reverse order and leaves the input unchanged.
    	byte[] b2 = new byte[b.length];
    	for(int i=0; i<b.length; i++){
    		b2[b.length-(i+1)] = b[i];
    	}
    	return b2;
    }
    
    public static String toHexCode(byte[] buffer, int start, int length){
        StringBuilder sb = new StringBuilder(buffer.length * 2);
        for (int i = start ; i < start + length; i++){
            sb.append( String.format( "", buffer[ i ] ).toUpperCase());        
        }
        return sb.toString();  
    }
    
	/**
	 * Log输出 仿SDK提供log
	 * */
	public static void showLog(String TAG, String Msg) {
		if (DcConstant.isDebug)
			Log.i(TAG, Msg);
	}
	
	/**
	 * Log输出 仿SDK提供log
	 * */
	public static void showLogD(String TAG, String Msg) {
		// Despite the D suffix, this logs at info level, just like showLog and showLogI.
		if (DcConstant.isDebug)
			Log.i(TAG, Msg);
	}
	
	/**
	 * Log输出 仿SDK提供log
	 * */
	public static void showLogE(String TAG, String Msg) {
		if (DcConstant.isDebug)
			Log.e(TAG, Msg);
	}
	
	/**
	 * Log输出 仿SDK提供log
	 * */
	public static void showLogI(String TAG, String Msg) {
		if (DcConstant.isDebug)
			Log.i(TAG, Msg);
	}
	
	/**
	 * Log输出 仿SDK提供log
	 * */
	public static void showLogV(String TAG, String Msg) {
		if (DcConstant.isDebug)
			Log.v(TAG, Msg);
	}
	
	/**
	 * Log输出 仿SDK提供log
	 * */
	public static void showLogW(String TAG, String Msg) {
		if (DcConstant.isDebug)
			Log.w(TAG, Msg);
	}
	
	/**
     * 检查IP
     * @param value
     * @return
     */
    public static boolean verifyIP(String value){
			boolean result = false;
			if(value==null || "".equals(value)){
				return false;
				}

			// IP地址是以"."为分割，分为四个部分，每部分为1到3位的数字
			String[] ips = value.split("\\.");

			// split drops trailing empty parts, so "1.2.3." has three parts and is rejected.
			if(ips.length!=4){
				return false;
				}

			int ipLen = ips.length;

			for(int i=0;i<ipLen;i++){
			if(!DCCharUtils.checkNum(ips[i]) || ips[i].length()>3){
				return false;
					}else if(ips[i].length()<1){
				return false;
					}
				}
			result = true;

		return result;
	}
    
    
}
