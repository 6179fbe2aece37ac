/*
 * Static helpers that move data between bytes, chars and hex or binary text, add and check
 * one-character check codes, build a MAC, parse TLV byte streams, validate simple input, check
 * connectivity and write debug logs. The check-code methods come in pairs: enc21Int goes with
 * checkOutStr_21, encSumInt with checkOutStr_sum, encLRCInt with checkOutStr_LRC, and the XOR rule
 * of encXORInt is repeated over chars in checkOutStr_XOR. getMac chains StringToByteArray,
 * showResult16Str, DESUtils.encryptMode and dealStr2BINARY. No state is held here; the only shared
 * flag read is AFConstant.isDebug, which gates every log call.
 */
package com.zenrebex.anf01.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenrebex.anf01.lib.model.TLVModel;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * string&char转换类
 *
 */
public class AFCharUtils {
	// 使用的TAG
	private static final String TAG = "DCCharUtils";

	/**
	 * 将byte按无符号转换为char
	 * 
	 * @param c
	 * @return
	 */
	public static char byte2char(byte c) {
		// The cast to char sign-extends, so byte -1 first becomes 0xFFFF; the 0xff mask keeps the
		// low byte, giving 255 rather than 65535.
		return (char) ((char) c & 0xff);
	}

	/**
	 * 将字节向数组转换为char向量
	 * 
	 * @param bytes
	 * @return
	 */
	public static char[] ByteToCharArray(byte[] bytes) {
		int number = bytes.length;
		char[] cc = new char[number];
		for (int i = 0; i < number; i++) {
			cc[i] = byte2char(bytes[i]);

		}
		return cc;
	}

	/**
	 * 将字符串转换为char向量
	 * 
	 * @param s
	 * @return
	 */
	public static char[] StringToASCIIArray(String s) {

		// A null string gives an empty array instead of throwing.
		return (s == null) ? new char[0] : s.toCharArray();
	}

