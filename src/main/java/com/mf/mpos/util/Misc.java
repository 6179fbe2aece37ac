/*
 * Static helpers for byte arrays, strings and numbers. Amounts in hundredths are shown with two
 * decimals, strings are converted to and from GBK bytes, hex text is packed to and from bytes, and
 * C-style memcpy, memset and memcmp work at offsets within arrays. Most higher-level helpers rest
 * on memcpy, which clips each copy to what fits in both arrays, and on StrSubString, which returns
 * an empty string instead of throwing. The length-prefixed (LLxx) builders write their length
 * through int2hex and asc2hex. The TLV parsers fill EmvTlvData objects by calling tlvParseTag and
 * then tlvParseData, advancing an offset past the tag, the length field and the value.
 */
package com.mf.mpos.util;

import android.annotation.SuppressLint;
import android.media.SoundPool;
import android.util.Log;

import com.mf.mpos.pub.EmvTlvData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

/**
 * Every method is static and works only on its arguments.
 */
@SuppressLint("DefaultLocale")
public class Misc {

    private static String LOG_TAG = "pub.misc";
    private static SoundPool soundPool = null;
    private static int card_index = 0;
    private static int ic_card_init = 0;

    /**
     * The value is read as hundredths, so 12345 gives "123.45". String.format uses the default
     * locale, so the decimal separator can differ between devices.
     */
    public static String AmountToShow(long amount) {
        return String.format("%.2f", (amount / 100.0));
    }

    /**
     * Text that fails to parse, including null, falls back to zero, so "abc" shows as "0.00".
     */
    public static String AmountToShow(String amt) {
        long amount = 0;
        try {
            amount = Long.parseLong(amt);
        } catch (Exception e) {

        }
        return AmountToShow(amount);
    }

    /**
     * Parses the len characters starting at offset. Unlike the one-argument form, a non-numeric or
     * out-of-range slice throws NumberFormatException, because StrSubString gives "" and parseLong
     * rejects it.
     */
    public static String AmountToShow(String amt, int offset, int len) {
        long amount = Long.parseLong(Misc.StrSubString(amt, offset, offset + len));
        return AmountToShow(amount);
    }


