/*
 * Abstract base for one reader command: it builds the outgoing frame and turns the reply into
 * either a success path or an error callback. Callers add hex tag values with addDataCell and set
 * P1/P2, and toBytes then encodes claIns, P1, P2, a two-byte Lc, TLV data and a trailing 00. After
 * setReceiveData stores the reply, executeParseReceiveData checks the last two bytes for status
 * 0x9000. On success it strips those bytes and calls the subclass's processResponseData; otherwise
 * it calls processOnError. Error codes and progress codes are translated into messages for the
 * registered listeners.
 */
package com.landicorp.mpos.readerBase;

import android.util.Log;

import com.landicorp.mpos.readerBase.basicCommand.BERTLV;
import com.landicorp.mpos.readerBase.basicCommand.TlvUtils;
import com.landicorp.robert.comm.util.StringUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public abstract class BaseCommandCell implements CommandCellInterface {

    public static final String TAG = "BaseCommandCell";
    /**
     * Tag that, when present in map, lets getRawData send its value as the whole data field
     * instead of TLV-encoding the entries.
     */
    public static final String TAG_RAW_SEND_DATA = "RAW_SEND_DATA";
    public OnErrorListener onErrorListener = null;
    /**
     * Hex string placed at the start of every frame by toBytes, ahead of P1 and P2.
     */
    protected String claIns = null;
    /**
     * Tag to hex-value pairs filled by addDataCell; adding a tag again replaces its earlier value.
     */
    protected HashMap<String, String> map = null;
    protected Byte ucP1;
    protected Byte ucP2;
    /**
     * Timeout returned by getCommandTimeOut until setCommandTimeOut changes it.
     */
    protected int communicationTimeOut = 120;
    /**
     * Holds the full reply after setReceiveData; after a 0x9000 status it holds only the payload
     * without the two status bytes.
     */
    protected byte[] respRawData;
    protected Hashtable<String, BERTLV> mapRespData;
    protected OnProgressMsgListener onProgressMsgListener = null;
    protected String mCharsetName = "GBK";

    public BaseCommandCell(String cla) {
        claIns = cla;
        map = new HashMap<String, String>();
    }

    /**
     * Concatenates each entry as tag, length and value in HashMap iteration order, which is not
     * the order in which the tags were added.
     */
    private String getRawData() {
        String data = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A raw-data entry returns at once, so anything built from entries iterated before it
            // is dropped and entries after it are never read.
            if (key.equalsIgnoreCase(TAG_RAW_SEND_DATA)) {
                return value;
            }
            data += key;
            // Lengths count bytes, which is half the hex string length. Under 128 bytes one length
            // byte is written; 128 to 254 bytes use prefix 81 plus one byte (200 bytes gives
            // 81C8); 255 to 65534 bytes use prefix 82 plus two big-endian bytes (300 bytes gives
            // 82012C).
            if (value.length() / 2 < 128) {
                data += String.format("%02X", value.length() / 2);
            } else if (value.length() / 2 < 255) {
                data += "81";
                data += String.format("%02X", value.length() / 2);
            } else if (value.length() / 2 < 65535) {
                data += "82";
                data += String.format("%02X%02X", value.length() / 2 / 256 % 256, value.length() / 2 % 256);
            }

            data += value;

        }
        return data;
    }

    @Override
    public void addDataCell(String tag, String hexStringContent) {
        map.put(tag, hexStringContent);
    }

    @Override
    public void executeParseReceiveData() {
        // At least two bytes are needed for the status word; a null or shorter reply is reported
        // as code 0xFFFF, which processOnError maps to its too-short message.
        if (respRawData == null || respRawData.length < 2) {
            processOnError(0xFFFF, null);
            return;
        }
        // The status word is read big-endian from the last two bytes, so 0x90, 0x00 gives 256 *
        // 0x90 + 0 = 0x9000.
        int transResult = 256 * (respRawData[respRawData.length - 2] & 0xFF)
                + (respRawData[respRawData.length - 1] & 0xFF);

        if (transResult != 0x9000) {

            processOnError(transResult, null);

        } else {
            // The status bytes are stripped so that processResponseData and parseRespDataToMap see
            // only the payload.
            byte[] tempBytes = new byte[respRawData.length - 2];
            System.arraycopy(respRawData, 0, tempBytes, 0, respRawData.length - 2);
            respRawData = tempBytes;
            this.processResponseData();
        }

    }

    @Override
    public int getCommandTimeOut() {
        return this.communicationTimeOut;
    }

    /**
     * Parses whatever respRawData holds at the time as TLV and keeps the table in mapRespData;
     * after a 0x9000 reply that is the payload alone.
     */
    protected Hashtable<String, BERTLV> parseRespDataToMap() {
        mapRespData = TlvUtils.parseTLV(respRawData);

        return mapRespData;
    }

    @Override
    public void processOnCancel() {
    }

    @Override
    public void processOnError(int errorCode, String detailMsg) {

        // With no listener registered, the error is dropped without any report.
        if (onErrorListener == null) {
            return;
        }

        String msg;
        // Listed device codes get a fixed message; any other code, including an unexpected status
        // word, carries detailMsg instead, which executeParseReceiveData passes as null.
        switch (errorCode) {
            case 0x8E40:
                msg = "磁条卡数据有误";
                break;
            case 0x8E00:
                msg = "读卡器错误";
                break;
            case 0x8E01:
                msg = "指令长度小于7";
                break;
            case 0x8E02:
                msg = "数据域和Lc不相符";
                break;
            case 0x8E03:
                msg = "不支持的指令";
                break;
            case 0x8E04:
                msg = "非法参数";
                break;
            case 0x8E05:
                msg = "Data域内容有误";
                break;
            case 0x8E06:
                msg = "Le不为0";
                break;
            case 0x8E10:
                msg = "用户操作超时";
                break;
            case 0x8E11:
                msg = "用户取消操作";
                break;
            case 0x8E12:
                msg = "APP取消操作";
                break;
            case 0x8E13:
                msg = "不支持的功能";
                break;
            case 0x8E20:
                msg = "文件系统出错";
                break;
            case 0x8E21:
                msg = "存取记录超限";
                break;
            case 0x8E22:
                msg = "不存在该文件(记录、流水)";
                break;
            case 0x8E23:
                msg = "存储满";
                break;
            case 0x8E30:
                msg = "打印机出错";
                break;
            case 0x8E31:
                msg = "打印机缺纸";
                break;
            case 0x8E50:
                msg = "卡片不在位";
                break;
            case 0x8E51:
                msg = "卡片上电失败";
                break;
            case 0x8E52:
                msg = "卡片下电失败";
                break;
            case 0x8E53:
                msg = "卡片未上电";
                break;
            case 0xC100:

                msg = "必须的EMV数据缺失";
                break;
            case 0xC101:
                msg = "EMV存储满";
                break;
            case 0xC102:
                msg = "无AID参数";
                break;
            case 0xC103:
                msg = "无匹配的卡片应用";
                break;
            case 0xCA01:
                msg = "密码键盘出错";
                break;
            case 0xCA02:
                msg = "密钥校验错";
                break;
            case 0xCA03:
                msg = "下装密钥失败";
                break;
            case 0xCA04:
                msg = "密钥不存在";
                break;
            case 0xC105:
                msg = "DOL未配置";
                break;
            case 0xFFFF:
                msg = "应答数据过短";
                break;
            default:
                msg = detailMsg;
                break;
        }

        onErrorListener.onError(errorCode, msg);

    }

    @Override
    public void processOnProgress(byte[] progressMsgCode) {
        if (onProgressMsgListener == null) {
            return;
        }

        if (progressMsgCode == null || progressMsgCode.length == 0) {
            Log.e(TAG, "msg data is null!");
            return;
        }

        String msg;
        int iCode = -1;
        // A one-byte message uses that byte as the code with a generic text. With two or more
        // bytes, the first two form the code big-endian (0xCE, 0x01 gives 0xCE01) and any further
        // bytes are ignored.
        if (progressMsgCode.length < 2) {
            iCode = progressMsgCode[0] & 0xFF;
            msg = "Unknow msg data";

        } else {
            iCode = (progressMsgCode[0] & 0xFF) * 256 + (progressMsgCode[1] & 0xFF);
            switch (iCode) {
                case 0xCE01:
                    msg = "请刷卡";
                    break;
                case 0xCE02:
                    msg = "请确认卡号";
                    break;
                case 0xCE03:
                    msg = "请输入密码";
                    break;
                case 0xCE04:
                    msg = "不支持的指令";
                    break;
                case 0xCE05:
                    msg = "非法参数";
                    break;
                case 0xCE06:
                    msg = "Data域内容有误";
                    break;
                case 0xCE07:
                    msg = "Le不为0";
                    break;
                case 0xCE08:
                    msg = "用户操作超时";
                    break;
                case 0xCE09:
                    msg = "用户取消操作";
                    break;
                case 0xCE0A:
                    msg = "请重刷";
                    break;

                case 0xCE10:
                    msg = "请插卡";
                    break;
                case 0xCE11:
                    msg = "请刷卡或插入IC卡";
                    break;
                case 0xCE12:
                    msg = "请插入IC卡";
                    break;
                case 0xCE13:
                    msg = "请刷卡或插入IC卡,设备电量低,请及时充电!";
                    break;

                default:
                    // Unlisted two-byte codes still reach the listener, but with a null message.
                    msg = null;
                    break;
            }
        }

        onProgressMsgListener.onProgressMsg(iCode, msg);

    }

    protected void processProgressMessage(String msg) {
    }

    @Override
    public void processOnSendOk() {
        // do nothing
    }

    @Override
    public void processOnTimeOut() {
        // do nothing

    }

    /**
     * 收到数据后的处理
     */
    protected abstract void processResponseData();

    @Override
    public void setCommandTimeOut(int commandTimeOut) {
        communicationTimeOut = commandTimeOut;
    }

    @Override
    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    @Override
    public void setOnProgressMsgListener(OnProgressMsgListener onProgressMsgListener) {
        this.onProgressMsgListener = onProgressMsgListener;
    }

    public void setP1(Byte p1) {
        this.ucP1 = p1;
    }

    public void setP2(Byte p2) {
        this.ucP2 = p2;
    }

    @Override
    public void setReceiveData(byte[] receiveRawData) {
        respRawData = receiveRawData;
    }

    @Override
    public byte[] toBytes() {

        byte[] lc = new byte[2];

        String data = getRawData();
        // Lc is the data length in bytes, split into two big-endian bytes: 10 bytes gives 00 0A
        // and 300 bytes gives 01 2C.
        lc[0] = (byte) (data.length() / 2 / 256 % 256);
        lc[1] = (byte) (data.length() / 2 % 256);

        // ucP1 and ucP2 are formatted with %02x; a null value would be written as the text null,
        // so both must be set before toBytes is called.
        String sendString = claIns + String.format("%02x%02x", ucP1, ucP2) + StringUtil.byte2HexStr(lc) + data + "00";
        byte[] tempbuff = StringUtil.hexStr2Bytes(sendString);
        return tempbuff;
    }

}