	/**
	 * 将String 转换为byte数组
	 * 
	 * @param s
	 * @return
	 */
	public static byte[] StringToByteArray(String s) {
		int number = s.length();
		byte[] b = new byte[number];
		for (int i = 0; i < number; i++) {
			// Casting char to byte keeps only the low 8 bits, so this is lossless only for chars
			// up to 0xFF; '中' (0x4E2D) becomes 0x2D.
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}

	/**
	 * 
	 * @return true表示系统提供BLE扫描回调类， false表示不支持
	 */
	public static boolean checkBleVer() {
		try {
			// forName throws when the class can't be loaded, and the catch turns that into false,
			// so the result says whether the class is present on this platform.
			Class<?> cls = Class
					.forName("android.bluetooth.BluetoothAdapter$LeScanCallback");

			if (cls != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 校验的思路是，获取最后一位的数值，
	 * 
	 * @param num
	 * @return
	 */
	public static String checkOutStr_21(String num) {

		String out = "";
		// The last char is the check digit and the rest is the payload; the payload is returned
		// when the check matches, otherwise "ERROR". An empty string or a non-digit last char
		// throws and also yields "ERROR".
		try {
			int length = num.length();
			int lastIndex = length - 1;
			String lastBitStr = num.substring(lastIndex, length);
			int finLastByte = Integer.parseInt(lastBitStr);
			char[] nums = num.substring(0, lastIndex).toCharArray();
			int tempSum = 0;
			// Weights apply to char codes, not digit values: index 0, 2, 4… gets 2 and odd indices
			// get 1, matching enc21Int.
			for (int i = 0; i < lastIndex; i++) {
				int k = 2;
				if ((i & 1) == 1) {
					k = 1;
				}
				tempSum += nums[i] * k;
			}
			// Gives the amount that brings the sum up to a multiple of ten; the % 10 turns 10 into
			// 0. For "122": 49*2 + 50*1 = 148, 10 - 8 = 2, which matches the last '2', so "12" is
			// returned.
			int temp = 10 - (tempSum % 10);
			tempSum = temp % 10;
			if (finLastByte == tempSum) {
				out = num.substring(0, lastIndex);
			} else {
				out = "ERROR";
			}
		} catch (Exception e) {
			out = "ERROR";
		}
		return out;
	}

	/**
	 * 返回校验码的输出字符串
	 * 
	 * @param num
	 * @return
	 */
	public static String encSumInt(String num) {
		String str = "ERROR";
		try {
			int length = num.length();
			char[] nums = num.toCharArray();
			int tempSum = 0;
			// Adds char codes; the check char is the low byte of this sum.
			for (int i = 0; i < length; i++) {
				tempSum += nums[i];
			}
			String temp = Integer.toHexString(tempSum);
			int vlength = temp.length();
			// Keeping the last two hex digits is the same as sum & 0xFF. For "ABCD": 65+66+67+68 =
			// 266 = 0x10A, "0a" gives 10, so '\n' is appended. A sum below 16 has one hex digit
			// and is appended as is.
			if (vlength >= 2) {
				String checkByte = temp.substring(vlength - 2);
				int temint = Integer.parseInt(checkByte, 16);
				char checkCode = (char) temint;
				str = num + checkCode;
			} else {
				str = num + (char) tempSum;
			}
		} catch (Exception e) {
			return "ERROR";
		}
		return str;

	}

	/**
	 * 计算字节数组的异或校验值
	 * 
	 * @param bts
	 * @return
	 */
	public static char encXORInt(byte[] bts) {
		// XORs the unsigned value of every byte, so the result stays in 0..255; an empty array
		// gives 0. {0x01, 0x03} gives 0x02.
		char temchar = 0x0;
		for (int i = 0; i < bts.length; i++) {
			temchar ^= byte2char(bts[i]);
		}
		return temchar;
	}

	/**
	 * 计算字符串的LRC校验值
	 * 
	 * @param num
	 * @return
	 */
	public static char encLRCInt(String num) {
		int length = num.length();
		char[] nums = num.toCharArray();
		int tempSum = 0;
		for (int i = 0; i < length; i++) {
			tempSum += nums[i];
		}
		// The low byte of the sum is found by keeping the last two hex digits; a sum below 16
		// keeps its one digit.
		String temp = Integer.toHexString(tempSum);
		int vlength = temp.length();
		String checkByte = temp;
		if (vlength >= 2) {
			String tempstr = temp.substring(vlength - 2);
			checkByte = tempstr;
		}
		int temint = Integer.parseInt(checkByte, 16);
		// Two's complement of the low byte, so the sum plus the check char is 0 mod 256. For "AB":
		// 131 = 0x83, 0xff - 0x83 + 1 = 0x7D, i.e. '}'. A low byte of 0 gives 256, which the mask
		// turns into 0.
		int temchar = 0xff - temint + 1;
		int lastNum = (char) (temchar & 0xff);
		return (char) lastNum;
	}

	/**
	 * 将char数组按UTF-8编码转换成byte数组
	 * 
	 * @param initstr
	 * @return
	 */
	public static byte[] getBytes(char[] initstr) {

		Charset cs = Charset.forName("UTF-8");
		CharBuffer cb = CharBuffer.allocate(initstr.length);
		cb.put(initstr);
		// flip switches the buffer from writing to reading so the encoder sees the chars just put.
		cb.flip();
		ByteBuffer bb = cs.encode(cb);
		// The encoder's backing array can be longer than its content, so it is copied only up to
		// limit; {'中'} gives 3 bytes.
		byte[] bts = Arrays.copyOf(bb.array(), bb.limit());
		return bts;

	}

	/**
	 * 将金额字符串格式化为10位整数加2位小数
	 * 
	 * @param num
	 * @return
	 */
	public static String dealMoneyStr(String num) {
		String numStr = "";
		// Produces 10 integer digits, left-padded with zeros, plus 2 decimal digits. "12.5" gives
		// "000000001250", "7" gives "000000000700", "1.234" gives "000000000123" (cut, not
		// rounded). More than one '.' falls to default and returns "".
		String[] nums = num.split("\\.");
		int l = nums.length;
		StringBuffer stringBuffer = new StringBuffer();
		switch (l) {
		case 1:
			int len = num.length();
			// 缺了几个0,凑0
			int nnl = 10 - len;
			// An integer part longer than 10 chars makes nnl negative, so no padding is added and
			// the result is longer than 12 chars.
			for (int i = 0; i < nnl; i++) {
				stringBuffer.append("0");

			}
			stringBuffer.append(nums[0]);
			stringBuffer.append("00");

			numStr = stringBuffer.toString();
			break;
		case 2:
			// ".5" splits into "" and "5" and gives ten zeros followed by "50".
			len = nums[0].length();
			// 缺几个0
			nnl = 10 - len;
			for (int i = 0; i < nnl; i++) {
				stringBuffer.append("0");
			}
			stringBuffer.append(nums[0]);
			String lastStr = "";
			len = nums[1].length();
			if (len > 2) {// 取前两位
				lastStr = nums[1].substring(0, 2);
			} else if (len == 1) {
				lastStr = nums[1] + "0";
			} else if (len == 2) {
				lastStr = nums[1];
			}
			stringBuffer.append(lastStr);
			numStr = stringBuffer.toString();
			break;

		default:
			break;
		}

		return numStr;

	}

	/**
	 * 计算校验位并追加到字符串末尾
	 * 
	 * @param num
	 * @return
	 */
	public static String enc21Int(String num) {
		String stri = "ERROR";
		try {
			int ll = num.length();
			char[] nums = num.toCharArray();

			int sum = 0;
			int tt = 0;
			// Weights 2 at even and 1 at odd indices, applied to char codes. enc21Int("12")
			// computes 49*2 + 50 = 148, 10 - 8 = 2, and returns "122", which checkOutStr_21
			// accepts.
			for (int i = 0; i < ll; i++) {
				if (0 == (i & 1)) {
					tt = 2;
				} else {
					tt = 1;
				}
				sum += nums[i] * tt;
			}
			int temp = 10 - (sum % 10);
			sum = temp % 10;
			return num + sum;
		} catch (Exception e) {
			return stri;
		}
	}

	/**
	 * 校验的思路是，获取最后一位的数值，
	 * 
	 * @param num
	 * @return
	 */
	public static String checkOutStr_sum(String num) {
		String out = "";
		try {
			int length = num.length();
			// At least two payload chars and one check char are required.
			if (length < 3) {
				out = "ERROR";
			} else {
				// 分开前后
				int lastindex = length - 1;
				String tempstr1 = num.substring(0, lastindex);
				String tempstr2 = num.substring(lastindex, length);
				// tempstr1回复成数组
				char[] nums = tempstr1.toCharArray();

				int sump = 0;
				for (int i = 0; i < lastindex; i++) {
					sump += nums[i];
				}
				String sumstr = Integer.toHexString(sump);
				int sumLen = sumstr.length();
				String sumstrFinal = "";
				// Three or more hex digits keep the last two, i.e. the low byte of the sum,
				// matching what encSumInt appended.
				if (sumLen > 2) {
					String checkByte = sumstr.substring(sumLen - 2);
					sumstrFinal = checkByte;
				} else {
					if (sumLen < 2) {
						if (tempstr2.charAt(0) == sump) {
							out = tempstr1;
						} else {
							out = "ERROR";
						}
						return out;
					} else {
						sumstrFinal = sumstr;
					}
				}
				int sumend = Integer.parseInt(sumstrFinal, 16);
				if (tempstr2.charAt(0) == sumend) {
					out = tempstr1;
				} else {
					out = "ERROR";
				}

			}
		} catch (Exception e) {
			out = "ERROR";
		}
		return out;
	}

	/**
	 * 校验的思路是，获取最后一位的数值，
	 * 
	 * @param str
	 * @return
	 */
	public static boolean checkOutStr_XOR(String str) {
		int len = str.length();
		// Strings shorter than 3 chars are rejected; a null string throws, since nothing is caught
		// here.
		if (len < 3) {
			return false;
		}
		int lastindex = len - 1;
		// 拿出前n-1位
		String substring = str.substring(0, lastindex);
		// 拿出第n位

		String lastbit = str.substring(lastindex, len);
		// 将第一段转成数组.对数组异或了
		char[] bytes2 = substring.toCharArray();
		char eorsum = 0x0;
		int tag = len - 1;
		for (int i = 0; i < tag; i++) {
			eorsum = (char) (eorsum ^ bytes2[i]);

		}
		// 校验成功
		return lastbit.charAt(0) == eorsum;
	}

	/**
	 * 校验的思路是，获取最后一位的数值，
	 * 
	 * @param str
	 * @return
	 */
	public static boolean checkOutStr_LRC(String str) {
		int len = str.length();
		if (len < 3) {
			return false;
		}
		int lastindex = len - 1;
		// 拿出前n-1位

		String substring = str.substring(0, lastindex);
		// 拿出第n位
		String lastbit = str.substring(lastindex, len);
		// 将第一段转成数组.对数组求和

		char[] bytes2 = substring.toCharArray();
		int i;
		int eorsum = 0x0;
		for (i = 0; i < lastindex; i++) {
			eorsum += bytes2[i];
		}
		// Same low-byte and two's-complement steps as encLRCInt, so a string built by appending
		// encLRCInt's char, e.g. "AB}", returns true.
		String checkByte = Integer.toHexString(eorsum);
		int vlength = checkByte.length();
		String finalCode = checkByte;
		if (vlength > 2) {
			finalCode = checkByte.substring(vlength - 2);
		}
		int temint = Integer.parseInt(finalCode, 16);
		int temchar = 0xff - temint + 1;
		eorsum = (char) (temchar & 0xff);
		// 校验成功
		return lastbit.charAt(0) == eorsum;
	}

	/**
	 * Convert byte[] to hex string.这里我们可以将byte转换成int，然后利用Integer.toHexString(int)
	 * 来转换成16进制字符串。
	 * 
	 * @param src
	 * @return
	 */
	public static String showResult16Str(byte[] src) {
		if (src == null)
			return "";
		String result = "";
		for (byte s : src) {
			// A negative byte widens to an int, so -128 gives "ffffff80"; the last two chars are
			// kept. One-digit values are zero-padded: 5 gives "05", 0x1a gives "1A".
			String valueStr = Integer.toHexString(s);
			int length = valueStr.length();
			String regex = "";
			if (length > 2) {
				regex = valueStr.substring(length - 2);
				result += regex.toUpperCase();
			} else {
				if (length == 1) {
					regex = "0" + valueStr;
					result += regex.toUpperCase();
				} else {
					result += valueStr.toUpperCase();
				}
			}

		}
		return result;
	}

	/**
	 * Convert byte[] to hex string.这里我们可以将byte转换成int，然后利用Integer.toHexString(int)
	 * 来转换成16进制字符串。
	 * 
	 * @param src
	 * @return
	 */
	public static String showResult0xStr(byte[] src) {

		String result = "";
		for (byte s : src) {
			// Output is lowercase, with no zero padding and a space after each byte: {5, -1} gives
			// "5 ff ". A null array throws.
			String valueStr = Integer.toHexString(s);
			int length = valueStr.length();
			String regex = "";
			if (length > 2) {
				regex = valueStr.substring(length - 2);
				result += "" + regex + " ";
			} else {
				if (length == 1) {
					result += "" + valueStr + " ";
				} else {
					result += "" + valueStr + " ";
				}
			}

		}
		return result;
	}

	/**
	 * 每一个字节转换成8位2进制
	 * 
	 * @param src
	 * @return
	 */
	public static String dealStr2BINARY(String src) {
		StringBuffer stringBuffer = new StringBuffer();
		int length = src.length();
		for (int i = 0; i < length; i++) {
			char temp = src.charAt(i);
			// Writes the low 8 bits of each char, most significant first, so "A" (0x41) gives
			// "01000001"; higher bits of the char are ignored.
			for (int p = 7; p >= 0; p--) {
				char temp1 = (char) (0x01 << p);
				temp1 = (char) (temp1 & 0xff);
				String yy = ((temp1 & temp) == 0 ? "0" : "1");
				stringBuffer.append(yy);
			}
		}
		return stringBuffer.toString();

	}

	/**
	 * 将String 的签到签退生成MAC
	 * 
	 * @param src
	 * @return
	 */
	public static String getMac(String src) {
		int length = src.length();
		int move = 0;
		// 先补足为8个字节的整数倍
		move = 8 - (length % 8);
		if (move == 8) {// 凑巧了
			move = 0;

		}
		String fillstr = src;
		for (int i = 0; i < move; i++) {
			fillstr += (char) 0;
		}
		if (AFConstant.isDebug) {
			showLogD("DCCharUtils", "补足8字节整数倍后的字符串::"
					+ showResult16Str(StringToByteArray(fillstr)));
		}
		// 补足后长度为8字节的整数倍
		length = fillstr.length();
		// 按照8个字符转换成list，
		List<String> strings = new ArrayList<String>();

		for (int i = 0; i < length;) {
			int tMax = i + 8;
			String temstr = fillstr.substring(i, tMax);
			strings.add(temstr);
			i = tMax;
		}
		// 然后按照字节单位进行异或
		int size = strings.size();
		byte[] bs = new byte[8];
		byte[] bt;
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < 8; j++) {
				// XORs every block into one 8-byte accumulator, taking each char's low byte.
				int te = bs[j] ^ (strings.get(i).charAt(j) & 0xff);
				bs[j] = (byte) (te & 0xff);
			}
			if (AFConstant.isDebug) {
				showLogD("DCCharUtils", "" + i + "" + showResult16Str(bs));
			}
		}
		String eor = showResult16Str(bs);
		if (AFConstant.isDebug) {
			showLogD("DCCharUtils", "" + eor);
		}
		// The 8-byte XOR result becomes 16 uppercase hex chars, as ASCII bytes; the first 8 are
		// encrypted here and the last 8 are XORed in next.
		bt = StringToByteArray(eor);
		// 复制8个字节进入
		System.arraycopy(bt, 0, bs, 0, 8);

		if (AFConstant.isDebug) {
			showLogD("DCCharUtils", "" + showResult16Str(bs));
		}

		// 将缓冲区数据进行des加密
		byte[] result = DESUtils.encryptMode(StringToByteArray(AFConstant.MACKey), bs);
		if (AFConstant.isDebug) {
			showLogD("DCCharUtils", "" + showResult16Str(result));
		}
		// 缓冲区变成后8个字节进行异或
		System.arraycopy(bt, 8, bs, 0, 8);
		if (AFConstant.isDebug) {
			showLogD("DCCharUtils", "" + showResult16Str(bs));
		}
		for (int j = 0; j < 8; j++) {
			// The encrypted first half is XORed with the second half of the hex text, then
			// encrypted again.
			bs[j] = (byte) ((result[j] ^ bs[j]) & 0xff);
		}
		if (AFConstant.isDebug) {
			showLogD("DCCharUtils", "" + showResult16Str(bs));
		}
		// 对异或结果再加密
		result = DESUtils.encryptMode(StringToByteArray(AFConstant.MACKey), bs);
		if (AFConstant.isDebug) {
			showLogD("DCCharUtils", "对后八字节异或结果进行加密::" + showResult16Str(result));
		}

		// 获取转换后的十六进制字符串
		String tString = showResult16Str(result);
		if (AFConstant.isDebug) {
			showLogD("DCCharUtils", "取加密结果前四位作为MAC值::" + tString.substring(0, 8));
		}

		// 转换成二进制进入包
		return dealStr2BINARY(tString.substring(0, 8));
	}

	/**
	 * 验证IP
	 * 
	 * @param ip
	 * @return
	 */
	public static boolean verifyIP(String ip) {
		boolean b = true;
		if ((ip != null) && (!"".equals(ip))) {

			// split drops trailing empty parts, so "1.2.3." has 3 parts and fails.
			String[] ips = ip.split("\\.");
			int num = ips.length;
			if (num == 4) {
				int j;
				for (j = 0; j < num; j++) {
					String x = ips[j]; // 一个一个验证
					if (!checkNum(x) || x.length() > 3) {
						j = -1;
						break;
					} else {
						// An empty part such as in "1..2.3" passes checkNum, so it is rejected
						// here.
						if (x.length() < 1) {
							return false;
						}
					}

				}
				return j != -1;
			} else {
				b = false;
			}
		} else {
			b = false;

		}
		return b;
	}

	/**
	 * 将16进制的 字符串转换成byte数组
	 * 
	 * @param hexString
	 * @return
	 */
	public static byte[] hexString2ByteArray(String hexString) {
		int length = hexString.length();
		// An odd length returns null; a non-hex pair makes parseInt throw NumberFormatException.
		if (length % 2 != 0) {
			return null;
		}
		int step = 2;
		byte[] b = new byte[length / step];
		String value;
		int result;
		for (int i = 0; i < length; i += step) {
			value = hexString.substring(i, i + step);
			// "0aFF" gives {0x0A, (byte)0xFF}; an empty string gives an empty array.
			result = Integer.parseInt(value, 16);
			b[i / step] = (byte) result;
		}
		return b;
	}

	/**
	 * 对十六进制字符串对应的字节计算摘要，返回大写的十六进制字符串
	 * 
	 * @param input
	 * @return
	 */
	public static String upMD5(String input) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("");
			// The input is hex text, so its decoded bytes are hashed, not its chars.
			md5.update(hexString2ByteArray(input));
			byte[] byteArray = md5.digest();
			StringBuffer md5StrBuff = new StringBuffer("");
			for (int i = 0; i < byteArray.length; i++) {
				int num = byteArray[i];
				// Maps a signed byte to 0..255 and pads below 16, so each byte becomes two hex
				// digits: -1 gives "FF", 10 gives "0A".
				if (num < 0) {
					num += 256;
				}
				if (num < 16) {
					md5StrBuff.append("0");
				}
				md5StrBuff.append(Integer.toHexString(num));
			}
			return md5StrBuff.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 是否有网络连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isConnect(Context context) {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				// True only when an active network exists, reports connected, and is in state
				// CONNECTED; any exception, e.g. a null context, is logged and gives false.
				if (info != null && info.isConnected()) {
					// 判断当前网络是否已经连接
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {

			Log.v("error", e.toString());
		}
		return false;
	}

	/**
	 * 将一个keyset按照大小排序拼装成字符串
	 * 
	 * @param hashmap
	 * @return
	 */
	public static String map2Str(Map<Integer, String> hashmap) {

		if (hashmap == null) {
			return "";
		}
		Set<Integer> tags = hashmap.keySet();
		Integer[] tagArray = new Integer[tags.size()];
		tags.toArray(tagArray);
		// 从小到大进行排列

		int size = tagArray.length;
		int temp = 0;
		// An exchange sort puts tags in ascending order, so 0x5F2A comes before 0x9F02 whatever
		// the map's own order is.
		for (int i = 0; i < size - 1; i++) {
			int j = i + 1;
			while (j < size) {
				if (tagArray[i] > tagArray[j]) {
					temp = tagArray[i];
					tagArray[i] = tagArray[j];
					tagArray[j] = temp;
				}
				j++;
			}
		}
		String hexString = "";
		String tem = "";
		// Each tag and its value are packed by PackageOrder.packagingTLV and appended in sorted
		// order; an empty map gives "".
		for (int i = 0; i < size; i++) {
			tem = hashmap.get(tagArray[i]);
			tem = PackageOrder.packagingTLV(tagArray[i], tem);
			hexString = hexString + tem;
		}
		return hexString;

	}

	/**
	 * 逐个字符校验字符串
	 * 
	 * @param src
	 * @return
	 */
	public static boolean checkHexStr(String src) {
		boolean flag = true;
		Pattern p = Pattern.compile("");
		char[] cc = src.toCharArray();
		int size = cc.length;
		Matcher m;
		// Each char is tested alone against p, and any match returns false; an empty string
		// returns true.
		for (int i = 0; i < size; i++) {
			m = p.matcher(cc[i] + "");
			if (m.find()) {// 出现非法字符
				return false;
			}
		}
		return flag;
	}

	/**
	 * 验证字符串是不是数字类型金额格式
	 * 
	 * @param src
	 * @return
	 */
	public static boolean checkNumIsMoney(String src) {
		boolean flag = true;
		// Only digits and '.' are allowed, each char on its own, so "1.2.3" and "" return true and
		// "1,000" returns false.
		Pattern p = Pattern.compile("[^0-9.]");
		char[] cc = src.toCharArray();
		int size = cc.length;
		Matcher m;
		for (int i = 0; i < size; i++) {
			m = p.matcher(cc[i] + "");
			if (m.find()) {// 出现非数字，则不是数字类型金额格式
				return false;
			}
		}
		return flag;
	}

	/**
	 * 逐个字符校验字符串
	 * 
	 * @param src
	 * @return
	 */
	public static boolean checkNumOrZ(String src) {
		boolean flag = true;
		// Same per-char scheme as checkHexStr: any char that matches p gives false, and an empty
		// string gives true.
		Pattern p = Pattern.compile("");
		char[] cc = src.toCharArray();
		int size = cc.length;
		Matcher m;
		for (int i = 0; i < size; i++) {
			m = p.matcher(cc[i] + "");
			if (m.find()) {// 出现非法字符
				return false;
			}
		}
		return flag;
	}

	/**
	 * 验证字符串是不是纯数字
	 * 
	 * @param src
	 * @return
	 */
	public static boolean checkNum(String src) {
		boolean flag = true;
		// An empty string returns true, which is why verifyIP checks for empty parts itself; "-1"
		// returns false.
		Pattern p = Pattern.compile("[^0-9]");
		char[] cc = src.toCharArray();
		int size = cc.length;
		Matcher m;
		for (int i = 0; i < size; i++) {
			m = p.matcher(cc[i] + "");
			if (m.find()) {// 出现非数字，则不是纯数字型
				return false;
			}
		}
		return flag;
	}

	/**
	 * TLV解析对端过来的Str解析成TLV类
	 * 
	 * @param bytes
	 * @return
	 */
	public static ArrayList<TLVModel> praseTLVStr(byte[] bytes) {
		try {
			char tag;
			// tag2 keeps its previous value when a later tag is one byte; TLen (1 or 2) says
			// whether tag2 belongs to that entry.
			char tag2 = 0;
			ArrayList<TLVModel> tlvModels = new ArrayList<TLVModel>();
			int strLen = bytes.length;
			int curIndex = 0;
			int addLen = 0;
			while (curIndex < strLen) {
				addLen = 1;
				tag = (char) ((char) bytes[curIndex++] & 0xff);
				// 如果是双字节标签,5f 9f df
				if (tag == 0x5f || tag == 0x9f || tag == 0xdf) {
					addLen = 2;
					tag2 = (char) ((char) bytes[curIndex++] & 0xff);
				}
				// 没有剩余的数据了吗？
				if (curIndex >= strLen) {
					showLogE("DCCharUtils", "strLen::" + strLen + ">>>curIndex::"
							+ curIndex);
					tlvModels = null;
					break;
				}
				// 获取长度字节
				int len = byte2char(bytes[curIndex++]);
				// 0x81 means the length is in the next byte, 0x82 means it is in the next two
				// bytes, big-endian; other values are the length itself. Reading past the end
				// throws, and the catch returns null.
				if (len == 0x81) {
					len = byte2char(bytes[curIndex++]);
				} else if (len == 0x82) {
					len = (byte2char(bytes[curIndex++]) << 8)
							+ byte2char(bytes[curIndex++]);
				}

				if (AFConstant.isDebug) {
					showLogD("DCCharUtils",
							"" + Integer.toHexString(tag)
									+ "" + len);
				}

				// curIndex is moved past the value first, so the check below rejects any value
				// running past the end, and the copy starts at curIndex - len.
				curIndex += len;
				if (curIndex > strLen) {
					showLogE("DCCharUtils", "strLen::" + strLen + ">>>curIndex::"
							+ (curIndex - len) + ">>>len::" + len);
					tlvModels = null;
					break;
				}
				byte[] tb = new byte[len];
				System.arraycopy(bytes, curIndex - len, tb, 0, len);
				// The value is stored as uppercase hex. Bytes 9F 02 02 12 34 give tag 0x9F, tag2
				// 0x02, TLen 2, length 2 and value "1234".
				String dada = showResult16Str(tb);
				if (AFConstant.isDebug) {
					showLogD("DCCharUtils", "" + dada);
				}
				TLVModel tlvModel = new TLVModel();
				tlvModel.setTLen(addLen);
				tlvModel.setTag(tag);
				tlvModel.setTag2(tag2);
				tlvModel.setLen(len);
				tlvModel.setValue(dada);
				tlvModels.add(tlvModel);
			}
			// An empty array gives an empty list, and a null array returns null through the catch.
			return tlvModels;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将字节数组中指定区间格式化为大写字符串
	 * 
	 * @param hex
	 * @param start
	 * @param len
	 * @return
	 */
	public static String toHexCode(byte[] hex, int start, int len) {
		// Formats hex[start] through hex[start + len - 1] with String.format and uppercases each
		// piece; the range must lie inside the array or an index exception is thrown. Capacity is
		// sized from the whole array, not len.
		StringBuilder s = new StringBuilder(hex.length * 2);
		String temstr;
		for (int i = start; i < start + len; i++) {
			temstr = String.format("", hex[i]);
			s.append(temstr.toUpperCase());
		}
		return s.toString();
	}

	/**
	 * Returns a new array in reverse order and leaves the input unchanged: {1, 2, 3} gives {3, 2,
	 * 1}.
	 */
	public static byte[] reverse(byte[] array) {
		byte[] avsc = new byte[array.length];
		for (int i = 0; i < array.length; i++) {
			avsc[array.length - (i + 1)] = array[i];
		}
		return avsc;
	}

	/**
	 * 根据debug模式决定是否输出日志
	 */
	public static void showLog(String tag, String msg) {
		// Same as showLogD: nothing is logged unless AFConstant.isDebug is true.
		if (AFConstant.isDebug) {
			Log.d(tag, msg);
		}
	}

	public static void showLogV(String tag, String msg) {
		if (AFConstant.isDebug) {
			Log.v(tag, msg);
		}
	}

	public static void showLogD(String tag, String msg) {
		if (AFConstant.isDebug) {
			Log.d(tag, msg);
		}
	}

	public static void showLogI(String tag, String msg) {
		if (AFConstant.isDebug) {
			Log.i(tag, msg);
		}
	}

	public static void showLogW(String tag, String msg) {
		if (AFConstant.isDebug) {
			Log.w(tag, msg);
		}
	}

	public static void showLogE(String tag, String msg) {
		if (AFConstant.isDebug) {
			Log.e(tag, msg);
		}
	}

	/**
	 * 将字符串的每个字符转换成十六进制编码
	 * 
	 * @param string
	 * @return
	 */
	public static String string2Unicode(String string) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < string.length(); i++) {
			// Each char's hex code is appended with no padding or separator, lowercase, so "A\n"
			// gives "41a" and '中' gives "4e2d"; the output can't be split back into chars
			// unambiguously.
			sb.append(Integer.toHexString(string.charAt(i)));
		}
		return sb.toString();
	}

}