    /**
     * 字符串转字节数组
     */
    public static byte[] StrToBytes(String str) {
        // An empty string returns null rather than an empty array. Every non-empty string is
        // encoded as GBK.
        if (str.length() > 0) {
            try {
                byte[] b = str.getBytes("GBK");
                return b;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }


    public static String BytesToStr(byte[] bytes) {
        // Null yields an empty string.
        return bytes == null ? "" : BytesToStr(bytes, 0, bytes.length);
    }


    // 默认按GBK解码
    public static String BytesToStr(byte[] bytes, int off, int len) {
        return BytesToStr(bytes, off, len, "GBK");
    }

    public static String BytesToStr(byte[] bytes, int off, int len, String encode) {
        // A zero or negative length returns an empty string before any copying.
        if (len <= 0) {
            return "";
        }
        // getByteArray copies through memcpy, which clips at the source end. A slice running past
        // the array therefore leaves zero bytes at the end of the decoded text.
        bytes = getByteArray(bytes, off, len);
        try {
            return new String(bytes, encode);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }


    // JNI字节转STRING
    public static String BytesToStrByJni(byte[] data) {
        // Decodes as UTF-8 up to the first zero byte, reading the array as a C-style terminated
        // string. With no zero byte the whole array is used, and {0x41,0x42,0x00,0x43} gives "AB".
        int i = 0;
        for (i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                break;
            }
        }
        return BytesToStr(data, 0, (i >= data.length) ? data.length : i, "UTF8");
    }

    // JNI字节转STRING,使用GBK,长度maxLength
    public static String BytesToStrByJniGBK(byte[] data, int offset, int maxLength) {
        // Scans at most maxLength bytes from offset, so the result is bounded even without a
        // terminator. The array must hold offset + maxLength bytes unless a zero byte comes
        // earlier, otherwise indexing throws.
        int i = 0;
        for (i = 0; i < maxLength; i++) {
            if (data[offset + i] == 0) {
                break;
            }
        }
        return BytesToStr(data, offset, (i < maxLength) ? i : maxLength, "GBK");
    }


    /**
     * 字符串转JNI字节数组
     */
    public static byte[] StrToJniBytes(String str) {
        // Returns the GBK bytes plus one trailing zero, so native code can read the result as a
        // terminated string. If the encoding fails, a single zero byte (an empty terminated
        // string) is returned.
        try {
            byte[] byBuf = str.getBytes("GBK");
            byte[] bytes = new byte[byBuf.length + 1];
            memset(bytes, (byte) 0, bytes.length);
            memcpy(bytes, byBuf, byBuf.length);
            return bytes;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new byte[]{0};
        }
    }

    /**
     * Concatenates the arrays into a buffer of bLen bytes, advancing by the count memcpy returns.
     * Parts beyond bLen are cut off, and a short total leaves zero padding. For example, bLen 5
     * with {1,2} and {3,4,5,6} gives {1,2,3,4,5}.
     */
    public static byte[] bytecat(int bLen, byte[]... bytes) {
        byte[] b = new byte[bLen];
        int off = 0;
        for (byte[] s : bytes) {
            off += memcpy(b, off, s, 0, s.length);
        }
        return b;
    }


    /**
     * 字节数组转整形
     */
    public static int BytesToInt(byte[] bytes, int off, int len) {
        // Reads len bytes as an unsigned big-endian number, so {0x01,0x02} gives 258. With more
        // than four bytes the int arithmetic keeps only the low 32 bits.
        int value = 0;
        for (int i = 0; i < len; i++) {
            int ch = bytes[off + i];
            if (ch < 0) {
                ch += 256;
            }
            value *= 256;
            value += ch;
        }
        return value;
    }


    /**
     * 拷贝内存数组
     */
    public static byte[] getByteArray(byte[] bytes, int off, int len) {
        // The result always has len bytes. If the source holds fewer than off + len bytes, the
        // rest stays zero because memcpy clips.
        byte[] newbytes = new byte[len];
        memcpy(newbytes, 0, bytes, off, len);
        return newbytes;
    }

    @SuppressLint("DefaultLocale")
    public static byte[] getByteArray(byte[] bytes, int off) {
        return getByteArray(bytes, off, bytes.length - off);
    }

    /**
     * 两个内存数组异或
     */
    public static void XorBytes(byte[] target, int target_offset, byte[] source, int source_offset, int len) {
        // XORs len bytes of source into target in place. Unlike memcpy, nothing is clipped or
        // caught, so both ranges must exist or ArrayIndexOutOfBoundsException propagates.
        for (int i = 0; i < len; i++) {
            target[target_offset + i] ^= source[source_offset + i];
        }
    }

    // 两个数组比较,参数都是字节数组
    public static int memcmp(byte[] bt1, byte[] bt2, int len) {
        return memcmp(bt1, 0, bt2, 0, len);
    }

    // 两个数组比较,参数都是字节数组
    public static int memcmp(byte[] b1, int off1, byte[] b2, int off2, int len) {
        // Compares bytes as signed Java values, so 0x80 sorts below 0x7F. Returns 1 or -1 at the
        // first difference, or 0 if none. Any exception, such as an index past either array, is
        // printed and reported as -1.
        try {
            int ret;
            for (int i = 0; i < len; i++) {
                if (b1[i + off1] > b2[i + off2]) {
                    ret = 1;
                    return ret;
                } else if (b1[i + off1] < b2[i + off2]) {
                    ret = -1;
                    return ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    public static int memcmp(byte[] bt, int offset, String str, int len) {
        // The string is GBK-encoded before comparing.
        return memcmp(bt, offset, StrToBytes(str), 0, len);
    }

    // 从off开始查找子数组,找不到返回0
    public static int FindStrInString(byte[] src, int off, byte[] target) {
        // The cheap first-byte test skips most positions before the full memcmp runs. A match at
        // offset zero and no match both return 0, so the two cases share one result.
        for (; off < src.length; off++) {
            if (src[off] == target[0] && memcmp(target, 0, src, off, target.length) == 0) {
                return off;
            }
        }
        return 0;
    }

    // 数组拷贝
    public static int memcpy(byte[] desbt, byte[] srcbt, int len) {
        return memcpy(desbt, 0, srcbt, 0, len);
    }

    // 数组拷贝
    public static int memcpy(byte[] desbt, int desoff, byte[] srcbt, int srcoff, int len) {


        try {

            // Clips len first to the room left in the destination and then to what the source
            // holds, so the copy stays inside both arrays. The clipped count is returned, which
            // lets bytecat and byte2LLxx advance their offsets.
            if (len > (desbt.length - desoff)) {
                len = desbt.length - desoff;
            }
            if (len > (srcbt.length - srcoff)) {
                len = srcbt.length - srcoff;
            }

            for (int i = 0; i < len; i++) {
                desbt[desoff + i] = srcbt[srcoff + i];
            }
        } catch (Exception e) {
            // Exceptions, such as a null array or a negative offset, are printed and swallowed.
            // The len computed so far is still returned.
            e.printStackTrace();
        }
        return len;
    }

    public static int memcpy(byte[] desbt, int desoff, String str, int len) {
        return memcpy(desbt, desoff, StrToBytes(str), 0, len);
    }

    // 数组赋值,规定长度
    public static void memset(byte[] desbt, int val, int len) {
        // Writes len bytes from index 0.
        memset(desbt, 0, val, len);
    }

    // 数组赋值,规定长度
    public static void memset(byte[] desbt, int desoff, int val, int len) {
        // Only the low eight bits of val are stored. An index past the end stops the fill with
        // earlier bytes already set, because the exception is caught.
        try {
            for (int i = 0; i < len; i++) {
                desbt[i + desoff] = (byte) (val & 0xFF);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 数组移动
     */
    public static void memmove(byte[] desbt, int desoff, byte[] srcbt, int srcoff, int len) {
        // Copies forward one byte at a time through memcpy. This matches a true move only when the
        // ranges do not overlap or the destination lies before the source.
        memcpy(desbt, desoff, srcbt, srcoff, len);
    }

    public static String hex2asc(byte[] hex) {
        if (hex == null) {
            return "";
        } else {
            // Produces two uppercase hex digits per byte.
            return hex2asc(hex, hex.length * 2, 0);
        }
    }

    /**
     * Formats the first (len + 1) / 2 bytes as uppercase hex, then keeps len digits. With an odd
     * len and flag 1 the leading digit is dropped, otherwise the trailing one. For {0x01,0x23}
     * with len 3, flag 0 gives "012" and flag 1 gives "123".
     */
    public static String hex2asc(byte[] hex, int len, int flag) {
        String str = "";
        String strnew = "";
        for (int i = 0; i < ((len + 1) / 2); i++) {
            int ch = hex[i];
            ch = ch & 0xff;
            strnew = Integer.toHexString(ch).toUpperCase();
            if (strnew.length() == 1) {
                strnew = "0" + strnew;
            }
            str = str + strnew;
            strnew = "";
        }
        int offset = 0;
        if (((len & 1) == 1) && (flag == 1)) {
            offset = 1;
        }
        return StrSubString(str, offset, offset + len);

    }

    public static int hex2asc(byte[] hex, int len, int flag, byte[] asc, int offset) {
        // Returns the number of ASCII bytes written. It returns -1 when the hex text is empty, for
        // example len 0, because StrToBytes gives null for "".
        byte[] ascbt = StrToBytes(hex2asc(hex, len, flag));
        if (ascbt != null) {
            memcpy(asc, offset, ascbt, 0, ascbt.length);
            return ascbt.length;
        }
        return -1;
    }

    public static int hex2asc(byte[] hex, int off, int len, int flag, byte[] asc, int off_dest) {
        // len counts hex digits but is also passed as the byte count to copy, so the copy holds at
        // least the (len + 1) / 2 bytes that get formatted.
        byte[] hex1 = getByteArray(hex, off, len);
        return hex2asc(hex1, len, flag, asc, off_dest);
    }

    public static String hex2asc(byte[] hex, int off, int len, int flag) {
        byte[] hex1 = getByteArray(hex, off, len);
        return hex2asc(hex1, len, flag);
    }

    public static String hex2asc(byte[] hex, int len, int flag, boolean bFillF) {
        // With bFillF set, one trailing F is removed, so "12345F" becomes "12345".
        String str = hex2asc(hex, len, flag);
        if (bFillF) {
            str = removef(str);
        }
        return str;
    }

    /*
     * 字符串末尾是"F"时删除该字符
     */
    public static String removef(String str) {
        String str1;
        // Removes at most one character, and only an uppercase F.
        if (str.endsWith("F")) {
            int i = str.length();
            str1 = StrSubString(str, 0, i - 1);
            return str1;
        }
        return str;
    }

    /**
     * Packs hex text two digits per byte. An odd len is padded with a 0 in front when flag is 1,
     * otherwise at the end. So "123" with len 3 gives {0x01,0x23} with flag 1 and {0x12,0x30} with
     * flag 0.
     */
    public static byte[] asc2hex(String str, int len, int flag) {
        String data;
        if ((len % 2) == 1) {
            if (flag == 1) {
                data = "0" + str;
            } else {
                data = str + "0";
            }
        } else {
            data = str;
        }
        // The result holds (len + 1) / 2 bytes. A digit pair that fails to decode, or falls past
        // that size, is logged and leaves its byte zero.
        byte[] word = new byte[((len + 1) / 2 * 2) / 2];
        for (int i = 0; i < data.length(); i += 2) {
            String str1 = StrSubString(data, i, i + 2);
            try {
                word[i / 2] = Integer.decode("0x" + str1).byteValue();
            } catch (Exception e) {
                Log.v("error", "asc2hex error");
            }
        }
        return word;
    }

    public static byte[] asc2hex(String str, int off, int len, int flag) {
        String str1 = StrSubString(str, off, off + len);
        return asc2hex(str1, len, flag);
    }


    public static int asc2hex(byte[] bt1, int desoff, byte[] srcbt, int len) {
        String str = BytesToStr(bt1);
        byte[] desbt = asc2hex(str, desoff, len);
        memcpy(srcbt, 0, desbt, 0, desbt.length);
        return desoff;
    }

    public static int asc2hex(byte[] bt1, int desoff, String src, int srcoff, int len) {
        // Packs len hex digits of src starting at srcoff, padding an odd len at the end. Writes
        // them at desoff and returns the number of bytes written.
        byte[] srcbt = asc2hex(src, srcoff, len, 0);
        memcpy(bt1, desoff, srcbt, 0, srcbt.length);
        return srcbt.length;
    }

    public static int asc2hex(byte[] srcbt, int srcoff, int len, byte[] desbt, int flag) {
        // Output always starts at desbt[0]. The return value is len, the count of hex digits
        // consumed, not the number of bytes written.
        byte[] newbt = asc2hex(BytesToStr(srcbt, srcoff, len), len, flag);
        memcpy(desbt, 0, newbt, 0, newbt.length);
        return len;
    }

    // 截取子串,len为结束下标,小于0时截到末尾
    public static String StrSubString(String str, int off, int len) {
        try {
            // A negative len takes the rest of the string. Any out-of-range index or a null string
            // gives "" instead of an exception.
            return (len >= 0) ? str.substring(off, len) : str.substring(off);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    // 整数转BCD字节数组,flag为0时末尾补0,否则前面补0
    public static byte[] int2hex(int val, int len, int flag) {
        // Writes the decimal digits of val as BCD in len bytes. With a non-zero flag the digits
        // are zero-padded in front, so val 34 with len 2 gives {0x00,0x34}. With flag 0 the digits
        // come first and the remaining bytes stay zero, giving {0x34,0x00}.
        String str = String.valueOf(val);
        if (str.length() < (len * 2)) {
            if (flag != 0x00) {
                str = String.format("%0" + (len * 2) + "d", val);
            } else {
                for (int i = 0; i < (len * 2 - str.length()); i++) {
                    str += "0";
                }
            }
        }
        return asc2hex(str, len * 2, flag);
    }

    /*
     * 字符串转LLxx字节数组
     */
    public static byte[] Str2LLxx(String str) {
        // Encodes the string as GBK and prefixes its byte count as two BCD bytes. An empty string
        // gives just {0x00,0x00}, because StrToBytes returns null for it.
        return byte2LLxx(StrToBytes(str));
    }

    /**
     * LLxx转字节数组,2字节长度，如0034
     */
    public static byte[] LLxx2Byte(byte[] ibyte) {
        return LLxx2Byte(ibyte, 0);
    }


    /**
     * Reads a two-byte BCD length, then copies that many bytes from off + 2. For example,
     * {0x00,0x34,...} formats as "0034" and parses as 34. A length byte holding A-F fails the
     * decimal parse and gives an empty array. Fewer data bytes than stated leave trailing zeros.
     */
    public static byte[] LLxx2Byte(byte[] ibyte, int off) {
        byte[] re = {};
        if (ibyte == null) {
            return re;
        }
        if (ibyte.length < off + 2) {
            return re;
        }
        String str = String.format("%02x%02x", ibyte[off], ibyte[off + 1]);
        int len = 0;
        try {
            len = Integer.parseInt(str);
            re = new byte[len];
            memcpy(re, 0, ibyte, off + 2, len);
        } catch (NumberFormatException e) {
            return re;
        }
        return re;
    }


    public static int byteToInt(byte b) {
        // Maps a signed byte to 0-255, so (byte) 0xF0 gives 240.
        return (int) (b < 0 ? (b + 256) : b);
    }

    /*
     * 字符填充
     */
    // ==============字符串====字节数组=================================================
    /*
     * str：字符串
     * fillbyte：填充字符
     * len：字符串长度
     * flag：0：向前追加   1：向后追加
     */
    public static String fillstr(String str, String fillbyte, int len, int flag) {
        // Lengths are counted in GBK bytes, so a Chinese character counts as two. The pad is added
        // whole until the length reaches len, so a multi-byte pad can overshoot: "7" with "ab" to
        // 4 and flag 0 gives "abab7". An empty pad leaves the string unchanged.
        int slen = ObjectToBytes(str).length;
        int flen = ObjectToBytes(fillbyte).length;
        while (slen < len && flen > 0) {
            if (flag == 0) {
                str = fillbyte + str;
            } else {
                str += fillbyte;
            }
            slen += flen;
        }
        return str;
    }

    public static String fillstr(int val, String fillbyte, int len, int flag) {
        String str = String.valueOf(val);
        return fillstr(str, fillbyte, len, flag);
    }

    public static String fillstr(long val, String fillbyte, int len, int flag) {
        String str = String.valueOf(val);
        return fillstr(str, fillbyte, len, flag);
    }


    /**
     * 获取交易时间
     */
    public static String get_date_time(String type) {
        // type is a SimpleDateFormat pattern applied to the current time in the default time zone.
        // An invalid pattern throws IllegalArgumentException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(type);
        Calendar calendar = Calendar.getInstance();
        Date date = new Date(calendar.getTimeInMillis());
        String nowTime = simpleDateFormat.format(date);
        return nowTime;
    }

    /**
     * LL xx
     *
     * @param valbyte 数值字节数组
     * @return 返回数据域结构：LL len xx value（数值字节数组对应的LL长度）
     */

    public static byte[] byte2LLxx(byte[] valbyte) {
        // Prefixes valbyte with its length as two BCD bytes, using int2hex with front zero
        // padding. A 3-byte input gives {0x00,0x03,...}, and null gives only {0x00,0x00}.
        byte[] valByte;
        if (valbyte != null) {
            valByte = new byte[valbyte.length + 2];
            memcpy(valByte, int2hex(valbyte.length, 2, 1), 2);
            memcpy(valByte, 2, valbyte, 0, valbyte.length);
        } else {
            valByte = new byte[2];
            memcpy(valByte, int2hex(0, 2, 1), 2);
        }
        return valByte;
    }

    /**
     * The prefix states len whatever valbyte's size. memcpy clips, so a shorter valbyte leaves
     * trailing zeros, and null leaves all len data bytes zero.
     */
    public static byte[] byte2LLxx(byte[] valbyte, int len) {
        byte[] valByte;
        valByte = new byte[len + 2];
        memcpy(valByte, int2hex(len, 2, 1), 2);
        if (valbyte != null) {
            memcpy(valByte, 2, valbyte, 0, len);
        }
        return valByte;
    }


    /**
     * @param valbyte 可变数量参数数组
     * @return 返回数据域结构：LL len xx{A[n]}+..+A{n}
     */
    public static byte[] byte2LLxx(int len, byte[]... valbyte) {
        // The prefix states len, and the parts follow it in order. memcpy returns 2 for the
        // prefix, which starts the running offset, and bytes beyond len are cut off.
        byte[] valByte;
        valByte = new byte[2 + len];
        int off = memcpy(valByte, int2hex(len, 2, 1), 2);
        //动态参数数组添加
        for (byte[] val : valbyte) {
            off += memcpy(valByte, off, val, 0, val.length);
        }
        return valByte;
    }

    public static void Sleep(long sleeptime) {
        try {
            // An interrupt is printed and swallowed, and the sleep simply ends early.
            Thread.sleep(sleeptime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    //复制单个文件
    public static Boolean copyFile(String oldPath, String newPath) {
        // Returns true only after the whole file has been written. A missing source returns false
        // without creating the target, and any I/O error is printed and also gives false.
        Boolean bSuc = false;
        try {
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                fs.flush();
                fs.close();
                inStream.close();
                bSuc = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSuc;
    }

    //复制整个文件夹内容
    public static Boolean copyFolder(String oldPath, String newPath) {
        Boolean bSuc = false;
        try {
            (new File(newPath)).mkdirs(); //如果文件夹不存在  则建立新文件夹
            File oldDir = new File(oldPath);
            String[] file = oldDir.list();
            File temp = null;
            for (int i = 0; i < file.length; i++) {
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + file[i]);
                } else {
                    temp = new File(oldPath + File.separator + file[i]);
                }

                if (temp.isFile()) {
                    FileInputStream input = new FileInputStream(temp);
                    FileOutputStream output = new FileOutputStream(newPath + "/" + (temp.getName()).toString());
                    byte[] buffer = new byte[1024 * 5];
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                // The recursive call's result is not checked, so only an exception at this level
                // makes the result false.
                if (temp.isDirectory()) {//如果是子文件夹
                    copyFolder(oldPath + "/" + file[i], newPath + "/" + file[i]);
                }
            }
            bSuc = true;
        } catch (Exception e) {
        }
        return bSuc;
    }

    // test type is String
    public static boolean contains(String[] items, String s) {
        // Calls equals on s, so a null s throws while null entries just fail to match.
        boolean isin = false;
        for (int i = 0; i < items.length; i++) {
            if (s.equals(items[i]) == true) {
                return true;
            }
        }
        return isin;
    }

    public static byte[] getMapbytes(HashMap<String, byte[]> spaceMap, byte[] tag) {
        // Looks the value up by the tag's uppercase hex text, the same key form tlv2Map builds.
        String tagstr = Misc.hex2asc(tag);
        return spaceMap.get(tagstr);
    }

    /**
     * @param objtp Object类型,可以是 String Integer 字节数组
     * @return 统一转化成字节数组返回
     */
    public static byte[] ObjectToBytes(Object objtp) {

        // Dispatches on the simple class name. A String becomes GBK bytes, a byte[] is returned
        // itself, and an Integer becomes four big-endian bytes, so 258 gives {0,0,1,2}. Any other
        // type gives an empty array.
        if (objtp == null) {
            return new byte[0];
        }
        String typestr = objtp.getClass().getSimpleName();
        if (typestr.compareTo("String") == 0) {
            String str = (String) objtp;
            try {
                return str.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return new byte[0];
            }
        } else if (typestr.compareTo("byte[]") == 0) {
            return (byte[]) objtp;
        } else if (typestr.compareTo("Integer") == 0) {
            Integer sint = (Integer) objtp;
            byte[] bval = new byte[4];
            Int2ToByte(sint, bval, 0, bval.length);
            return bval;

        }
        return new byte[0];
    }

    /**
     * @param objtp 可以是 String Integer Long 字节数组
     * @return 统一转化成String返回
     */
    public static String ObjectToString(Object objtp) {
        // Byte arrays are decoded as GBK. Types other than String, byte[], Integer and Long give
        // "".
        if (objtp == null) {
            return "";
        }
        String typestr = objtp.getClass().getSimpleName();
        if (typestr.compareTo("String") == 0) {
            String str = (String) objtp;
            return str;
        } else if (typestr.compareTo("byte[]") == 0) {
            return Misc.BytesToStr((byte[]) objtp);
        } else if (typestr.compareTo("Integer") == 0) {
            Integer sint = (Integer) objtp;
            return sint.toString();
        } else if (typestr.compareTo("Long") == 0) {
            Long sint = (Long) objtp;
            return sint.toString();
        } else {
            return "";
        }

    }


    /**
     * 信用卡号码*替换
     */
    public static String ConvertBankCardFormat(String cardnum) {
        // Keeps the first six and last four characters and replaces the rest with '*', so
        // "6222021234567890" becomes "622202******7890". Input shorter than ten characters gives
        // "".
        byte[] cardbyte = cardnum.getBytes();
        int len = cardbyte.length;
        if (len < 10)
            return "";
        for (int i = 6; i < len - 4; i++) {
            cardbyte[i] = '*';
        }
        return Misc.BytesToStr(cardbyte);
    }

    /*
     * 格式化日期
     *  120308 to 2012/03/08
     */
    public static String Ex_ConvertDate(String date) {
        // Any length other than six returns "". The digits are not checked, and the year always
        // gets the prefix 20.
        if (date.length() != 6) {
            return "";
        }
        String year = "20" + StrSubString(date, 0, 2) + "/";
        String month = year + StrSubString(date, 2, 4) + "/";
        String day = month + StrSubString(date, 4, 6);
        return day;
    }

    /*
     * 格式化时间
     *  120308 to 12:03:08
     */
    public static String Ex_ConvertTime(String time) {
        // Any length other than six returns "". The parts are joined as given, without range
        // checks.
        if (time.length() != 6) {
            return "";
        }

        String hour = StrSubString(time, 0, 2) + ":";
        String minute = hour + StrSubString(time, 2, 4) + ":";
        String second = minute + StrSubString(time, 4, 6);
        return second;
    }


    /**
     * 格式化显示金额
     */
    public static String FormatAmountToShow(String amt) {
        // Same rule as AmountToShow: unparseable text shows as "0.00".
        long amount = 0;
        try {
            amount = Long.parseLong(amt);
        } catch (Exception e) {

        }
        return FormatAmountToShow(amount);
    }

    public static String FormatAmountToShow(long amount) {
        return String.format("%.2f", (amount / 100.0));
    }

    public static String FormatAmountToShow(String amt, int offset, int len) {
        long amount = Long.parseLong(Misc.StrSubString(amt, offset, offset + len));
        return FormatAmountToShow(amount);
    }

    public static byte[] getBytesFill8(byte[] mdata) {
        // Rounds the length up to a multiple of eight and zero-pads, so 10 bytes become 16. An
        // empty input stays empty, and an exact multiple is copied unchanged.
        int len = ((mdata.length + 7) / 8) * 8;
        byte[] data8 = new byte[len];
        memset(data8, 0x00, len);
        memcpy(data8, mdata, data8.length);
        return data8;
    }


    public static void Int2ToByteLittleEndian(int val, byte[] b1, int off, int len) {
        // Writes the low len bytes of val least significant first, so 0x1234 with len 2 gives
        // {0x34,0x12}.
        byte[] bt = new byte[len];
        int val2 = val;
        for (int i = 0; i < len; i++) {
            bt[i] = (byte) (val2 % 256);
            val2 /= 256;
        }
        memcpy(b1, off, bt, 0, len);
    }

    public static void Int2ToByte(int val, byte[] b1, int off, int len) {
        // Same as the little-endian form but most significant byte first, so 0x1234 with len 2
        // gives {0x12,0x34}. ObjectToBytes uses this with len 4 to encode an Integer.
        byte[] bt = new byte[len];
        int val2 = val;
        for (int i = 0; i < len; i++) {
            bt[len - i - 1] = (byte) (val2 % 256);
            val2 /= 256;
        }
        memcpy(b1, off, bt, 0, len);
    }

    public static long Ex_BcdtoUint64(byte[] p, int Len) {
        // Reads Len packed BCD bytes as a decimal number, high nibble first. {0x12,0x34} builds 1,
        // 12, 123 and then 1234.
        long Counter = 0;
        int i;
        if (p == null) {
            return 0;
        }
        if (Len <= 0) {
            return Counter;
        }
        for (i = 0; i < Len; i++) {
            Counter = (Counter * 10) + (Misc.byteToInt(p[i]) / 16);
            Counter *= 10;
            Counter += (Misc.byteToInt(p[i]) % 16);
        }
        return Counter;
    }


    public static void traceHex(String homename, String prex, byte[] data) {
        traceHex(homename, prex, data, data.length);
    }

    public static void traceHex(String homename, String prex, int[] data, int len) {
        // Keeps only the low eight bits of each int before tracing.
        byte[] byData = new byte[len];
        for (int i = 0; i < len; i++) {
            byData[i] = (byte) data[i];
        }
        traceHex(homename, prex, byData, len);
    }

    /**
     * 跟踪16进制数据内容
     *
     * @param prex ：前缀字符串
     * @param data ：数据
     * @param len  ：数据长度
     */
    public static void traceHex(String homename, String prex, byte[] data, int len) {
        // Logs at info level under the tag homename: the prefix, a space, then two uppercase hex
        // digits per byte with no separators. Prefix "TX" with {0x0A,0xFF} logs "TX 0AFF".
        int ch, i;
        String str, hstr;
        hstr = prex + " ";
        for (i = 0; i < len; i++) {
            ch = data[i];
            if (ch < 0) {
                ch += 256;
            }
            str = Integer.toHexString(ch).toUpperCase();
            if (ch < 0x10) {
                str = "0" + str;
            }
            hstr += str;
        }
        if ((hstr != null)) {
            Log.i(homename, hstr);
        }
    }


    public static void Ex_Str_LongToChar12(byte[] datchar, long n) {
        // Zeroes up to the first 13 bytes of datchar, then writes the decimal digits of n from
        // index 0. Up to twelve digits leave a zero terminator within those 13 bytes.
        String str = String.valueOf(n);
        byte[] bfbcd = StrToBytes(str);
        memset(datchar, 0, 13);
        memcpy(datchar, bfbcd, bfbcd.length);
    }

    // 把TLV列表依次打包到buf中,返回打包后的偏移
    public static int packTlv(byte[] buf, int off, Vector<EmvTlvData> tlvs) {
        // Packs the elements in order and returns the offset just past the last one.
        int size = tlvs.size();
        for (int i = 0; i < size; i++) {
            EmvTlvData tlv = tlvs.get(i);
            off += packTlv(buf, off, tlv.tag, tlv.tagLen, tlv.data, tlv.dataLen);
        }
        return off;
    }

    public static int packTlv(byte[] buf, int off, byte[] tag, int tagLen, String value) {
        // The string is GBK-encoded, and null becomes an empty value.
        byte[] valbt = ObjectToBytes(value);
        return packTlv(buf, off, tag, tagLen, valbt, valbt.length);
    }

    /**
     * 打包一个TLV
     *
     * @return 打包的字节数, -1表示tag长度不符, -2表示数据过长
     */
    public static int packTlv(byte[] buf, int off, byte[] tag, int tagLen, byte[] value, int valueLen) {
        // Accepts a one-byte tag only when its low five bits are not all set, and a two-byte tag
        // only when they are, which matches what tlvParseTag reads back. 0x9F with tagLen 2
        // passes, while 0x9F with tagLen 1 returns -1.
        if (tagLen >= 1 && tagLen <= 2 && ((tag[0] & 0x1f) != 0x1f || tagLen == 2) && ((tag[0] & 0x1f) == 0x1f || tagLen == 1)) {
            memcpy(buf, off, tag, 0, tagLen);
            int lenOff = tagLen + off;
            int packLen;
            // Lengths below 128 fit in one byte. Larger lengths use a 0x81, 0x82 or 0x83 marker
            // followed by one, two or three big-endian length bytes, so a 300-byte value is
            // encoded as 82 01 2C.
            if (valueLen < 128) {
                buf[lenOff] = (byte) (valueLen & 0xff);
                memcpy(buf, lenOff + 1, value, 0, valueLen);
                packLen = valueLen + 1;
            } else if (valueLen >= 128 && valueLen <= 255) {
                buf[lenOff] = (byte) 0x81;
                buf[lenOff + 1] = (byte) (valueLen & 0xff);
                memcpy(buf, lenOff + 2, value, 0, valueLen);
                packLen = valueLen + 2;
            } else if (valueLen > 255 && valueLen <= 65535) {
                buf[lenOff] = (byte) 0x82;
                buf[lenOff + 1] = (byte) (0xff & valueLen >> 8);
                buf[lenOff + 2] = (byte) (valueLen & 0xff);
                memcpy(buf, lenOff + 3, value, 0, valueLen);
                packLen = valueLen + 3;
            } else {
                // Only lengths above 16777215, the three-byte maximum, return -2 here.
                if (valueLen <= 65535 || valueLen > 16777215) {
                    return -2;
                }
                buf[lenOff] = (byte) 0x83;
                buf[lenOff + 1] = (byte) (0xff & valueLen >> 16);
                buf[lenOff + 2] = (byte) (valueLen >> 8 & 0xff);
                buf[lenOff + 3] = (byte) (valueLen & 0xff);
                memcpy(buf, lenOff + 4, value, 0, valueLen);
                packLen = valueLen + 4;
            }
            // Counts tag, length field and value together, so a one-byte tag with 5 value bytes
            // gives 1 + 1 + 5 = 7.
            return lenOff + packLen - off;
        }
        return -1;
    }

    // 解析TLV数据,key为tag的十六进制字符串
    public static HashMap<String, byte[]> tlv2Map(byte[] buf, int len) {
        // Walks the buffer entry by entry, keyed by the tag's uppercase hex text, and a later
        // duplicate tag replaces the earlier value. It returns what has been collected when a tag
        // or length cannot be read.
        HashMap<String, byte[]> map = new HashMap<>();
        int off = 0;
        while (off < len) {
            EmvTlvData tlv = new EmvTlvData();
            int tagLen = tlvParseTag(tlv, buf, off);
            if (tagLen < 0) {
                return map;
            }
            int lenOff = off + tagLen;
            int lenLen = tlvParseData(tlv, buf, lenOff);
            if (lenLen < 0) {
                return map;
            }
            off = lenOff + lenLen + tlv.dataLen;
            map.put(hex2asc(tlv.tag, tlv.tagLen * 2, 0), tlv.data);
        }
        return map;
    }

    /**
     * 查找tag在TLV数据中的位置
     *
     * @param tagOff 输出tag的偏移
     * @param tlvLen 输出整个TLV的长度
     * @return 0找到, -1未找到
     */
    public static int tlvGetTagOff(byte[] tag, byte[] buf, int len, int[] tagOff, int[] tlvLen) {
        // Records the start of the first match in tagOff[0], and its total size in tlvLen[0] only
        // once its length field is parsed. A bad length field on the matched entry turns the
        // result back into not found.
        int found = 0;
        int off = 0;
        while (found == 0 && off < len) {
            EmvTlvData tlv = new EmvTlvData();
            int tagLen = tlvParseTag(tlv, buf, off);
            if (tagLen < 0) {
                break;
            }
            if (tlv.tagLen == tag.length && memcmp(tlv.tag, tag, tlv.tagLen) == 0) {
                tagOff[0] = off;
                found = 1;
            }
            int lenOff = off + tagLen;
            int lenLen = tlvParseData(tlv, buf, lenOff);
            if (lenLen < 0) {
                found = 0;
                break;
            }
            off = lenOff + lenLen + tlv.dataLen;
            if (found != 0) {
                tlvLen[0] = off - tagOff[0];
            }
        }
        if (found != 0) {
            return 0;
        }
        return -1;
    }

    // 解析长度和数据,返回长度域占用的字节数
    public static int tlvParseData(EmvTlvData data, byte[] buf, int off) {
        // Returns the size of the length field and stores the value through setdata. A zero byte
        // means an empty value. Markers 0x81 to 0x83 select one to three following length bytes,
        // and any other value with the top bit set returns 0 without storing a value.
        if (off < 0 || off >= buf.length) {
            return -1;
        }
        if (buf[off] == 0) {
            data.dataLen = 0;
            return 1;
        }
        int lenFlag = buf[off] & 0xff;
        int lenLen;
        if (128 > lenFlag) {
            lenLen = 1;
        } else if (129 == lenFlag) {
            lenLen = 2;
        } else if (130 == lenFlag) {
            lenLen = 3;
        } else if (131 == lenFlag) {
            lenLen = 4;
        } else {
            return 0;
        }
        // The length bytes and the value must both lie inside buf, otherwise -1 is returned. For
        // example, 81 05 needs five bytes after it.
        if (lenLen > buf.length - off) {
            return -1;
        }
        int dataLen;
        if (lenLen == 1) {
            dataLen = lenFlag;
        } else if (lenLen == 2) {
            dataLen = buf[off + 1] & 0xff;
        } else if (lenLen == 3) {
            dataLen = ((buf[off + 1] & 0xff) << 8) + (buf[off + 2] & 0xff);
        } else {
            dataLen = ((buf[off + 1] & 0xff) << 16) + ((buf[off + 2] & 0xff) << 8) + (buf[off + 3] & 0xff);
        }
        if (dataLen > buf.length - off - lenLen) {
            return -1;
        }
        data.dataLen = dataLen;
        data.setdata(buf, off + lenLen, data.dataLen);
        return lenLen;
    }

    // 解析tag,低5位全1时为两字节tag
    public static int tlvParseTag(EmvTlvData data, byte[] buf, int off) {
        // Only the first byte decides the length, so the result is 1 or 2 even when the buffer
        // ends after one byte. In that case memcpy copies only what is there.
        if (off < 0 || off >= buf.length) {
            return -1;
        }
        data.tagLen = (buf[off] & 0x1f) == 0x1f ? 2 : 1;
        memcpy(data.tag, 0, buf, off, data.tagLen);
        return data.tagLen;
    }

    public static int tlvVectorGetPos(Vector<EmvTlvData> tlvs, byte[] tag, int tagLen) {
        // Matches on exact tag length and bytes, returning the first index found or -1.
        for (int i = 0; i < tlvs.size(); i++) {
            if (tlvs.get(i).tagLen == tagLen && memcmp(tlvs.get(i).tag, tag, tagLen) == 0) {
                return i;
            }
        }
        return -1;
    }

    // 解析TLV数据到列表,成功返回0
    public static int unPackTlv(Vector<EmvTlvData> tlvs, byte[] buf, int len) {
        // Appends each parsed entry in buffer order. Returns 1 only when a tag or length read
        // fails. Reaching len ends the loop with ret from the last successful parse, so it returns
        // 0, as it does for len 0.
        int off = 0;
        int ret = 0;
        while (off < len) {
            EmvTlvData tlv = new EmvTlvData();
            ret = tlvParseTag(tlv, buf, off);
            if (ret < 0) {
                break;
            }
            int lenOff = off + ret;
            ret = tlvParseData(tlv, buf, lenOff);
            if (ret < 0) {
                break;
            }
            off = lenOff + ret + tlv.dataLen;
            tlvs.add(tlv);
        }
        if (ret >= 0) {
            return 0;
        }
        return 1;
    }
}
