/*
 * Wraps a native secure-module library as a process-wide singleton: public methods pack requests
 * into byte arrays, call synchronized native methods and unpack the replies, while a
 * TransactionListener supplies application data (AID records, public keys, PINs, confirmations)
 * and receives results. Most public methods share a static callCounter guard and return
 * MULTI_INVOKE_ERROR (the version getters return that name as text) while another guarded call or
 * a card-check thread is active. The payment and offline-log flows are request/reply dialogues: a
 * native call returns a message whose first byte is a command code, Java answers with 0x55, a
 * status byte (0x00 accepted, 0x01 refused) and optional payload, and this repeats until a
 * TRANS_END (255) message, a negative length or an abort. Card detection and firmware update run
 * on their own threads, report through the listener and clear their thread fields when they
 * finish.
 */
package com.dalvetec.module;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dalvetec.template.impl.TransactionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Only one instance exists, created by getInstance, and many of its flags are static, so every
 * caller in the process shares the same guard, abort flag and result fields.
 */
public class TransactionProcess
{
	private static final String TAG = "DalveTec Server";
	private static final boolean D = false;

	/**
	 * Set by the constructor to a file in the app cache directory; debugLog appends to it only
	 * while LogState is true.
	 */
	private static String LogFile;
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed object
	 * to other threads.
	 */
	private static volatile TransactionProcess instance = null;

	private Context mcontext;
	/**
	 * Starts as the hash code of the app package name and can be replaced through setModule; its
	 * four bytes, most significant first, open most request packages sent to the module (keys,
	 * MAC, encryption, PIN).
	 */
	private int mPackageName;
	private String testCase = null;
	private BluetoothSocket mmSocket = null;
	private OutputStream mmOutStream;
	private InputStream mmInStream;
	private TransactionListener transactListener;
	/**
	 * Reset to 0 at the start of each card check and set to 1 only when the reported swipe type is
	 * contactless; authorizationProcess and transactProcess send it as the second request byte.
	 */
	private byte isNFC;// 1-非接触式卡片复位,非1-接触式卡片复位
	private int responseLength = 0;
	/**
	 * Written by checkCard, prepareTransaction, readTransLog and simplyTrans; the ONLINE_PIN step
	 * of transaction reads it to choose between a plaintext listener PIN, a ciphertext listener
	 * PIN and the module's own PIN-entry dialogue.
	 */
	private int mDeviceType;
	/**
	 * Set from the first byte passed to setTestParam; when positive it replaces the default of
	 * configuration bytes D2 and D17.
	 */
	private int mBypassMode;
	/**
	 * Set from the first byte passed to setTestParam; when positive, configuration byte D11
	 * becomes 1.
	 */
	private int mForceOnline;
	/**
	 * Non-null while a card check is running; checkCard refuses to start a second one, and the
	 * thread clears the field when it finishes.
	 */
	private CheckCardThread checkCardThread = null;
	private FirmwareUpdateThread updateFirmwareThread = null;
	/**
	 * Set by abortCheckCard, cleared at the start of each dialogue, and tested right after native
	 * calls return so an abort requested during a blocking call ends the loop.
	 */
	private static boolean checkCardAbortFlag = false;
	private static boolean BroadcastFlag = false;
	private static boolean readStopFlag = false;
	private static boolean connectingFlag = false;
	/**
	 * Written only by setAmountInfo, together with mTransNo.
	 */
	private static int mTotalAmount = 0;
	private static int mTransNo = 0;
	// 在执行prepareTransaction时，用于置位
	private static boolean prepareFlag = false;
	/**
	 * Output of prepareProcess; prepareTransaction presets it to PREPARE_TRANSACT_FAIL and returns
	 * whatever the dialogue leaves in it.
	 */
	private static int prepareResult = 0;
	private static boolean LogState = false;
	
	// 非零表示已有接口正在执行
	private static int callCounter = 0;

	/**
	 * Loads the native library when the class is first used; every native method below fails
	 * without it.
	 */
	static
	{
		System.loadLibrary("secureModule");
	}

	/**
	 * Private so instances come only from getInstance; derives the package-name hash and the log
	 * path from the context.
	 */
	private TransactionProcess(Context mcontext, TransactionListener transactListener)
	{
		this.mcontext = mcontext;
		this.transactListener = transactListener;
		mPackageName = this.mcontext.getPackageName().hashCode();
		LogFile = new File(this.mcontext.getCacheDir(), "SecureModule.log").getPath();
	}
	
	/**
	 * Element 1 of a fresh stack trace is the caller of this method, so the result is the calling
	 * method's name; inside getCellVolt it returns "getCellVolt", which the log lines use as a
	 * prefix.
	 */
	public static String _FUNC_() 
	{  
	    StackTraceElement ste = new Exception().getStackTrace()[1];
	    return ste.getMethodName();
	}

	private static final String SDK_VERSION = "SDK Ver1.53";

	private static final int REQUEST_INPUT_PIN = 1;

	private static final int REQUEST_SELECT_APP = 2;

	private static final int REQUEST_CONFORM_AMOUNT = 3;

	private static final int STATE_NONE = 0; // we're doing nothing

	private static final int STATE_CONNECTING = 1; // now initiating an outgoing
													// connection

	private static final int STATE_CONNECTED = 2; // now connected to a remote
													// device

	private static final int STATE_DISCONNECTED = 3; // now disconnected
	
	//调用checkCard时，标志的定义
	/**
	 * 标识mpos设备
	 */
	public static final int GENERAL_MPOS_DEVICE	= 0x10100001;
	/**
	 * 标识刷卡头
	 */
	public static final int GENERAL_READER_DEVICE	= 0x10100002;
	/**
	 * 标识测试芯片的mpos设备
	 */
	public static final int TEST_MPOS_DEVICE			= 0x10100003;
	/**
	 * 标识测试芯片的刷卡头
	 */
	public static final int TEST_READER_DEVICE		= 0x10100004;
	/**
	 * 标识安全刷卡头
	 */
	public static final int SECURE_READER_DEVICE	= 0x10100005;



	/**
	 * VERIFY_ID adds the message's second byte to this base, so 0 gives IDCARD, 2 gives PASSPORT
	 * and 5 gives OTHERCARD.
	 */
	public static final int EMVL2MSGID_IDCARD = 0x2000A000; // 身份证
	public static final int EMVL2MSGID_ARMYCARD = 0x2000A001; // 士兵证
	public static final int EMVL2MSGID_PASSPORT = 0x2000A002; // 护照
	public static final int EMVL2MSGID_ENTRYCARD = 0x2000A003; // 来往证
	public static final int EMVL2MSGID_TEMPIDCARD = 0x2000A004; // 临时身份证
	public static final int EMVL2MSGID_OTHERCARD = 0x2000A005; // 其它证件
	/**
	 * Sent to the listener, with a request for confirmation, when the kernel reports an issuer
	 * referral.
	 */
	public static final int EMVL2MSGID_CALLYOURBANK = 0x00000004; // 提示持卡人请用其他方式验证
	/**
	 * Sent for the REMOVE_CARD command, with a one-byte card state as payload.
	 */
	public static final int EMVL2MSGID_REMOVECARD = 0x00000010; // 提示持卡人取卡
	/**
	 * Sent without confirmation for CONFIRM_AMOUNT messages longer than 8 bytes, carrying every
	 * byte after the ninth.
	 */
	public static final int EMVL2MSGID_TRACK2INFO = 0x3000A000;// 刷卡后交互信息
	public static final int EMVL2MSGID_INCORRECTPIN = 0x0000000A;// PIN验证不正确
	public static final int EMVL2MSGID_LASTPIN = 0x00008001;// PIN验证不正确，剩余一次机会。	
	
	/**
	 * 返回给Java层调用函数时，收到数据无异常。
	 */
	public static final int PROCESS_SECCUSE = 0x00;
	/**
	 * 返回给Java层调用函数时，接收超时
	 */
	public static final int RECEIVE_TIMEOUT = -2;
	/**
	 * 返回给Java层调用函数时，接收被中断
	 */
	public static final int RECEIVE_INTERRUPTED = -3;
	/**
	 * 返回给Java层调用函数时，执行过程被中断
	 */
	public static final int PROCESS_INTERRUPTED = -4;
	/**
	 * 返回给Java层调用函数时，交易被中止
	 */
	public static final int PROCESS_ABORT = -5;
	/**
	 * 返回给Java层调用函数时，L2处理阶段标签异常
	 */
	public static final int L2PROCESS_TAG_ERROR = -6;
	
	/**
	 * 返回给Java层调用函数时，不存在用于更新固件的文件
	 */
	public static final int FIRMWARE_FILE_NOT_EXIST = -7;
	/**
	 * 返回给Java层调用函数时，用于更新固件的文件读取错误
	 */
	public static final int FIRMWARE_FILE_READ_ERROR = -8;
	/**
	 * 返回给Java层调用函数时，交易函数调用时，金额字符串转换成NUM异常
	 */
	public static final int AMOUNT_ERROR = -9;
	/**
	 * 返回给Java层调用函数时，参数错误
	 */
	public static final int PARAM_ERROR = -10;
	/**
	 * 返回给Java层调用函数时，交易正在进行中
	 */
	public static final int TRANSACT_IN_PROCESS = -11;
	/**
	 * 返回给Java层调用函数时，设备未连接
	 */
	public static final int NOT_CONNECTED	= -1;
	/**
	 * 返回给Java层调用函数时，PIN被取消
	 */
	public static final int INPUT_PIN_CANCEL	= -12;
	/**
	 * 返回给Java层调用函数时，PIN输入超时
	 */
	public static final int INPUT_PIN_TIMEOUT	= -13;
	/**
	 * 返回给Java层调用函数时，PIN输入错误
	 */
	public static final int INPUT_PIN_ERROR	= -14;
	
	/**
	 * 调用模块时，如果上一次调用尚未结束，则返回该错误
	 */
	public static final int MULTI_INVOKE_ERROR  = -100;
	
	
	/**
	 * Written as the first byte of the DFA0 amount value by getAmount.
	 */
	public static final int TRANSTYPE_CASH = 0; // 取现
	public static final int TRANSTYPE_GOODS = 1; // 消费
	public static final int TRANSTYPE_SERVICES = 2;// 消费补货
	public static final int TRANSTYPE_CASHBACK = 3;// 现金返还
	public static final int TRANSTYPE_INQUIRY = 4;// 查询
	public static final int TRANSTYPE_TRANSFER = 5;// 转帐
	public static final int TRANSTYPE_PAYMENT = 6;// 缴费
	public static final int TRANSTYPE_ADMIN = 8;// 管理
	public static final int TRANSTYPE_DEPOSIT = 9; // 存款
	public static final int TRANSTYPE_PREAUTH = 10; // 预授权完成
	public static final int TRANSTYPE_DEPOSITCASH = 11; // 存现
	public static final int TRANSTYPE_DEPOSITSPECACCOUNT = 12;// 指定帐户圈存

	/**
	 * First argument of onKernelMessage; with MSG_NEED_CONFIRM the listener's return value is sent
	 * back to the module as the status byte, with MSG_DONOT_CONFIRM it is ignored.
	 */
	public static final int MSG_DONOT_CONFIRM = 1;
	public static final int MSG_NEED_CONFIRM = 2;

	// 展示信息
	public static final int LAYOUT_REQ = 1;

	/**
	 * Bit values 1, 2, 4 and 8; readTransLog and simplyTrans accept only CARDTYPE_IC and
	 * CARDTYPE_NFC, and the card-check thread may report MAG, IC or NFC in place of the type it
	 * was asked for.
	 */
	public static final int CARDTYPE_MAG = 0x01;
	public static final int CARDTYPE_IC = 0x02;
	public static final int CARDTYPE_NFC = 0x04;
	public static final int CARDTYPE_SAM = 0x08;

	/**
	 * First argument of onInputPIN when the kernel needs a PIN from the app; the ciphertext value
	 * is chosen for the test device types.
	 */
	public static final int PLAINTEXT_PIN = 0;// 明文PIN
	public static final int CIPHERTEXT_PIN = 10;// 密文PIN

	/**
	 * Compared with tag strings built while parsing card data; a one-byte tag is rendered as "00"
	 * plus its two hex digits, so these four-digit values match only two-byte tags.
	 */
	private static final String CARDDATA_TYPE				= "9F0E";
	private static final String CARDDATA_PAN				= "9F08";
	private static final String CARDDATA_CARDHOLDER		= "9F09";
	private static final String CARDDATA_COUNTRYCODE	= "9F07";
	private static final String CARDDATA_EXP 				= "9F05";
	private static final String CARDDATA_TRACK1			= "9F02";
	private static final String CARDDATA_TRACK2			= "9F03";
	private static final String CARDDATA_TRACK3			= "9F04";
	private static final String CARDDATA_UUID					= "9F0C";
	private static final String CARDDATA_ATR				= "9F0B";
	private static final String CARDDATA_ATS 				= "9F0F";
	private static final String CARDDATA_ISICCARD		= "9F06";
	private static final String CARDDATA_SWIPTTYPE			= "9F01";
	private static final String CARDDATA_CASE				= "9F0D";
	private static final String CARDDATA_ERRORCODE	= "9F0A";
	
	/**
	 * Tags searched for in the TLV list returned by getTerminalID; the hardware and firmware
	 * version getters print the matching value as characters.
	 */
	private static final String HARDWARE_TAG = "9F20";
	private static final String SOFTWARE_TAG = "9F21";
	private static final String CPUID_TAG = "9F22";

	/**
	 * Command codes read from the first byte of a native reply. Several share a number (160, 176,
	 * 177, 178 and 180 each have two names), so the meaning depends on which loop reads the byte:
	 * the L2 loops use names like GET_ECC, the PIN loop uses the key-press names.
	 */
	private static final int LAYOUT_INIT = 160;
	private static final int LAYOUT_END = 161;
	private static final int CONFIRM_AMOUNT = 163;
	private static final int VERIFY_ID = 164;
	private static final int KERNEL_MESSAGE = 165;
	private static final int GET_TAG = 166;
	private static final int GET_ALLAID = 172;
	private static final int GET_RID = 173;
	private static final int CHECK_PAN = 174;
	private static final int GET_ECC = 180;
	private static final int GET_RESPONSE = 176;
	private static final int APP_SELECT = 0xA1;
	private static final int REMOVE_CARD = 182;
	private static final int CHECK_CRL = 181;
	private static final int OFFLINE_PIN = 162;
	private static final int ONLINE_PIN = 177;
	private static final int CHECK_CARD_MESSAGE = 0x60008000;
	/**
	 * Equal to LAYOUT_INIT; prepareTransaction returns it when the dialogue meets a command code
	 * it does not handle.
	 */
	private static final int PREPARE_TRANSACT_FAIL = 160;
	/**
	 * Ends every dialogue loop; the byte after it carries the outcome status.
	 */
	private static final int TRANS_END = 255; //交易结束
	private static final int INPUT_END_REQ = 192;
	private static final int INPUT_END_RESP = 193;
	private static final int PRESSED_TIMEOUT = 194;
	private static final int CANCEL_PRESSED = 180;
	private static final int ENTER_PRESSED_DECLINE = 178; // 确认键被按下，并且发现了拒绝 0xB2
	private static final int DELETE_PRESSED = 179;
	private static final int NUMBER_PRESS_APPROVE = 176; // 确认
	private static final int NUMBER_PRESS_DECLINE = 177; // 拒绝
	private static final int ISSUER_REFERRAL = 178;
	/**
	 * The DF A0, DF A1 and DF A2 tag bytes appear as literal bytes in prepareTransaction,
	 * readTransLog and simplyTrans rather than through these constants.
	 */
	private static final int CASENAME_TAG = 0xDFA3;
	private static final int DEVICE_CONFIG_TAG = 0xDFA2;
	private static final int AMOUNT_TAG = 0xDFA0;
	private static final int DATE_TAG = 0xDFA1;
	
	/**
	 * 支付过程中收到的按键行为为超时返回
	 */
	public static final int INPUT_TIMEOUT = 0x06;
	/**
	 * 支付过程中收到的按键行为为确认键
	 */
	public static final int PRESS_ENTER = 0x05;	
	/**
	 * 支付过程中收到的按键行为为取消键
	 */
  public static final int PRESS_CANCEL = 0x04;   
  /**
   * 支付过程中收到的按键行为为功能键
   */
  public static final int PRESS_DELETE = 0x03;   
  /**
   * 支付过程中收到的按键行为为数字键
   */
  public static final int PRESS_NUMBER = 0x02;   
  
  public static final int MVL2MSGID_NOTACCEPTED = 0x0000000C; 

	/**
	 * Double-checked locking: the lock is taken only while no instance exists. Later calls ignore
	 * both arguments, so the listener passed on the first call receives every callback.
	 */
	public static TransactionProcess getInstance(Context context, TransactionListener listener)
	{
		if (instance == null)
		{
			synchronized (TransactionProcess.class)
			{
				if (instance == null)
				{
					instance = new TransactionProcess(context, listener);
					debugLog("first getInstance");
				}
			}
		}
		else
		{
			debugLog("repeated getInstance");
		}
		return instance;
	}

	/**
	 * Opens the log file in append mode for each line and closes it again, prefixing a millisecond
	 * timestamp; an IOException is printed and not passed on, so logging never stops a call.
	 */
	public static void debugLog(String s)
	{
		if (LogState)
		{
			Date date = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String line = format.format(date) + "  " + s + "\n";
			try
			{
				FileWriter writer = new FileWriter(LogFile, true);
				writer.write(line);
				writer.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads and clears the abort flag in one step: returns 1 once after abortCheckCard, then 0
	 * until the next abort.
	 */
	private int getAbortFlag() 
	{
		int ret = 0;

		if (checkCardAbortFlag) 
		{
			checkCardAbortFlag = false;
			ret = 1;
		}
		return ret;
	}

	/**
	 * Position of the character in the upper-case hex alphabet, so 'B' gives 11; a character
	 * outside it gives -1 cast to a byte.
	 */
	private byte charToByte(char c) 
	{
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * Masks each byte with 0xFF and pads to two upper-case digits, so {0x9F, 0x0A} becomes "9F0A"
	 * and a negative byte still yields two digits; only the first len bytes are used.
	 */
	private String bytes2HexString(byte[] b, int len) 
	{
		String ret = "";
		for (int i = 0; i < len; i++) 
		{
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) 
			{
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

	/**
	 * Casts each byte straight to a char; bytes above 0x7F sign-extend and become chars from
	 * U+FF80 upward rather than Latin-1 letters.
	 */
	private String bytes2CharString(byte[] b, int len) 
	{
		String ret = "";
		for (int i = 0; i < len; i++) 
		{
			String ch = Character.toString((char) b[i]);
			ret += ch;
		}
		return ret;
	}

	//将Hex格式的字符转换成byte数组
	private byte[] hexStringToBytes(String strData) 
	{
		// Returns null for null or empty input; an odd final character is dropped because the
		// length is halved, so "9F0A1" gives {0x9F, 0x0A}.
		if ((strData == null) || strData.equals(""))
			return null;
		strData = strData.toUpperCase();
		int length = strData.length() / 2;
		char dataHex[] = strData.toCharArray();
		byte retData[] = new byte[length];
		for (int i = 0; i < length; i++) 
		{
			int pos = i * 2;
			byte d1 = (byte) (charToByte(dataHex[pos]) << 4);
			byte d2 = charToByte(dataHex[pos + 1]);
			retData[i] = (byte) (d1 | d2);
		}
		return retData;
	}

	/**
	 * 执行寻卡
	 */
	private synchronized native int checkAllCard(int cardType, byte[] deviceType, int cardTypeLength, byte[] retData, int timeout);
	
	/**
	 *	下载传输主密钥
	 */
	private synchronized native int downloadMasterKey(byte[] encryptKey, int encryptKeyLength);

	/**
	 *	下载工作密钥
	 */
	private synchronized native int downloadPINKey(int keyIndex, byte[] encryptKey, int encryptKeyLength);
	/**
	 * Same request shape as the PIN key download: a key index, then the package-hash-prefixed key
	 * package and its length.
	 */
	private synchronized native int downloadPANKey(int keyIndex, byte[] encryptKey, int encryptKeyLength);
	private synchronized native int downloadMACKey(int keyIndex, byte[] encryptKey, int encryptKeyLength);
	
	/**
	 *	更新固件
	 * @param filePath 指定固件的文件路径
	 */
	private synchronized native void updateDeviceFireware(String filePath);

	/**
	 *	加密数据
	 */
	private synchronized native int encrypt(byte[] keyIndex, byte encryptType, byte[] plainData, int plainDataLength, byte[] encryptData);

	/**
	 * 对数据求MAC
	 */
	private synchronized native int calcMAC(byte[] calcData, int calcDataLength, byte[] macData);
	
	/**
	 *	该函数用于清空并退出正在处理的交易
	 */
	private synchronized native void abortProcess();
	
	/**
	 *	L2主流程，发起请求并返回第一条待处理的报文
	 */
	private synchronized native int L2MainProcess(byte[] cardInfo, int cardInfoLength, byte[] tlvData);
	
	/**
	 *	L2数据交换，回复上一条报文并返回下一条待处理的报文
	 */
	private synchronized native int L2ExchangeProcess(byte[] requestData, int requestDataLength, byte[] tlvData);
	
	/**
	 *	PIN输入
	 */
	private synchronized native int inputPIN(byte[] inputData, int inputDataLength, byte[] tlvData);
	
	/**
	 *	初始化SAM卡
	 */
	private synchronized native int initSAMCardM(byte[] inputData);
	
	/**
	 *	检测射频卡是否移走
	 */
	private synchronized native boolean isNFCRemovedM();
	
	/**
	 *	判断IC卡是否从卡座移走
	 */
	private synchronized native boolean isICRemovedM();
	
	/**
	 *	加载密钥
	 */
	private synchronized native int loadKey(byte[] keyIndex, byte encrypType, byte[] updateKey, int updateKeyLength);
	
	/**
	 *	射频发送接收
	 */
	private synchronized native int PCDSendRecvM(byte[] sendData, int sendDataLength, byte[] recvData);
	
	/**
	 *	接触式IC卡，发送APDU数据，接受APDU数据
	 */
	private synchronized native int ICCSendRecvM(byte[] sendData, int sendDataLength, byte[] recvData);

	/**
	 *	关闭射频场
	 */
	private synchronized native int RFOffM();
	
	/**
	 *	控制设备的蜂鸣器
	 * @param beepTimes 蜂鸣次数
	 */
	private synchronized native int buzzerOnDeviceM(int beepTimes);
	
	/**
	 *	控制设备的LED灯
	 * @param ledId LED灯编号
	 * @param ledStatus LED灯状态
	 */
	private synchronized native int ledStatusOnDeviceM(int ledId, int ledStatus);
	
	/**
	 * Raw command channel to the module; getConfig, getSMStatus and setConfig build three-byte
	 * command headers for it, and onSecureModule passes caller buffers straight through.
	 */
	private synchronized native int onSecureModuleM(byte[] cmdBuffer, int cmdBufferLength, byte[] respBuffer);
	
	/**
	 *	读取电池电压
	 */
	private synchronized native int CellVolt(byte[] volt);
	
	/**
	 *	读取脱机交易日志
	 */
	private synchronized native int readOfflineTrans(byte[] reqTrans, int reqTransLength, byte[] respTrans);
	
	/**
	 *	获取终端信息，以TLV格式返回
	 */
	private synchronized native int getTerminalID(byte[]terminalID, int l);
	
	/**
	 *	验证APK签名
	 * @param apkName 输入APK名称
	 * @param signature APK的签名
	 */
	private synchronized native int verifyAPKM(byte[]apkName, byte[] signature);
	
	// 控制循环
	private void prepareProcess(byte[] requestCmd, int RequestCmdLength) 
	{
		// Runs the L2 dialogue for prepareTransaction. Rather than returning a value it leaves the
		// outcome in prepareResult and clears prepareFlag; reply buffers are fixed at 1024 bytes.
		byte resultBuffer[] = new byte[1024];
		byte requestBuffer[] = new byte[1024];
		// Cleared before the blocking native call so only an abort made while this dialogue runs
		// stops it.
		checkCardAbortFlag = false;

		int iResultLength = L2MainProcess(requestCmd, RequestCmdLength, resultBuffer);
		if (checkCardAbortFlag) 
		{
			prepareResult = PROCESS_ABORT;
			prepareFlag = false;
			return;
		}
		// A first reply of zero or less skips the loop and becomes prepareResult as is.
		if (iResultLength > 0) 
		{
			for (;;) 
			{
				int requestLength;
				switch (resultBuffer[0] & 0xFF) 
				{
					// resultBuffer[3] holds an AID length and the AID starts at offset 4. The
					// listener's AID records are fetched by index 0, 1, 2… until one returns 0,
					// looking for a 9F06 entry with identical bytes; on a match the loops break
					// before the index is incremented, so index1 still names the matching record
					// for the reply below.
					case GET_TAG: 
					{
						byte arrayBuff[] = new byte[1024];
						byte bTagLength = resultBuffer[3];
						byte bTag[] = new byte[bTagLength];
						int index1 = 0;
						int bFind = 0;

						if (bTagLength > 0)
						{
							for (int iPosition = 0; iPosition < bTagLength; iPosition++) 
							{
								bTag[iPosition] = resultBuffer[iPosition + 4];
							}
						
							byte ta[] = new byte[256];
							int index;
							do 
							{
								index = transactListener.onGetAID(index1, ta);
								if (index > 0) 
								{
									for (int iPosition = 0; iPosition < index; iPosition++) 
									{
										if (((ta[iPosition]) & (0xff)) == 0x9F
												&& ta[iPosition + 1] == 0x06)
										{
											// Only a 9F06 entry whose length byte equals the
											// requested length is compared byte by byte; k reaches
											// cmdLength only when every byte matched.
											byte cmdLength = ta[iPosition + 2];
											if (cmdLength == bTagLength) 
											{
												int k;
												for (k = 0; k < cmdLength && ta[iPosition + 3 + k] == bTag[k]; k++) 
												{
												}
												if (k == cmdLength) 
												{
													bFind = 1;
												}
											}
											// Jumps past the length byte and value; with the
											// loop's own increment the scan resumes just after the
											// entry, so a 7-byte AID at position 0 moves the scan
											// to position 10.
											iPosition += cmdLength + 2;
										}
										if (bFind == 1)
											break;
									}
									if (bFind == 1)
										break;
								}
								index1++;
							}
							while (index > 0);
						}

						bytes2HexString(bTag, bTagLength);

						// Reply is 0x55, 0x00, then the listener's terminal tags, then the whole
						// matching AID record when one was found.
						int index = transactListener.onGetTerminalTag(arrayBuff);
						requestBuffer[0] = (byte) 0x55;
						requestBuffer[1] = (byte) 0x00;
						requestLength = 2;
						for (int k = 0; k < index; k++) 
						{
							requestBuffer[requestLength++] = arrayBuff[k];
						}
						if (bFind == 1) 
						{
							arrayBuff = new byte[1024];
							index = transactListener.onGetAID(index1, arrayBuff);
							for (int k = 0; k < index; k++) 
							{
								requestBuffer[requestLength++] = arrayBuff[k];
							}
						}
					}
						break;

					// Builds one entry per listener record: AID length, AID bytes, then the ESEC
					// byte taken from the fourth byte of a DF01 entry (0 if none). A 7-byte AID
					// with ESEC 1 gives 9 bytes: 07, the AID, 01. With no records the reply is
					// 0x55 0x01.
					case GET_ALLAID: 
					{
						byte arrayBuff[] = new byte[256];
						byte bAIDList[] = new byte[1024];
						int index = 0;
						int numOfAID = 0;
						byte bAIDLength = 0;
						byte aAID[] = new byte[256];
						int arrayLength;

						do 
						{
							arrayLength = transactListener.onGetAID(index, arrayBuff);
							if (arrayLength > 0) 
							{
								byte bESEC = 0;
								for (int k=0; k<arrayLength; k++) 
								{
									if (((arrayBuff[k]) & (0xff)) == 0x9F && arrayBuff[k+1] == 0x06)
									{
										bAIDLength = arrayBuff[k+2];
										for (int i=0; i<bAIDLength; i++)
										{
											aAID[i] = arrayBuff[k+3+i];
										}
										k += (bAIDLength+3);
									}
									else if (((arrayBuff[k]) & (0xff)) == 0xDF && arrayBuff[k+1] == 0x01)
									{
										bESEC = arrayBuff[k+3];
										k += 3;
									}
								}
								bAIDList[numOfAID++] = bAIDLength;
								for (int i = 0; i < bAIDLength; i++) 
								{
									bAIDList[numOfAID++] = aAID[i];
								}
								bAIDList[numOfAID++] = bESEC;
							}
							index++;
						}
						while (arrayLength > 0);
						requestBuffer[0] = (byte) 0x55;
						if (numOfAID > 0) 
						{
							requestBuffer[1] = (byte) 0x00;
							requestLength = 2;
							for (int i = 0; i < numOfAID; i++) 
							{
								requestBuffer[requestLength++] = bAIDList[i];
							}
						}
						else 
						{
							requestLength = 2;
							requestBuffer[1] = (byte) 0x01;
						}
					}
						break;

					// The message carries a 5-byte RID at offsets 1–5 and a key index at offset 6.
					// The listener fills the modulus with a two-byte big-endian length prefix and
					// the exponent with a one-byte prefix; both prefixes travel with the data.
					case GET_RID: 
					{
						byte bRID[] = new byte[5];
						byte bModuleus[] = new byte[1024];
						byte bExponent[] = new byte[1024];
						for (int i2 = 0; i2 < 5; i2++) 
						{
							bRID[i2] = (byte) ((resultBuffer[1 + i2]) & 0xff);
						}

						int i2 = transactListener.onGetRID(bRID, 5, resultBuffer[6], bModuleus, bExponent);
						requestBuffer[0] = (byte) 0x55;
						if (i2 > 0) 
						{
							requestLength = 2;
							requestBuffer[1] = (byte) 0x00;
							// Modulus length read big-endian from its first two bytes; 0x00 0x90
							// gives 144, so 146 bytes are copied including the prefix.
							int i3 = ((bModuleus[0] & 0xff) << 8) + (bModuleus[1] & 0xff);
							for (i2 = 0; i2 < i3 + 2; i2++) 
							{
								requestBuffer[requestLength++] = bModuleus[i2];
							}
							i3 = bExponent[0] & 0xff;
							for (i2 = 0; i2 < i3 + 1; i2++) 
							{
								requestBuffer[requestLength++] = bExponent[i2];
							}
						}
						else 
						{
							requestLength = 2;
							requestBuffer[1] = (byte) 0x01;
						}
					}
						break;

					// Answers 0x55 0x01 for every PAN check, without asking the listener.
					case CHECK_PAN: 
					{
						byte[] PAN = new byte[128];
						for (int k = 0; k < iResultLength - 1; k++) 
						{
							PAN[k] = (byte) ((resultBuffer[k + 1]) & 0xff);
						}
						requestBuffer[0] = (byte) 0x55;
						requestBuffer[1] = (byte) 0x01;
						requestLength = 2;
					}
						break;
						
					// Same RID and index layout as GET_RID; here X and Y each carry a one-byte
					// length prefix, copied with the data, whereas the transaction loop sends a
					// fixed 32 bytes of each.
					case GET_ECC: 
					{
						byte bRID[] = new byte[5];
						byte bEccX[] = new byte[256];
						byte bEccY[] = new byte[256];
						for (int i2 = 0; i2 < 5; i2++) 
						{
							bRID[i2] = (byte) ((resultBuffer[1 + i2]) & 0xff);
						}

						int i2 = transactListener.onGetECC(bRID, 5, resultBuffer[6], bEccX, bEccY);
						requestBuffer[0] = (byte) 0x55;
						if (i2 > 0) 
						{
							requestLength = 2;
							requestBuffer[1] = (byte) 0x00;
							int i3 = bEccX[0] & 0xff;
							for (i2 = 0; i2 < i3 + 1; i2++) 
							{
								requestBuffer[requestLength++] = bEccX[i2];
							}
							i3 = bEccY[0] & 0xff;
							for (i2 = 0; i2 < i3 + 1; i2++) 
							{
								requestBuffer[requestLength++] = bEccY[i2];
							}
						}
						else 
						{
							requestLength = 2;
							requestBuffer[1] = (byte) 0x01;
						}
					}
						break;

					// RID at offsets 1–5, key index at 6, certificate serial from offset 7. After
					// the decrement the serial length is the remaining count clamped to 0–10: a
					// 10-byte message gives 9 - 6 = 3 serial bytes. All three values reach the
					// listener as hex strings, and a 0 from it means status 0x00.
					case CHECK_CRL: 
					{
						byte[] bRID = new byte[5];
						byte[] dwIndex = new byte[5];
						byte[] bCRL = new byte[10];
						for (int k = 0; k < 5; k++) 
						{
							bRID[k] = (byte) ((resultBuffer[k + 1]) & 0xff);
						}
						dwIndex[0] = resultBuffer[6];
						iResultLength--;
						int crlLength = Math.max(0, Math.min(iResultLength - 6, bCRL.length));
						for (int k = 0; k < crlLength; k++) 
						{
							bCRL[k] = (byte) ((resultBuffer[k + 7]) & 0xff);
						}
						requestBuffer[0] = (byte) 0x55;
						String mRID = bytes2HexString(bRID, 5);
						String mIndex = bytes2HexString(dwIndex, 1);
						String mSN = bytes2HexString(bCRL, crlLength);
						if (transactListener.onCheckCRL(mRID, mIndex, mSN) == 0) 
						{
							requestBuffer[1] = (byte) 0x00;
						}
						else 
						{
							requestBuffer[1] = (byte) 0x01;
						}
						requestLength = 2;
					}
						break;

					// The status byte after the command is stored unsigned, so prepareResult
					// ranges 0–255 here.
					case TRANS_END: 
					{
						// 表示交易结束了
						prepareResult = (int) ((resultBuffer[1]) & 0xFF);
						prepareFlag = false;
						return;
					}

					// Any unhandled command ends the dialogue with PREPARE_TRANSACT_FAIL.
					default:
						prepareResult = PREPARE_TRANSACT_FAIL;
						prepareFlag = false;
						return;
				}
				// Sends the reply just built and receives the next message into the same
				// resultBuffer, overwriting the one just handled.
				iResultLength = L2ExchangeProcess(requestBuffer, requestLength, resultBuffer);
				// An abort during the exchange returns PROCESS_ABORT at once.
				if (checkCardAbortFlag) 
				{
					prepareResult = PROCESS_ABORT;
					return;
				}
				// A timeout earns one retry in which the status byte is changed to 0x01 while
				// requestLength stays the same, so the earlier payload bytes are sent again; any
				// other negative code, or a second failure, becomes prepareResult.
				if (iResultLength < 0) 
				{
					if (iResultLength != RECEIVE_TIMEOUT) 
					{
						// 其它错误--表示发生了异常，此时不需要再进行执行回复的业务流程了
						prepareResult = iResultLength;
						prepareFlag = false;
						return;
					}
					requestBuffer[0] = (byte) 0x55;
					requestBuffer[1] = (byte) 0x01;
					iResultLength = L2ExchangeProcess(requestBuffer, requestLength,
							resultBuffer);
					if (checkCardAbortFlag) 
					{
						prepareResult = PROCESS_ABORT;
						return;
					}
					if (iResultLength < 0) 
					{
						prepareResult = iResultLength;
						prepareFlag = false;
						return;
					}
				}
			}
		}

		// Reached only when the first native reply was zero or negative.
		prepareResult = iResultLength;
		prepareFlag = false;
	}

	private int transaction(byte[] requestData, int requestLength, byte[] returnData) 
	{
		// Shared by quicsProcess, transactProcess and authorizationProcess. Returns the number of
		// bytes written to returnData on TRANS_END, 1 for an unknown command, 0 after an abort
		// during the first native call, or RECEIVE_TIMEOUT whenever an exchange returns a negative
		// value.
		byte requestPackage[] = new byte[1024];
		int requestPackageLength = 0;
		byte resultBuffer[] = new byte[1024];
		byte responseBuffer[] = new byte[1024];
		int hasResponse = 0;
		byte responsePackage[] = new byte[1024];
		int tmpLength = 0;
		
		for (int i=0; i<requestLength; i++)
		{
			requestPackage[requestPackageLength++] = requestData[i];
		}
		
		checkCardAbortFlag = false;
	    
		int iResultLength = L2MainProcess(requestPackage,
				requestPackageLength, resultBuffer);
		// An abort here returns 0 rather than PROCESS_ABORT, so callers cannot tell it apart from
		// an empty result by the return value alone.
		if (checkCardAbortFlag)
		{
			return 0;
		}
		if (iResultLength > 0) 
		{
			do 
			{
				int respLength;
				switch (resultBuffer[0] & 0xff) 
				{
					// Byte 1 is the selection type; application names follow in 30-byte slots from
					// offset 2, each ending at its first zero byte. A 62-byte message holds (62 -
					// 2) / 30 = 2 names. A non-negative listener index is sent back as 0x55 0x00
					// index, a negative one as 0x55 0x01.
					case APP_SELECT:
					{
						byte bSelectType = resultBuffer[1];
						
						iResultLength -= 2;

						int size = iResultLength / 30;
						String [] rArray = new String[size];
						for (int k = 0; k < size; k++) 
						{
							byte temp[] = new byte[30];
							System.arraycopy(resultBuffer, k * 30 + 2, temp, 0,
									30);
							int flag;
							for (flag = 0; flag < 30 && temp[flag] != 0; flag++) 
							{
							}
							rArray[k] = bytes2CharString(temp, flag);
						}
						int index = transactListener.onAppSelect(bSelectType,
								rArray);
						responseBuffer[0] = (byte) 0x55;
						if (index >= 0) 
						{
							responseBuffer[1] = (byte) 0x00;
							respLength = 3;
							responseBuffer[2] = (byte) index;
						}
						else 
						{
							respLength = 2;
							responseBuffer[1] = (byte) 0x01;
						}
					}
						break;

					// Asks the listener for a plaintext PIN; a non-negative return is the number
					// of PIN bytes appended after 0x55 0x00.
					case OFFLINE_PIN: 
					{
						responseBuffer[0] = (byte) 0x55;
						byte temp[] = new byte[1024];
						int index = transactListener.onInputPIN(PLAINTEXT_PIN, temp);
						if (index >= 0)
						{
							responseBuffer[1] = (byte) 0x00;
							respLength = 2;
							for (int l = 0; l < index; l++)
							{
								responseBuffer[respLength++] = temp[l];
							}
						}
						else 
						{
							respLength = 2;
							responseBuffer[1] = (byte) 0x01;
						}
					}
						break;

					// Bytes from offset 9 onward reach the listener unconfirmed as TRACK2INFO: a
					// 20-byte message forwards 11 bytes. The kernel always gets 0x55 0x00.
					case CONFIRM_AMOUNT:
						if (iResultLength > 8)
						{
							byte arrayBuffer[] = new byte[iResultLength - 1 - 8];
							for (int arrayIndex = 0; arrayIndex < (iResultLength - 1 - 8); arrayIndex++) 
							{
								arrayBuffer[arrayIndex] = resultBuffer[arrayIndex + 9];
							}
							transactListener.onKernelMessage(MSG_DONOT_CONFIRM,
									EMVL2MSGID_TRACK2INFO,
									arrayBuffer);
						}
						responseBuffer[0] = (byte) 0x55;
						responseBuffer[1] = (byte) 0x00;
						respLength = 2;
						break;

					// The message id is the base plus the signed second byte; the payload starts
					// at offset 2 and is null when the message has no payload. The listener's
					// return value, cut to its low byte, is the status sent back.
					case VERIFY_ID:
					{
						int msgId = resultBuffer[1] + EMVL2MSGID_IDCARD;
						byte arrayBuff[] = null;
						if (iResultLength > 2) 
						{
							arrayBuff = new byte[iResultLength - 2];
						} 
						for (int arrayIndex = 0; arrayIndex < (iResultLength - 2); arrayIndex++) 
						{
							arrayBuff[arrayIndex] = resultBuffer[arrayIndex + 2];
						}
						int index = transactListener.onKernelMessage(
								MSG_NEED_CONFIRM, msgId,
								arrayBuff);

						responseBuffer[0] = (byte) 0x55;
						responseBuffer[1] = (byte) index;
						respLength = 2;
					}
						break;

					// Message id is big-endian in bytes 1–2, so 0x00 0x0A gives 10
					// (EMVL2MSGID_INCORRECTPIN); the payload starts at offset 3, and an 8-byte
					// zero array is passed when there is none.
					case KERNEL_MESSAGE: 
					{
						int msgId = ((resultBuffer[1] & 0xff) << 8) + (resultBuffer[2] & 0xff);
						byte arrayBuff[];
						if (iResultLength > 3) 
						{
							arrayBuff = new byte[iResultLength - 3];
						} 
						else 
						{
							arrayBuff = new byte[8];
						}
						for (int arrayIndex = 0; arrayIndex < (iResultLength - 3); arrayIndex++) 
						{
							arrayBuff[arrayIndex] = resultBuffer[arrayIndex + 3];
						}
						transactListener.onKernelMessage(MSG_DONOT_CONFIRM,
								msgId, arrayBuff);

						responseBuffer[0] = (byte) 0x55;
						responseBuffer[1] = (byte) 0x00;
						respLength = 2;
					}
						break;

					// Same AID match and reply layout as GET_TAG in prepareProcess; j still names
					// the matching record when the search stops.
					case GET_TAG: 
					{
						byte arrayBuff[] = new byte[1024];
						byte bTagLength = resultBuffer[3];
						byte bTag[] = new byte[bTagLength];
						int j = 0;
						int bFind = 0;

						if (bTagLength > 0)
						{
							for (int iPosition = 0; iPosition < bTagLength; iPosition++)
							{
								bTag[iPosition] = resultBuffer[iPosition + 4];
							}
						
							byte ta[] = new byte[256];
							int index1;
							do 
							{
								index1 = transactListener.onGetAID(j, ta);
								if (index1 > 0) 
								{
									for (int iPosition = 0; iPosition < index1; iPosition++) 
									{
										if (((ta[iPosition]) & (0xff)) == 0x9F
												&& ta[iPosition + 1] == 0x06)
										{
											byte cmdLength = ta[iPosition + 2];
											if (cmdLength == bTagLength) 
											{
												int k;
												for (k = 0; k < cmdLength && ta[iPosition + 3 + k] == bTag[k]; k++) 
												{
												}
												if (k == cmdLength) 
												{
													bFind = 1;
												}
											}
											iPosition += cmdLength + 2;
										}
										if (bFind == 1)
											break;
									}
									if (bFind == 1)
										break;
								}
								j++;
							}
							while (index1 > 0);
						}

						bytes2HexString(bTag, bTagLength);

						int index1 = transactListener.onGetTerminalTag(arrayBuff);
						responseBuffer[0] = (byte) 0x55;
						responseBuffer[1] = (byte) 0x00;
						respLength = 2;
						for (int k = 0; k < index1; k++) 
						{
							responseBuffer[respLength++] = arrayBuff[k];
						}
						if (bFind == 1) 
						{
							arrayBuff = new byte[1024];
							index1 = transactListener.onGetAID(j, arrayBuff);
							for (int k = 0; k < index1; k++) 
							{
								responseBuffer[respLength++] = arrayBuff[k];
							}
						}
					}
						break;

					// Same entry layout as GET_ALLAID in prepareProcess (length, AID, ESEC), with
					// 1024-byte work arrays.
					case GET_ALLAID: 
					{
						byte arrayBuff[] = new byte[1024];
						byte bAIDList[] = new byte[1024];
						int index = 0;
						int numOfAID = 0;
						byte bAIDLength = 0;
						byte aAID[] = new byte[1024];
						int arrayLength;

						do 
						{
							arrayLength = transactListener.onGetAID(index, arrayBuff);
							if (arrayLength > 0) 
							{
								byte bESEC = 0;
								for (int k=0; k<arrayLength; k++) 
								{
									if (((arrayBuff[k]) & (0xff)) == 0x9F && arrayBuff[k+1] == 0x06)
									{
										bAIDLength = arrayBuff[k+2];
										for (int i=0; i<bAIDLength; i++)
										{
											aAID[i] = arrayBuff[k+3+i];
										}
										k += (bAIDLength+3);
									}
									else if (((arrayBuff[k]) & (0xff)) == 0xDF && arrayBuff[k+1] == 0x01)
									{
										bESEC = arrayBuff[k+3];
										k += 3;
									}
								}
								bAIDList[numOfAID++] = bAIDLength;
								for (int i = 0; i < bAIDLength; i++) 
								{
									bAIDList[numOfAID++] = aAID[i];
								}
								bAIDList[numOfAID++] = bESEC;
							}
							index++;
						}
						while (arrayLength > 0);
						responseBuffer[0] = (byte) 0x55;
						if (numOfAID > 0) 
						{
							responseBuffer[1] = (byte) 0x00;
							respLength = 2;
							for (int i = 0; i < numOfAID; i++) 
							{
								responseBuffer[respLength++] = bAIDList[i];
							}
						}
						else 
						{
							respLength = 2;
							responseBuffer[1] = (byte) 0x01;
						}
					}
						break;

					// Same modulus and exponent prefixes and reply layout as GET_RID in
					// prepareProcess.
					case GET_RID: 
					{
						byte bRID[] = new byte[5];
						byte bModuleus[] = new byte[1024];
						byte bExponent[] = new byte[1024];
						for (int i2 = 0; i2 < 5; i2++) 
						{
							bRID[i2] = (byte) ((resultBuffer[1 + i2]) & 0xff);
						}

						int i2 = transactListener.onGetRID(bRID, 5, resultBuffer[6], bModuleus, bExponent);
						responseBuffer[0] = (byte) 0x55;
						if (i2 > 0) 
						{
							respLength = 2;
							responseBuffer[1] = (byte) 0x00;
							int i3 = ((bModuleus[0] & 0xff) << 8) + (bModuleus[1] & 0xff);
							for (i2 = 0; i2 < i3 + 2; i2++) 
							{
								responseBuffer[respLength++] = bModuleus[i2];
							}
							i3 = bExponent[0] & 0xff;
							for (i2 = 0; i2 < i3 + 1; i2++) 
							{
								responseBuffer[respLength++] = bExponent[i2];
							}
						}
						else 
						{
							respLength = 2;
							responseBuffer[1] = (byte) 0x01;
						}
					}
						break;

					// Answers 0x55 0x01 for every PAN check, without asking the listener.
					case CHECK_PAN: 
					{
						byte[] PAN = new byte[128];
						for (int k = 0; k < iResultLength - 1; k++) 
						{
							PAN[k] = (byte) ((resultBuffer[k + 1]) & 0xff);
						}
						responseBuffer[0] = (byte) 0x55;
						responseBuffer[1] = (byte) 0x01;
						respLength = 2;
					}
						break;

					// Keeps the bytes from offset 3 in responsePackage and their count in
					// tmpLength, answers with a fixed nine-byte reply, and sets hasResponse so
					// TRANS_END returns the kept data along with the final data.
					case GET_RESPONSE:
						// 保存响应数据，交易结束时一并返回
						tmpLength = iResultLength - 3;
						for (int k = 0; k < tmpLength; k++) 
						{
							responsePackage[k] = resultBuffer[k + 3];
						}
						responseBuffer[0] = (byte) 0x55;
						responseBuffer[1] = (byte) 0x00;
						responseBuffer[2] = (byte) 0x00;
						responseBuffer[3] = (byte) 0x05;
						responseBuffer[4] = (byte) 0x83;
						responseBuffer[5] = (byte) 0x8A;
						responseBuffer[6] = (byte) 0x02;
						responseBuffer[7] = (byte) 0x30;
						responseBuffer[8] = (byte) 0x30;
						hasResponse = 1;
						respLength = 9;
						break;

					// General device types ask the listener for a plaintext PIN, test types for a
					// ciphertext PIN, and every other type, SECURE_READER_DEVICE included, runs
					// the module's own PIN-entry dialogue through getPIN.
					case ONLINE_PIN:
					{
						responseBuffer[0] = (byte) 0x55;
						byte pinBuffer[] = new byte[128];
						int pin;
						if (mDeviceType == GENERAL_READER_DEVICE || mDeviceType == GENERAL_MPOS_DEVICE)
						{
							pin = transactListener.onInputPIN(PLAINTEXT_PIN, pinBuffer);
						}
						else if (mDeviceType == TEST_READER_DEVICE || mDeviceType == TEST_MPOS_DEVICE)
						{
							pin = transactListener.onInputPIN(CIPHERTEXT_PIN, pinBuffer);
						}
						else
						{
							pin = getPIN(pinBuffer);
						}
						if (pin >= 0)
						{
							responseBuffer[1] = (byte) 0x00;
							respLength = 2;
							for (int k = 0; k < pin; k++)
							{
								responseBuffer[respLength++] = pinBuffer[k];
							}
						}
						else
						{
							respLength = 2;
							responseBuffer[1] = (byte) 0x01;
						}
					}
						break;

					// Everything after the command byte goes to the listener for confirmation; its
					// return value, cut to a byte, is the status sent back.
					case ISSUER_REFERRAL:
					{
						byte arrayBuff[] = new byte[iResultLength - 1];
						for (int arrayIndex = 0; arrayIndex < (iResultLength - 1); arrayIndex++) 
						{
							arrayBuff[arrayIndex] = resultBuffer[arrayIndex + 1];
						}
						int index = transactListener.onKernelMessage(MSG_NEED_CONFIRM,
								EMVL2MSGID_CALLYOURBANK, arrayBuff);

						// 确认返回结果
						responseBuffer[0] = (byte) 0x55;
						responseBuffer[1] = (byte) index;
						respLength = 2;
					}
						break;

					// Unlike the length-prefixed copy in prepareProcess, this reply carries
					// exactly 32 bytes of X and then 32 bytes of Y.
					case GET_ECC: 
					{
						byte bRID[] = new byte[5];
						byte bEccX[] = new byte[256];
						byte bEccY[] = new byte[256];
						for (int i2 = 0; i2 < 5; i2++) 
						{
							bRID[i2] = (byte) ((resultBuffer[1 + i2]) & 0xff);
						}

						int i2 = transactListener.onGetECC(bRID, 5, resultBuffer[6], bEccX, bEccY);
						responseBuffer[0] = (byte) 0x55;
						if (i2 > 0) 
						{
							respLength = 2;
							responseBuffer[1] = (byte) 0x00;
							for (i2 = 0; i2 < 32; i2++) 
							{
								responseBuffer[respLength++] = bEccX[i2];
							}
							for (i2 = 0; i2 < 32; i2++) 
							{
								responseBuffer[respLength++] = bEccY[i2];
							}
						}
						else 
						{
							respLength = 2;
							responseBuffer[1] = (byte) 0x01;
						}
					}
						break;

					// Same field layout and 0–10 byte serial clamp as CHECK_CRL in prepareProcess.
					case CHECK_CRL: 
					{
						byte[] bRID = new byte[5];
						byte[] dwIndex = new byte[5];
						byte[] bCRL = new byte[10];
						for (int k = 0; k < 5; k++) 
						{
							bRID[k] = (byte) ((resultBuffer[k + 1]) & 0xff);
						}
						dwIndex[0] = resultBuffer[6];
						iResultLength--;
						int crlLength = Math.max(0, Math.min(iResultLength - 6, bCRL.length));
						for (int k = 0; k < crlLength; k++) 
						{
							bCRL[k] = (byte) ((resultBuffer[k + 7]) & 0xff);
						}
						responseBuffer[0] = (byte) 0x55;
						String mRID = bytes2HexString(bRID, 5);
						String mIndex = bytes2HexString(dwIndex, 1);
						String mSN = bytes2HexString(bCRL, crlLength);
						if (transactListener.onCheckCRL(mRID, mIndex, mSN) == 0) 
						{
							responseBuffer[1] = (byte) 0x00;
						}
						else 
						{
							responseBuffer[1] = (byte) 0x01;
						}
						respLength = 2;
					}
						break;

					// Forwards the single card-state byte to the listener and always accepts.
					case REMOVE_CARD:
					{
						byte[] cardState = { resultBuffer[1] };
						transactListener.onKernelMessage(MSG_DONOT_CONFIRM,
								EMVL2MSGID_REMOVECARD, cardState);
						responseBuffer[0] = (byte) 0x55;
						responseBuffer[1] = (byte) 0x00;
						respLength = 2;
					}
						break;

					case TRANS_END:
					{
						int index2;
						// With saved response data the output is: two status bytes, 0xC0, a
						// two-byte big-endian saved length, the saved bytes, a two-byte length of
						// the final payload, then that payload from offset 3. With 10 saved bytes
						// and an 8-byte final message: 5 + 10 + 2 + 5 = 22.
						if (hasResponse != 0) 
						{
							// 拷贝循环记录的TLV
							returnData[0] = resultBuffer[1];
							returnData[1] = resultBuffer[2];
							returnData[2] = (byte) 0xC0;
							returnData[3] = (byte) (tmpLength >> 8);
							returnData[4] = (byte) (tmpLength & 0xff);
							index2 = 5;
							for (int k = 0; k < tmpLength; k++) 
							{
								returnData[index2++] = responsePackage[k];
							}
							returnData[index2++] = (byte) ((iResultLength - 3) >> 8);
							returnData[index2++] = (byte) ((iResultLength - 3) & 0xff);
							for (int k = 0; k < iResultLength - 3; k++) 
							{
								returnData[index2++] = resultBuffer[k + 3];
							}
							return index2;
						}
						// Without saved data the whole final message minus its command byte is
						// returned.
						index2 = 0;
						// 拷贝动态的报文
						for (int k = 0; k < iResultLength - 1; k++) 
						{
							returnData[index2++] = resultBuffer[k + 1];
						}
						return index2;
					}

					// An unknown command ends the loop with its code as the only output byte and a
					// length of 1.
					default:
						returnData[0] = (byte) (resultBuffer[0] & 0xff);
						return 1;
				}

				// The loop runs only while the exchange returns zero or more; any negative value
				// falls through to RECEIVE_TIMEOUT whatever the actual code.
				iResultLength = L2ExchangeProcess(responseBuffer, respLength, resultBuffer);
			}
			while (iResultLength >= 0);
		}

		return RECEIVE_TIMEOUT;
	}

	private int pinProcess(byte[] requestPackage, int requestPackageLength, byte[] returnData) 
	{
		// Drives PIN entry on the module. The request is copied into resultBuffer and passed to
		// inputPIN; each reply reports one key event, and Java answers with one command byte (or
		// 0xA1 plus 27 layout bytes) until TRANS_END. A first inputPIN result of zero or less is
		// returned unchanged.
		byte resultBuffer[] = new byte[1024];
		byte responseBuffer[] = new byte[1024];
		byte requestCmd[] = new byte[1024];
		int ret = 0;
		int length = 0;
		for (int i = 0; i < requestPackageLength; i++) 
		{
			resultBuffer[length++] = requestPackage[i];
		}

        ret = inputPIN(resultBuffer, length, responseBuffer);
        if (ret > 0)
        {
        	// pinStatus keeps a cancel or timeout seen earlier so that a failing TRANS_END reports
        	// INPUT_PIN_CANCEL or INPUT_PIN_TIMEOUT instead of the raw device status.
        	int pinStatus = 0;
        	// Kept across iterations, so an unrecognised event resends the previous reply; on the
        	// very first event it is 0 and an empty reply is sent.
        	int cmdLength = 0;
			do
			{
	    		switch (responseBuffer[0] & 0xFF)
	    		{
	    			// 显示信息
	    			case LAYOUT_INIT:
	    			{
	    				// Ten layout bytes from offset 1 go to the listener in a 32-byte buffer it
	    				// may fill in; the first 27 bytes of that buffer are echoed back after
	    				// 0xA1, 28 bytes in all.
	    				byte infoBuffer[] = new byte[32];
	    				System.arraycopy(responseBuffer, 1, infoBuffer, 0, 10);
	    				transactListener.onInputPIN(LAYOUT_REQ, infoBuffer);
	    				requestCmd[0] = (byte)0xA1;
	    				System.arraycopy(infoBuffer, 0, requestCmd, 1, 27);
	    				cmdLength = 28;
	    				break;
	    			}
	    			case NUMBER_PRESS_APPROVE:
	    				transactListener.onInputPIN(PRESS_NUMBER, responseBuffer);
	    				requestCmd[0] = (byte)0xB0;
	    				cmdLength = 1;
	    				break;
	    				
	    			// Declined digit and declined Enter are answered without telling the listener.
	    			case NUMBER_PRESS_DECLINE:
	    				requestCmd[0] = (byte)0xB1;
	    				cmdLength = 1;
	    				break;
	    				
	    			case ENTER_PRESSED_DECLINE:
	    				requestCmd[0] = (byte)0xB2;
	    				cmdLength = 1;
	    				break;
	    				
	    			case DELETE_PRESSED:
	    				transactListener.onInputPIN(PRESS_DELETE, responseBuffer);
	    				requestCmd[0] = (byte)0xB3;
	    				cmdLength = 1;
	    				break;
	    				
	    			case CANCEL_PRESSED:
	    				transactListener.onInputPIN(PRESS_CANCEL, responseBuffer);
	    				pinStatus = INPUT_PIN_CANCEL;
	    				requestCmd[0] = (byte)0xC1;
	    				cmdLength = 1;
	    				break;
	    			case INPUT_END_REQ:
	    				transactListener.onInputPIN(PRESS_ENTER, responseBuffer);
	    				requestCmd[0] = (byte)0xC1;
	    				cmdLength = 1;
	    				break;
	    			case PRESSED_TIMEOUT:
	    				transactListener.onInputPIN(INPUT_TIMEOUT, responseBuffer);
	    				pinStatus = INPUT_PIN_TIMEOUT;
	    				requestCmd[0] = (byte)0xC1;
	    				cmdLength = 1;
	    				break;
	    			// 返回安全计算后的数据
	    			case TRANS_END:
	    				// Status 0 means byte 2 holds the result length and the result starts at
	    				// offset 3; that length is the return value.
	    				if (responseBuffer[1] == 0)
	    				{
	    					if (responseBuffer[2] > 0)
	    					{
	    						System.arraycopy(responseBuffer, 3, returnData, 0, responseBuffer[2]);
	    					}
	    					return responseBuffer[2];
	    				}
	    				return (pinStatus == 0) ? responseBuffer[1] : pinStatus;
	    				
	    			default:
	    				break;
	    		}
			}
			while (L2ExchangeProcess(requestCmd, cmdLength, responseBuffer) >= 0);
			// Reached when an exchange returns a negative value before TRANS_END.
			ret = RECEIVE_TIMEOUT;
        }

		return ret;
	}

	private int getDate(byte[] returnData) 
	{
		int pm;
		Calendar ca;

		// Builds the seven-byte DFA1 date value: two-byte big-endian year, month 1–12, day,
		// 24-hour hour, minute, second.
		ca = Calendar.getInstance();
		
		int year = ca.get(Calendar.YEAR);// 获取年份
		int month = ca.get(Calendar.MONTH) + 1;// 获取月份
		int day = ca.get(Calendar.DATE);// 获取日
		int hour = ca.get(Calendar.HOUR); // 小时
		int minute = ca.get(Calendar.MINUTE);// 分
		int second = ca.get(Calendar.SECOND);// 秒
		pm = ca.get(Calendar.AM_PM); // AM_PM(0对应午前，1对应于午后)
		// Calendar.HOUR counts 0–11, so adding 12 in the afternoon gives a 24-hour value: 2 PM
		// becomes 14 and noon becomes 12.
		if (pm == 1) 
		{
			hour += 12;
		}
		
		returnData[0] = (byte) ((year >> 8) & 0xFF);
		returnData[1] = (byte) (year & 0xFF);
		returnData[2] = (byte) (month & 0xFF);
		returnData[3] = (byte) (day & 0xFF);
		returnData[4] = (byte) (hour & 0xFF);
		returnData[5] = (byte) (minute & 0xFF);
		returnData[6] = (byte) (second & 0xFF);
				
		return 7;
	}
	
	private int getAmount(int transType, int totalAmount, int otherAmount, byte[] returnData) 
	{
		// Nine-byte DFA0 value: transaction type, then both amounts as 32-bit big-endian integers;
		// a total of 1234 (0x000004D2) is written as 00 00 04 D2.
		returnData[0] = (byte) transType;
		returnData[1] = (byte) ((totalAmount >> 24) & 0xFF);
		returnData[2] = (byte) ((totalAmount >> 16) & 0xFF);
		returnData[3] = (byte) ((totalAmount >> 8) & 0xFF);
		returnData[4] = (byte) (totalAmount & 0xFF);
		returnData[5] = (byte) ((otherAmount >> 24) & 0xFF);
		returnData[6] = (byte) ((otherAmount >> 16) & 0xFF);
		returnData[7] = (byte) ((otherAmount >> 8) & 0xFF);
		returnData[8] = (byte) (otherAmount & 0xFF);
				
		return 9;
	}
	
	private int getPIN(byte[] pinData) 
	{
		// Thirteen-byte PIN request: mode byte 0x01, the four package-hash bytes most significant
		// first, then eight zero bytes copied from a freshly allocated array; a hash of 0x12345678
		// starts the package with 01 12 34 56 78.
		byte[] requestPackage = new byte[13];
		
		requestPackage[0] = (byte) 0x01;
		requestPackage[1] = (byte) ((mPackageName & 0xFF000000) >> 24);
		requestPackage[2] = (byte) ((mPackageName & 0x00FF0000) >> 16);
		requestPackage[3] = (byte) ((mPackageName & 0x0000FF00) >> 8);
		requestPackage[4] = (byte) (mPackageName & 0x000000FF);
		
		byte[] arrayBuffer = new byte[8];
		System.arraycopy(arrayBuffer, 0, requestPackage, 5, 8);
		
		return pinProcess(requestPackage, 13, pinData);
	}
	
	/**
	 * Fills the 22-byte device configuration sent as DFA2 for reader device types: D1, D3–D6,
	 * D12–D14, D16 and D18–D22 are 1, D7–D10 and D15 are 0, D2 and D17 default to 1, and D11
	 * follows mForceOnline.
	 */
	private int getGeneralReader(byte[] bufData) 
	{
		// D1
		bufData[0] = (byte) 0x01;

		// D2
		if (mBypassMode > 0) 
		{
			// A positive bypass mode is written as its low eight bits.
			bufData[1] = (byte) mBypassMode;
		}
		else 
		{
			bufData[1] = (byte) 0x01;
		}

		// D3
		bufData[2] = (byte) 0x01;

		// D4
		bufData[3] = (byte) 0x01;

		// D5
		bufData[4] = (byte) 0x01;

		// D6
		bufData[5] = (byte) 0x01;

		// D7
		bufData[6] = (byte) 0x00;

		// D8
		bufData[7] = (byte) 0x00;

		// D9
		bufData[8] = (byte) 0x00;

		// D10
		bufData[9] = (byte) 0x00;

		// D11
		if (mForceOnline > 0) 
		{
			bufData[10] = (byte) 0x01;
		}
		else 
		{
			bufData[10] = (byte) 0x00;
		}

		// D12
		bufData[11] = (byte) 0x01;

		// D13
		bufData[12] = (byte) 0x01;

		// D14
		bufData[13] = (byte) 0x01;

		// D15
		bufData[14] = (byte) 0x00;

		// D16
		bufData[15] = (byte) 0x01;

		// D17
		if (mBypassMode > 0) 
		{
			bufData[16] = (byte) mBypassMode;
		}
		else 
		{
			bufData[16] = (byte) 0x01;
		}

		// D18
		bufData[17] = (byte) 0x01;

		// D19
		bufData[18] = (byte) 0x01;

		// D20
		bufData[19] = (byte) 0x01;

		// D21
		bufData[20] = (byte) 0x01;

		// D22
		bufData[21] = (byte) 0x01;
				

		return 22;
	}
	
	
	/**
	 * mPOS variant of the 22-byte configuration: D1, D3–D5, D8–D10, D15, D18 and D22 are 0, D6,
	 * D7, D12–D14, D16 and D19–D21 are 1, and D2 and D17 default to 0.
	 */
	private int getGeneralMpos(byte[] bufData) 
	{
		// D1
		bufData[0] = (byte) 0x00;

		// D2
		if (mBypassMode > 0) 
		{
			bufData[1] = (byte) mBypassMode;
		}
		else 
		{
			bufData[1] = (byte) 0x00;
		}

		// D3
		bufData[2] = (byte) 0x00;

		// D4
		bufData[3] = (byte) 0x00;

		// D5
		bufData[4] = (byte) 0x00;

		// D6
		bufData[5] = (byte) 0x01;

		// D7
		bufData[6] = (byte) 0x01;

		// D8
		bufData[7] = (byte) 0x00;

		// D9
		bufData[8] = (byte) 0x00;

		// D10
		bufData[9] = (byte) 0x00;

		// D11
		if (mForceOnline > 0) 
		{
			bufData[10] = (byte) 0x01;
		}
		else 
		{
			bufData[10] = (byte) 0x00;
		}

		// D12
		bufData[11] = (byte) 0x01;

		// D13
		bufData[12] = (byte) 0x01;

		// D14
		bufData[13] = (byte) 0x01;

		// D15
		bufData[14] = (byte) 0x00;

		// D16
		bufData[15] = (byte) 0x01;

		// D17
		if (mBypassMode > 0) 
		{
			bufData[16] = (byte) mBypassMode;
		}
		else 
		{
			bufData[16] = (byte) 0x00;
		}

		// D18
		bufData[17] = (byte) 0x00;

		// D19
		bufData[18] = (byte) 0x01;

		// D20
		bufData[19] = (byte) 0x01;

		// D21
		bufData[20] = (byte) 0x01;

		// D22
		bufData[21] = (byte) 0x00;
		

		return 22;
	}
	
	/**
	 * Secure-reader variant: identical to the reader configuration except that D2 and D17 default
	 * to 0 when no bypass mode is set.
	 */
	private int getSecureReader(byte[] bufData) 
	{
		// D1
		bufData[0] = (byte) 0x01;

		// D2
		if (mBypassMode > 0) 
		{
			bufData[1] = (byte) mBypassMode;
		}
		else 
		{
			bufData[1] = (byte) 0x00;
		}

		// D3
		bufData[2] = (byte) 0x01;

		// D4
		bufData[3] = (byte) 0x01;

		// D5
		bufData[4] = (byte) 0x01;

		// D6
		bufData[5] = (byte) 0x01;

		// D7
		bufData[6] = (byte) 0x00;

		// D8
		bufData[7] = (byte) 0x00;

		// D9
		bufData[8] = (byte) 0x00;

		// D10
		bufData[9] = (byte) 0x00;

		// D11
		if (mForceOnline > 0) 
		{
			bufData[10] = (byte) 0x01;
		}
		else 
		{
			bufData[10] = (byte) 0x00;
		}

		// D12
		bufData[11] = (byte) 0x01;

		// D13
		bufData[12] = (byte) 0x01;

		// D14
		bufData[13] = (byte) 0x01;

		// D15
		bufData[14] = (byte) 0x00;

		// D16
		bufData[15] = (byte) 0x01;

		// D17
		if (mBypassMode > 0) 
		{
			bufData[16] = (byte) mBypassMode;
		}
		else 
		{
			bufData[16] = (byte) 0x00;
		}

		// D18
		bufData[17] = (byte) 0x01;

		// D19
		bufData[18] = (byte) 0x01;

		// D20
		bufData[19] = (byte) 0x01;

		// D21
		bufData[20] = (byte) 0x01;

		// D22
		bufData[21] = (byte) 0x01;
				

		return 22;
	}
	
	/**
	 * Formats every byte with %c into one string and hands it to the listener's debug callback.
	 */
	private void sslLog(byte[] buffer)
	{
		String str="";
	    for(int k=0;k<buffer.length;k++){
	    	str=str+String.format("%c", buffer[k]);
	    }
	    transactListener.onDebug(str);
	}

	/**
	 * Pattern shared by the guarded wrappers: a nonzero callCounter returns MULTI_INVOKE_ERROR at
	 * once; otherwise the counter is set to 1 around the native call and reset to 0 on every exit
	 * path, so a second caller is refused rather than queued.
	 */
	public int ICCSendRecv(byte[] sendData, int sendDataLength, byte[] recvData)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			ret = ICCSendRecvM(sendData, sendDataLength, recvData);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	public int PCDSendRecv(byte[] sendData, int sendDataLength, byte[] recvData)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			ret = PCDSendRecvM(sendData, sendDataLength, recvData);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	public int RFOff()
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			ret = RFOffM();
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	/**
	 * The flag is raised before abortProcess so that a dialogue loop waking from its native call
	 * sees it. No callCounter guard applies: it must run while another guarded call or the
	 * card-check thread holds the counter.
	 */
	public void abortCheckCard()
	{
		debugLog(_FUNC_() + " in");
		checkCardAbortFlag = true;
		abortProcess();
		debugLog(_FUNC_() + " out");
	}

	/**
	 * Calls the native abort without raising the abort flag, so dialogue loops treat the
	 * interrupted call like any other result.
	 */
	public void abortSecureModule()
	{
		abortProcess();
	}

	public int authorizationProcess(boolean online, byte[] authData, int authDataLength, byte[] returnData)
	{
		if (callCounter == 0)
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			// Request: command byte 4, the contactless flag from the last card check, 1 for online
			// or 0 for offline, then the authorisation data; the 512-byte buffer bounds the data
			// at 509 bytes.
			byte requestPackage[] = new byte[512];
			requestPackage[0] = 4;
			requestPackage[1] = isNFC;
			if (online)
			{
				requestPackage[2] = 1;
			}
			else
			{
				requestPackage[2] = 0;
			}
			int length = 3;
			for (int i = 0; i < authDataLength; i++)
			{
				requestPackage[length++] = authData[i];
			}
			checkCardAbortFlag = false;
			int ret = transaction(requestPackage, length, returnData);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
			return ret;
		}
		return MULTI_INVOKE_ERROR;
	}

	/**
	 * The counter is released before the exit log line here, unlike the other wrappers.
	 */
	public int buzzerOnDevice(int beepTimes)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in times=" + beepTimes);
			ret = buzzerOnDeviceM(beepTimes);
			callCounter = 0;
			debugLog(_FUNC_() + " out ret=" + ret);
		}
		return ret;
	}

	public int calc8583MAC(int encryptType, byte[] macData, int length, byte[] macResult)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in encryptType=" + encryptType + " length=" + length);
			// MAC input: four package-hash bytes, the encryption type byte, then the data, length
			// + 5 bytes in all.
			byte requestPackage[] = new byte[length + 5];
			requestPackage[0] = (byte) ((mPackageName & 0xFF000000) >> 24);
			requestPackage[1] = (byte) ((mPackageName & 0x00FF0000) >> 16);
			requestPackage[2] = (byte) ((mPackageName & 0x0000FF00) >> 8);
			requestPackage[3] = (byte) (mPackageName & 0x000000FF);
			requestPackage[4] = (byte) encryptType;
			System.arraycopy(macData, 0, requestPackage, 5, length);
			ret = calcMAC(requestPackage, length + 5, macResult);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	/**
	 * Asynchronous: on success it returns 0 as soon as the thread starts, and callCounter stays 1
	 * until the thread's run method resets it, so other guarded calls return MULTI_INVOKE_ERROR
	 * while a card check is pending. The result arrives through onCheckCardCompleted.
	 */
	public int checkCard(int cardType, int mDeviceType, byte[] data, int dataLength, int timeout)
	{
		int ret = MULTI_INVOKE_ERROR;
		if (callCounter == 0)
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in timeout=" + timeout);
			if (checkCardThread == null)
			{
				// The first byte of the request is a mode byte (0xA0 for test device types, 1
				// otherwise) and the caller's data follows it.
				byte checkData[] = new byte[dataLength + 1];
				for (int i = 0; i < dataLength; i++)
				{
					checkData[i + 1] = data[i];
				}
				this.mDeviceType = mDeviceType;
				switch (mDeviceType)
				{
					case GENERAL_MPOS_DEVICE:
					case GENERAL_READER_DEVICE:
						checkData[0] = 1;
						break;
					case TEST_MPOS_DEVICE:
					case TEST_READER_DEVICE:
						checkData[0] = (byte) 0xA0;
						break;
					default:
						checkData[0] = 1;
						break;
				}
				checkCardThread = new CheckCardThread(cardType, checkData, timeout);
				checkCardThread.start();
				debugLog(_FUNC_() + " out");
				return 0;
			}
			// A card-check thread still exists, so no new one is started and MULTI_INVOKE_ERROR is
			// returned.
			debugLog(_FUNC_() + " out checkCardThread alreadly started");
		}
		return ret;
	}

	public int dataEncrypt(byte[] keyIndex, byte encryptType, byte[] plainData, int plainDataLength, byte[] encryptData)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in keyIndex=" + keyIndex + " encryptType=" + encryptType
					+ " plaintextLength=" + plainDataLength);
			// Encryption input is the four package-hash bytes followed by the plaintext.
			byte requestPackage[] = new byte[plainDataLength + 4];
			requestPackage[0] = (byte) ((mPackageName & 0xFF000000) >> 24);
			requestPackage[1] = (byte) ((mPackageName & 0x00FF0000) >> 16);
			requestPackage[2] = (byte) ((mPackageName & 0x0000FF00) >> 8);
			requestPackage[3] = (byte) (mPackageName & 0x000000FF);
			System.arraycopy(plainData, 0, requestPackage, 4, plainDataLength);
			ret = encrypt(keyIndex, encryptType, requestPackage, plainDataLength + 4, encryptData);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	public int getCellVolt()
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			byte volt[] = new byte[128];
			ret = CellVolt(volt);
			// On a 0 result the first four bytes are read as a big-endian integer: 00 00 0F A0
			// gives 4000. Any other native result is returned unchanged.
			if (ret == 0)
			{
				ret = ((volt[0] & 0xff) << 24) + ((volt[1] & 0xff) << 16) + ((volt[2] & 0xff) << 8) + (volt[3] & 0xff);
			}
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	public int getConfig(byte[] config)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			byte cmdBuffer[] = new byte[512];
			byte respBuffer[] = new byte[512];
			// Command 6, 6, 10 reads the configuration. Reply byte 1 is the status; when it is 0,
			// byte 2 gives the length and the data starts at offset 3; otherwise the status is
			// returned negated, so 0x05 gives -5.
			cmdBuffer[0] = 6;
			cmdBuffer[1] = 6;
			cmdBuffer[2] = 10;
			ret = onSecureModuleM(cmdBuffer, 3, respBuffer);
			if (ret > 0)
			{
				if (respBuffer[1] == 0)
				{
					ret = respBuffer[2] & 0xff;
					System.arraycopy(respBuffer, 3, config, 0, ret);
					debugLog(_FUNC_() + " out ret=" + ret);
					callCounter = 0;
				}
				else
				{
					debugLog(_FUNC_() + " out ret=" + respBuffer[1]);
					callCounter = 0;
					ret = -(respBuffer[1] & 0xff);
				}
			}
			else
			{
				debugLog(_FUNC_() + " out ret=" + ret);
				callCounter = 0;
			}
		}
		return ret;
	}

	public String getFirmwareVer()
	{
		String version;
		if (callCounter != 0)
		{
			version = "MULTI_INVOKE_ERROR";
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			byte terminalInfo[] = new byte[1024];
			// Parses the terminal information as a TLV list and returns the value of the software
			// tag as text. A first tag byte with its low five bits all set takes a second byte; a
			// one-byte tag gets a "00" prefix.
			int infoLength = getTerminalID(terminalInfo, 5);
			if (infoLength > 0)
			{
				infoLength = Math.min(infoLength, terminalInfo.length);
				int n = 0;
				while (true)
				{
					byte byteTemp[] = new byte[4];
					int tagLength;
					byteTemp[0] = terminalInfo[n++];
					if ((0x1F & (byteTemp[0])) == 0x1F && n < infoLength)
					{
						byteTemp[1] = terminalInfo[n++];
						tagLength = 2;
					}
					else
					{
						tagLength = 1;
					}
					String tag;
					if (tagLength == 1)
						tag = "00" + bytes2HexString(byteTemp, 1);
					else
						tag = bytes2HexString(byteTemp, 2);

					if (n >= infoLength)
					{
						version = "";
						break;
					}
					byteTemp[tagLength] = terminalInfo[n++];
					int valueLength = byteTemp[tagLength] & 0xff;
					// Length bytes of 128 or more announce 1–3 further length bytes, combined
					// least significant first here: 0x82 0x10 0x01 gives 0x0110 = 272. More than
					// three, or more than remain, end the search with an empty string.
					if (valueLength >= 128)
					{
						int numberLength = valueLength - 128;
						if (numberLength > 3 || numberLength > infoLength - n)
						{
							version = "";
							break;
						}
						valueLength = 0;
						for (int i = 0; i < numberLength; i++)
						{
							valueLength += (terminalInfo[n++] & 0xff) << (i * 8);
						}
					}
					if (valueLength > infoLength - n)
					{
						version = "";
						break;
					}
					byte valueData[] = new byte[valueLength];
					for (int i = 0; i < valueLength; i++)
					{
						valueData[i] = terminalInfo[n++];
					}
					if (tag.compareTo(SOFTWARE_TAG) == 0)
					{
						version = "";
						for (int k = 0; k < valueData.length; k++)
						{
							version = version + String.format("%c", valueData[k]);
						}
						break;
					}
					if (n >= infoLength)
					{
						version = "";
						break;
					}
				}
			}
			else
			{
				// Failure text is a fixed prefix plus the native result in hex; %02X prints a
				// negative int as eight hex digits, so -2 gives FFFFFFFE.
				version = "\u67e5\u8be2\u5931\u8d25\uff1a " + String.format("%02X", infoLength);
			}
			debugLog(_FUNC_() + " out version=" + version);
			callCounter = 0;
		}
		return version;
	}

	public String getHardwareVer()
	{
		String version;
		if (callCounter != 0)
		{
			version = "MULTI_INVOKE_ERROR";
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			byte terminalInfo[] = new byte[1024];
			// Same TLV walk as getFirmwareVer, stopping at the hardware tag instead.
			int infoLength = getTerminalID(terminalInfo, 5);
			if (infoLength > 0)
			{
				infoLength = Math.min(infoLength, terminalInfo.length);
				int n = 0;
				while (true)
				{
					byte byteTemp[] = new byte[4];
					int tagLength;
					byteTemp[0] = terminalInfo[n++];
					if ((0x1F & (byteTemp[0])) == 0x1F && n < infoLength)
					{
						byteTemp[1] = terminalInfo[n++];
						tagLength = 2;
					}
					else
					{
						tagLength = 1;
					}
					String tag;
					if (tagLength == 1)
						tag = "00" + bytes2HexString(byteTemp, 1);
					else
						tag = bytes2HexString(byteTemp, 2);

					if (n >= infoLength)
					{
						version = "";
						break;
					}
					byteTemp[tagLength] = terminalInfo[n++];
					int valueLength = byteTemp[tagLength] & 0xff;
					if (valueLength >= 128)
					{
						int numberLength = valueLength - 128;
						if (numberLength > 3 || numberLength > infoLength - n)
						{
							version = "";
							break;
						}
						valueLength = 0;
						for (int i = 0; i < numberLength; i++)
						{
							valueLength += (terminalInfo[n++] & 0xff) << (i * 8);
						}
					}
					if (valueLength > infoLength - n)
					{
						version = "";
						break;
					}
					byte valueData[] = new byte[valueLength];
					for (int i = 0; i < valueLength; i++)
					{
						valueData[i] = terminalInfo[n++];
					}
					if (tag.compareTo(HARDWARE_TAG) == 0)
					{
						version = "";
						for (int k = 0; k < valueData.length; k++)
						{
							version = version + String.format("%c", valueData[k]);
						}
						break;
					}
					if (n >= infoLength)
					{
						version = "";
						break;
					}
				}
			}
			else
			{
				version = "\u67e5\u8be2\u5931\u8d25\uff1a " + String.format("%02X", infoLength);
			}
			debugLog(_FUNC_() + " out version=" + version);
			callCounter = 0;
		}
		return version;
	}

	public String getSDKVer()
	{
		return SDK_VERSION;
	}

	public int getSMStatus(byte[] status)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			byte cmdBuffer[] = new byte[512];
			byte respBuffer[] = new byte[512];
			// Command 1, 14, 0x55 reads module status. Reply byte 0 is the status; when it is 0
			// the remaining ret - 1 bytes are copied to the caller, otherwise the status is
			// returned negated.
			cmdBuffer[0] = 1;
			cmdBuffer[1] = 14;
			cmdBuffer[2] = 0x55;
			ret = onSecureModuleM(cmdBuffer, 3, respBuffer);
			if (ret > 0)
			{
				if (respBuffer[0] == 0)
				{
					ret--;
					System.arraycopy(respBuffer, 1, status, 0, ret);
					callCounter = 0;
					debugLog(_FUNC_() + " out ret=" + ret);
				}
				else
				{
					debugLog(_FUNC_() + " out ret=" + respBuffer[0]);
					callCounter = 0;
					ret = -(respBuffer[0] & 0xff);
				}
			}
			else
			{
				debugLog(_FUNC_() + " out ret=" + ret);
				callCounter = 0;
			}
		}
		return ret;
	}

	public int initSAMCard(byte[] inputData)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			ret = initSAMCardM(inputData);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	public int inputOnlinePIN(byte[] panBlock, int panBlockLength, byte[] pinBlock)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in panBlockLength=" + panBlockLength);
			// Online PIN request: mode byte 0, four package-hash bytes, then the PAN block,
			// panBlockLength + 5 bytes; this mode byte differs from the 1 used by inputPassword
			// and getPIN.
			byte requestPackage[] = new byte[panBlockLength + 5];
			requestPackage[0] = 0;
			requestPackage[1] = (byte) ((mPackageName & 0xFF000000) >> 24);
			requestPackage[2] = (byte) ((mPackageName & 0x00FF0000) >> 16);
			requestPackage[3] = (byte) ((mPackageName & 0x0000FF00) >> 8);
			requestPackage[4] = (byte) (mPackageName & 0x000000FF);
			System.arraycopy(panBlock, 0, requestPackage, 5, panBlockLength);
			ret = pinProcess(requestPackage, panBlockLength + 5, pinBlock);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	public int inputPassword(byte[] password)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			// Five-byte request: mode byte 1 and the package hash, with no PAN block.
			byte requestPackage[] = {
					1,
					(byte) ((mPackageName & 0xFF000000) >> 24),
					(byte) ((mPackageName & 0x00FF0000) >> 16),
					(byte) ((mPackageName & 0x0000FF00) >> 8),
					(byte) (mPackageName & 0x000000FF) };
			ret = pinProcess(requestPackage, 5, password);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	public int ledStatusOnDevice(int ledIndex, int ledStatus)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in ledIndex=" + ledIndex + " ledStatus=" + ledStatus);
			ret = ledStatusOnDeviceM(ledIndex, ledStatus);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	/**
	 * Passes the caller's command and response buffers straight to the module under the usual
	 * guard.
	 */
	public int onSecureModule(byte[] cmdBuffer, int cmdBufferLength, byte[] respBuffer)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			ret = onSecureModuleM(cmdBuffer, cmdBufferLength, respBuffer);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	/**
	 * Runs synchronously. Both amounts must parse as decimal ints or AMOUNT_ERROR is returned. The
	 * request is the byte 1 followed by three TLVs: DF A0 amount (9 bytes), DF A1 date (7 bytes),
	 * DF A2 device configuration (22 bytes), 48 bytes in all for a known device type.
	 */
	public int prepareTransaction(int mDeviceType, int transType, String amount, String otherAmount)
	{
		if (callCounter == 0)
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			byte requestBuffer[] = new byte[1024];
			byte amountBuffer[] = new byte[16];
			byte dateBuffer[] = new byte[16];
			byte configBuffer[] = new byte[64];
			int totalAmount;
			int otherAmountValue;
			try
			{
				totalAmount = Integer.parseInt(amount);
				otherAmountValue = Integer.parseInt(otherAmount);
			}
			catch (NumberFormatException e)
			{
				callCounter = 0;
				debugLog(_FUNC_() + " out ret=" + AMOUNT_ERROR);
				return AMOUNT_ERROR;
			}
			// DFA0 金额
			requestBuffer[0] = 1;
			// The length byte goes in at offset 3 after the tag, and the value follows from offset
			// 4.
			requestBuffer[1] = (byte) 0xDF;
			requestBuffer[2] = (byte) 0xA0;
			int length = getAmount(transType, totalAmount, otherAmountValue, amountBuffer);
			int pos = 4;
			requestBuffer[3] = (byte) length;
			for (int i = 0; i < length; i++)
			{
				requestBuffer[pos++] = amountBuffer[i];
			}
			// DFA1 日期
			requestBuffer[pos++] = (byte) 0xDF;
			requestBuffer[pos++] = (byte) 0xA1;
			length = getDate(dateBuffer);
			requestBuffer[pos++] = (byte) length;
			for (int i = 0; i < length; i++)
			{
				requestBuffer[pos++] = dateBuffer[i];
			}
			this.mDeviceType = mDeviceType;
			// DFA2 设备配置
			requestBuffer[pos++] = (byte) 0xDF;
			requestBuffer[pos++] = (byte) 0xA2;
			// For an unrecognised device type length keeps the 7 from getDate, so DF A2 carries
			// seven zero bytes from the empty configBuffer.
			switch (this.mDeviceType)
			{
				case GENERAL_MPOS_DEVICE:
				case TEST_MPOS_DEVICE:
					length = getGeneralMpos(configBuffer);
					break;
				case GENERAL_READER_DEVICE:
				case TEST_READER_DEVICE:
					length = getGeneralReader(configBuffer);
					break;
				case SECURE_READER_DEVICE:
					length = getSecureReader(configBuffer);
					break;
				default:
					break;
			}
			requestBuffer[pos++] = (byte) length;
			for (int i = 0; i < length; i++)
			{
				requestBuffer[pos++] = configBuffer[i];
			}
			// The failure value is preset so any path through prepareProcess that does not assign
			// prepareResult still reports failure.
			prepareFlag = true;
			prepareResult = PREPARE_TRANSACT_FAIL;
			prepareProcess(requestBuffer, pos);
			debugLog(_FUNC_() + " out ret=" + prepareResult);
			callCounter = 0;
			return prepareResult;
		}
		return MULTI_INVOKE_ERROR;
	}

	public int quicsProcess(byte[] returnData)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			// The request is the single byte 0xA0; the buffer's second byte is not sent.
			byte requestPackage[] = new byte[2];
			requestPackage[0] = (byte) 0xA0;
			ret = transaction(requestPackage, 1, returnData);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	/**
	 * Reads offline transaction logs: after a DF A2 configuration dialogue over readOfflineTrans,
	 * TRANS_END reports a log count and each log is fetched by index into one row of logData.
	 * Returns the number of logs read, 0 when none, or an error code.
	 */
	public int readTransLog(int cardType, int mDeviceType, byte[][] logData)
	{
		if (callCounter == 0)
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in cardType=" + cardType + " deviceClass=" + mDeviceType);
			byte resultBuffer[] = new byte[1024];
			byte requestBuffer[] = new byte[1024];
			byte configBuffer[] = new byte[64];
			this.mDeviceType = mDeviceType;
			// The request starts with 0 for contact or 1 for contactless cards, then 0, the DF A2
			// tag, a length byte and the configuration.
			if (cardType == CARDTYPE_IC)
			{
				requestBuffer[0] = 0;
			}
			else
			{
				if (cardType != CARDTYPE_NFC)
				{
					debugLog(_FUNC_() + " out ret=" + PARAM_ERROR);
					callCounter = 0;
					return PARAM_ERROR;
				}
				requestBuffer[0] = 1;
			}
			requestBuffer[1] = 0;
			requestBuffer[2] = (byte) 0xDF;
			requestBuffer[3] = (byte) 0xA2;
			int configLength;
			switch (this.mDeviceType)
			{
				case GENERAL_MPOS_DEVICE:
				case TEST_MPOS_DEVICE:
					configLength = getGeneralMpos(configBuffer);
					break;
				case GENERAL_READER_DEVICE:
				case TEST_READER_DEVICE:
					configLength = getGeneralReader(configBuffer);
					break;
				case SECURE_READER_DEVICE:
					configLength = getSecureReader(configBuffer);
					break;
				default:
					configLength = 0;
					break;
			}
			int requestLength = 5;
			requestBuffer[4] = (byte) configLength;
			for (int i = 0; i < configLength; i++)
			{
				requestBuffer[requestLength++] = configBuffer[i];
			}
			int iResultLength = readOfflineTrans(requestBuffer, requestLength, resultBuffer);
			if (iResultLength > 0)
			{
				int cmdLength = 0;
				int lastLength = 0;
				// Only GET_TAG, GET_ALLAID, GET_RID and TRANS_END are handled; any other command
				// resends the last request with cmdLength from the previous step.
				do
				{
					switch (resultBuffer[0] & 0xFF)
					{
						case GET_TAG:
						{
							byte arrayBuff[] = new byte[1024];
							byte bTagLength = resultBuffer[3];
							byte bTag[] = new byte[bTagLength];
							int index1 = 0;
							int bFind = 0;

							if (bTagLength > 0)
							{
								for (int iPosition = 0; iPosition < bTagLength; iPosition++)
								{
									bTag[iPosition] = resultBuffer[iPosition + 4];
								}

								byte ta[] = new byte[256];
								int index;
								do
								{
									index = transactListener.onGetAID(index1, ta);
									if (index > 0)
									{
										for (int iPosition = 0; iPosition < index; iPosition++)
										{
											if (((ta[iPosition]) & (0xff)) == 0x9F
													&& ta[iPosition + 1] == 0x06)
											{
												byte tagLength = ta[iPosition + 2];
												if (tagLength == bTagLength)
												{
													int k;
													for (k = 0; k < tagLength && ta[iPosition + 3 + k] == bTag[k]; k++)
													{
													}
													if (k == tagLength)
													{
														bFind = 1;
													}
												}
												iPosition += tagLength + 2;
											}
											if (bFind == 1)
												break;
										}
										if (bFind == 1)
											break;
									}
									index1++;
								}
								while (index > 0);
							}

							bytes2HexString(bTag, bTagLength);

							int index = transactListener.onGetTerminalTag(arrayBuff);
							requestBuffer[0] = (byte) 0x55;
							requestBuffer[1] = (byte) 0x00;
							cmdLength = 2;
							for (int k = 0; k < index; k++)
							{
								requestBuffer[cmdLength++] = arrayBuff[k];
							}
							if (bFind == 1)
							{
								arrayBuff = new byte[1024];
								index = transactListener.onGetAID(index1, arrayBuff);
								for (int k = 0; k < index; k++)
								{
									requestBuffer[cmdLength++] = arrayBuff[k];
								}
							}
							lastLength = cmdLength;
						}
							break;

						case GET_ALLAID:
						{
							byte arrayBuff[] = new byte[256];
							byte bAIDList[] = new byte[1024];
							int index = 0;
							int numOfAID = 0;
							byte bAIDLength = 0;
							byte aAID[] = new byte[256];
							int arrayLength;

							do
							{
								arrayLength = transactListener.onGetAID(index, arrayBuff);
								if (arrayLength > 0)
								{
									byte bESEC = 0;
									for (int k = 0; k < arrayLength; k++)
									{
										if (((arrayBuff[k]) & (0xff)) == 0x9F && arrayBuff[k+1] == 0x06)
										{
											bAIDLength = arrayBuff[k+2];
											for (int i = 0; i < bAIDLength; i++)
											{
												aAID[i] = arrayBuff[k+3+i];
											}
											k += (bAIDLength+3);
										}
										else if (((arrayBuff[k]) & (0xff)) == 0xDF && arrayBuff[k+1] == 0x01)
										{
											bESEC = arrayBuff[k+3];
											k += 3;
										}
									}
									bAIDList[numOfAID++] = bAIDLength;
									for (int i = 0; i < bAIDLength; i++)
									{
										bAIDList[numOfAID++] = aAID[i];
									}
									bAIDList[numOfAID++] = bESEC;
								}
								index++;
							}
							while (arrayLength > 0);
							requestBuffer[0] = (byte) 0x55;
							if (numOfAID > 0)
							{
								requestBuffer[1] = (byte) 0x00;
								cmdLength = 2;
								for (int i = 0; i < numOfAID; i++)
								{
									requestBuffer[cmdLength++] = bAIDList[i];
								}
							}
							else
							{
								cmdLength = 2;
								requestBuffer[1] = (byte) 0x01;
							}
							lastLength = cmdLength;
						}
							break;

						case GET_RID:
						{
							byte bRID[] = new byte[5];
							byte bModuleus[] = new byte[1024];
							byte bExponent[] = new byte[1024];
							for (int i2 = 0; i2 < 5; i2++)
							{
								bRID[i2] = (byte) ((resultBuffer[1 + i2]) & 0xff);
							}

							int i2 = transactListener.onGetRID(bRID, 5, resultBuffer[6], bModuleus, bExponent);
							requestBuffer[0] = (byte) 0x55;
							if (i2 > 0)
							{
								cmdLength = 2;
								requestBuffer[1] = (byte) 0x00;
								int i3 = ((bModuleus[0] & 0xff) << 8) + (bModuleus[1] & 0xff);
								for (i2 = 0; i2 < i3 + 2; i2++)
								{
									requestBuffer[cmdLength++] = bModuleus[i2];
								}
								// The exponent length byte is used without masking here, unlike
								// the masked read in the transaction loop.
								byte expLength = bExponent[0];
								for (i2 = 0; i2 < expLength + 1; i2++)
								{
									requestBuffer[cmdLength++] = bExponent[i2];
								}
							}
							else
							{
								cmdLength = 2;
								requestBuffer[1] = (byte) 0x01;
							}
							lastLength = cmdLength;
						}
							break;

						case TRANS_END:
						{
							if (resultBuffer[1] == 0)
							{
								// 逐条读取日志
								int pos;
								// Only IC and NFC reach this point, so pos is always 1: each log
								// request is card type, 1, the byte 2 echoed from TRANS_END, and
								// the log index, logRequestLength = 4 bytes.
								if (cardType == CARDTYPE_IC)
								{
									pos = 1;
									requestBuffer[0] = 0;
								}
								else if (cardType == CARDTYPE_NFC)
								{
									pos = 1;
									requestBuffer[0] = 1;
								}
								else
								{
									pos = 0;
								}
								int lenPos = pos + 1;
								requestBuffer[pos] = 1;
								requestBuffer[lenPos] = resultBuffer[2];
								// Log count is read unsigned from byte 3; logData must hold at
								// least that many rows.
								int logCount = resultBuffer[3] & 0xff;
								int logRequestLength = lenPos + 1 + 1;
								int logIndex = 0;
								do
								{
									// The index byte is rewritten on each pass, so only indices
									// 0–255 can be requested.
									requestBuffer[3] = (byte) (logIndex & 0xff);
									int logLength = readOfflineTrans(requestBuffer, logRequestLength, resultBuffer);
									if (logLength <= 0)
									{
										// Byte 1 set to 2 with byte 2 set to 0 forms the closing
										// request, sent before every return from this part; its
										// reply is not checked.
										requestBuffer[1] = 2;
										requestBuffer[2] = 0;
										readOfflineTrans(requestBuffer, logRequestLength, resultBuffer);
										debugLog(_FUNC_() + " out ret=" + 0);
										callCounter = 0;
										return 0;
									}
									if (resultBuffer[1] != 0)
									{
										requestBuffer[1] = 2;
										requestBuffer[2] = 0;
										readOfflineTrans(requestBuffer, logRequestLength, resultBuffer);
										debugLog(_FUNC_() + " out ret=" + logIndex);
										callCounter = 0;
										return logIndex;
									}
									// Each row stores length - 2 as its first byte, then the log
									// from offset 2, so a row needs length - 1 bytes of room.
									logData[logIndex][0] = (byte) (logLength - 2);
									System.arraycopy(resultBuffer, 2, logData[logIndex], 1, logLength - 2);
								}
								while (++logIndex < logCount);
								requestBuffer[1] = 2;
								requestBuffer[2] = 0;
								readOfflineTrans(requestBuffer, logRequestLength, resultBuffer);
								debugLog(_FUNC_() + " out ret=" + logIndex);
								callCounter = 0;
								return logIndex;
							}
							// A nonzero TRANS_END status still sends the closing request, here
							// with the length of the last dialogue reply, and returns 0.
							requestBuffer[1] = 2;
							requestBuffer[2] = 0;
							readOfflineTrans(requestBuffer, lastLength, resultBuffer);
							debugLog(_FUNC_() + " out ret=" + 0);
							callCounter = 0;
							return 0;
						}

						default:
							break;
					}
					iResultLength = readOfflineTrans(requestBuffer, cmdLength, resultBuffer);
					// An abort between exchanges ends the method with PROCESS_ABORT and does not
					// send the closing request.
					if (checkCardAbortFlag)
					{
						debugLog(_FUNC_() + " out command was abort");
						callCounter = 0;
						return PROCESS_ABORT;
					}
				}
				while (iResultLength >= 0);
				debugLog(_FUNC_() + " out ret=" + iResultLength);
				callCounter = 0;
				return RECEIVE_TIMEOUT;
			}
			debugLog(_FUNC_() + " out ret=" + iResultLength);
			callCounter = 0;
			return RECEIVE_TIMEOUT;
		}
		return MULTI_INVOKE_ERROR;
	}

	public int saveKey(byte[] keyIndex, byte encryptType, byte[] key, int keyLength)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in keyIndex=" + keyIndex + " encryptType=" + encryptType
					+ " keyLength=" + keyLength);
			// Key package: four package-hash bytes followed by the key.
			byte requestPackage[] = new byte[keyLength + 4];
			requestPackage[0] = (byte) ((mPackageName & 0xFF000000) >> 24);
			requestPackage[1] = (byte) ((mPackageName & 0x00FF0000) >> 16);
			requestPackage[2] = (byte) ((mPackageName & 0x0000FF00) >> 8);
			requestPackage[3] = (byte) (mPackageName & 0x000000FF);
			System.arraycopy(key, 0, requestPackage, 4, keyLength);
			ret = loadKey(keyIndex, encryptType, requestPackage, keyLength + 4);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	public int saveMasterKey(byte[] keyIndex, byte encryptType, byte[] key, int keyLength, int appID)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in keyIndex=" + keyIndex + " encryptType=" + encryptType
					+ " keyLength=" + keyLength + " appID=" + appID);
			// Uses the caller's appID, not the package hash, as the four-byte prefix, and a
			// three-byte key index built from keyIndex[0], the constant 1 and keyIndex[1], so
			// keyIndex needs at least two bytes.
			byte requestPackage[] = new byte[keyLength + 4];
			byte masterKeyIndex[] = { keyIndex[0], 1, keyIndex[1] };
			requestPackage[0] = (byte) ((appID & 0xFF000000) >> 24);
			requestPackage[1] = (byte) ((appID & 0x00FF0000) >> 16);
			requestPackage[2] = (byte) ((appID & 0x0000FF00) >> 8);
			requestPackage[3] = (byte) (appID & 0x000000FF);
			System.arraycopy(key, 0, requestPackage, 4, keyLength);
			ret = loadKey(masterKeyIndex, encryptType, requestPackage, keyLength + 4);
			callCounter = 0;
		}
		return ret;
	}

	/**
	 * Assigns the two static fields only; no call goes to the module.
	 */
	public void setAmountInfo(int mTotalAmount, int mTransNo)
	{
		TransactionProcess.mTotalAmount = mTotalAmount;
		TransactionProcess.mTransNo = mTransNo;
	}

	public int setConfig(byte[] config, int length)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			byte cmdBuffer[] = new byte[512];
			byte respBuffer[] = new byte[512];
			// Accepts 1–255 bytes, since the length travels in one byte; other lengths return -1
			// without calling the module.
			if (length > 0 && length <= 255)
			{
				// Command 6, 6, 11 writes the configuration: header, length byte, data.
				cmdBuffer[0] = 6;
				cmdBuffer[1] = 6;
				cmdBuffer[2] = 11;
				cmdBuffer[3] = (byte) length;
				System.arraycopy(config, 0, cmdBuffer, 4, length);
				ret = onSecureModuleM(cmdBuffer, length + 4, respBuffer);
				// A positive result returns the negated status byte, so status 0 gives 0 and
				// status 3 gives -3.
				if (ret > 0)
				{
					debugLog(_FUNC_() + " out ret=" + respBuffer[1]);
					callCounter = 0;
					ret = -(respBuffer[1] & 0xff);
				}
				else
				{
					debugLog(_FUNC_() + " out ret=" + ret);
					callCounter = 0;
				}
			}
			else
			{
				debugLog(_FUNC_() + " out parameter error length=" + length);
				callCounter = 0;
				ret = -1;
			}
		}
		return ret;
	}

	/**
	 * Turns file logging on or off for every later debugLog call.
	 */
	public void setDebugLog(boolean state)
	{
		LogState = state;
	}

	public int setMasterKey(byte[] key, int keyLength)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in keyLength=" + keyLength);
			// Master key package: four package-hash bytes followed by the key.
			byte requestPackage[] = new byte[keyLength + 4];
			requestPackage[0] = (byte) ((mPackageName & 0xFF000000) >> 24);
			requestPackage[1] = (byte) ((mPackageName & 0x00FF0000) >> 16);
			requestPackage[2] = (byte) ((mPackageName & 0x0000FF00) >> 8);
			requestPackage[3] = (byte) (mPackageName & 0x000000FF);
			System.arraycopy(key, 0, requestPackage, 4, keyLength);
			ret = downloadMasterKey(requestPackage, keyLength + 4);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	/**
	 * Replaces the four-byte prefix used by every later request that includes the package hash.
	 */
	public void setModule(int mPackageName)
	{
		this.mPackageName = mPackageName;
	}

	/**
	 * 65537 is 0x10001 and sets bypass mode, 65538 is 0x10002 and sets force-online; only value[0]
	 * is read, and other parameters are ignored.
	 */
	public void setTestParam(int param, byte[] value)
	{
		switch (param)
		{
			case 65537:
				mBypassMode = value[0];
				break;
			case 65538:
				mForceOnline = value[0];
				break;
			default:
				break;
		}
	}

	/**
	 * Same dialogue as readTransLog but opened with 0xA0 for IC or 0xA1 for NFC; a successful
	 * TRANS_END copies the message from offset 2 into transData and returns its length, and a
	 * failed one returns the negated signed status byte.
	 */
	public int simplyTrans(int cardType, int mDeviceType, byte[] transData)
	{
		if (callCounter == 0)
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in cardType=" + cardType + " deviceClass=" + mDeviceType);
			byte resultBuffer[] = new byte[1024];
			byte requestBuffer[] = new byte[1024];
			byte configBuffer[] = new byte[64];
			this.mDeviceType = mDeviceType;
			if (cardType == CARDTYPE_IC)
			{
				requestBuffer[0] = (byte) 0xA0;
			}
			else
			{
				if (cardType != CARDTYPE_NFC)
				{
					debugLog(_FUNC_() + " out ret=" + PARAM_ERROR);
					callCounter = 0;
					return PARAM_ERROR;
				}
				requestBuffer[0] = (byte) 0xA1;
			}
			requestBuffer[1] = 0;
			requestBuffer[2] = (byte) 0xDF;
			requestBuffer[3] = (byte) 0xA2;
			int configLength;
			switch (this.mDeviceType)
			{
				case GENERAL_MPOS_DEVICE:
				case TEST_MPOS_DEVICE:
					configLength = getGeneralMpos(configBuffer);
					break;
				case GENERAL_READER_DEVICE:
				case TEST_READER_DEVICE:
					configLength = getGeneralReader(configBuffer);
					break;
				case SECURE_READER_DEVICE:
					configLength = getSecureReader(configBuffer);
					break;
				default:
					configLength = 0;
					break;
			}
			int requestLength = 5;
			requestBuffer[4] = (byte) configLength;
			for (int i = 0; i < configLength; i++)
			{
				requestBuffer[requestLength++] = configBuffer[i];
			}
			// Unhandled command codes resend the previous request with the previous cmdLength,
			// which is 0 before any reply has been built.
			int iResultLength = readOfflineTrans(requestBuffer, requestLength, resultBuffer);
			if (iResultLength > 0)
			{
				int cmdLength = 0;
				do
				{
					switch (resultBuffer[0] & 0xFF)
					{
						case GET_TAG:
						{
							byte arrayBuff[] = new byte[1024];
							byte bTagLength = resultBuffer[3];
							byte bTag[] = new byte[bTagLength];
							int index1 = 0;
							int bFind = 0;

							if (bTagLength > 0)
							{
								for (int iPosition = 0; iPosition < bTagLength; iPosition++)
								{
									bTag[iPosition] = resultBuffer[iPosition + 4];
								}

								byte ta[] = new byte[256];
								int index;
								do
								{
									index = transactListener.onGetAID(index1, ta);
									if (index > 0)
									{
										for (int iPosition = 0; iPosition < index; iPosition++)
										{
											if (((ta[iPosition]) & (0xff)) == 0x9F
													&& ta[iPosition + 1] == 0x06)
											{
												byte tagLength = ta[iPosition + 2];
												if (tagLength == bTagLength)
												{
													int k;
													for (k = 0; k < tagLength && ta[iPosition + 3 + k] == bTag[k]; k++)
													{
													}
													if (k == tagLength)
													{
														bFind = 1;
													}
												}
												iPosition += tagLength + 2;
											}
											if (bFind == 1)
												break;
										}
										if (bFind == 1)
											break;
									}
									index1++;
								}
								while (index > 0);
							}

							bytes2HexString(bTag, bTagLength);

							int index = transactListener.onGetTerminalTag(arrayBuff);
							requestBuffer[0] = (byte) 0x55;
							requestBuffer[1] = (byte) 0x00;
							cmdLength = 2;
							for (int k = 0; k < index; k++)
							{
								requestBuffer[cmdLength++] = arrayBuff[k];
							}
							if (bFind == 1)
							{
								arrayBuff = new byte[1024];
								index = transactListener.onGetAID(index1, arrayBuff);
								for (int k = 0; k < index; k++)
								{
									requestBuffer[cmdLength++] = arrayBuff[k];
								}
							}
						}
							break;

						case GET_ALLAID:
						{
							byte arrayBuff[] = new byte[256];
							byte bAIDList[] = new byte[1024];
							int index = 0;
							int numOfAID = 0;
							byte bAIDLength = 0;
							byte aAID[] = new byte[256];
							int arrayLength;

							do
							{
								arrayLength = transactListener.onGetAID(index, arrayBuff);
								if (arrayLength > 0)
								{
									byte bESEC = 0;
									for (int k = 0; k < arrayLength; k++)
									{
										if (((arrayBuff[k]) & (0xff)) == 0x9F && arrayBuff[k+1] == 0x06)
										{
											bAIDLength = arrayBuff[k+2];
											for (int i = 0; i < bAIDLength; i++)
											{
												aAID[i] = arrayBuff[k+3+i];
											}
											k += (bAIDLength+3);
										}
										else if (((arrayBuff[k]) & (0xff)) == 0xDF && arrayBuff[k+1] == 0x01)
										{
											bESEC = arrayBuff[k+3];
											k += 3;
										}
									}
									bAIDList[numOfAID++] = bAIDLength;
									for (int i = 0; i < bAIDLength; i++)
									{
										bAIDList[numOfAID++] = aAID[i];
									}
									bAIDList[numOfAID++] = bESEC;
								}
								index++;
							}
							while (arrayLength > 0);
							requestBuffer[0] = (byte) 0x55;
							if (numOfAID > 0)
							{
								requestBuffer[1] = (byte) 0x00;
								cmdLength = 2;
								for (int i = 0; i < numOfAID; i++)
								{
									requestBuffer[cmdLength++] = bAIDList[i];
								}
								break;
							}
							cmdLength = 2;
							requestBuffer[1] = (byte) 0x01;
						}
							break;

						case GET_RID:
						{
							byte bRID[] = new byte[5];
							byte bModuleus[] = new byte[1024];
							byte bExponent[] = new byte[1024];
							for (int i2 = 0; i2 < 5; i2++)
							{
								bRID[i2] = (byte) ((resultBuffer[1 + i2]) & 0xff);
							}

							int i2 = transactListener.onGetRID(bRID, 5, resultBuffer[6], bModuleus, bExponent);
							requestBuffer[0] = (byte) 0x55;
							if (i2 > 0)
							{
								cmdLength = 2;
								requestBuffer[1] = (byte) 0x00;
								int i3 = ((bModuleus[0] & 0xff) << 8) + (bModuleus[1] & 0xff);
								for (i2 = 0; i2 < i3 + 2; i2++)
								{
									requestBuffer[cmdLength++] = bModuleus[i2];
								}
								byte expLength = bExponent[0];
								for (i2 = 0; i2 < expLength + 1; i2++)
								{
									requestBuffer[cmdLength++] = bExponent[i2];
								}
								break;
							}
							cmdLength = 2;
							requestBuffer[1] = (byte) 0x01;
						}
							break;

						case TRANS_END:
							if (resultBuffer[1] == 0)
							{
								// A 30-byte TRANS_END message copies 28 bytes and returns 28.
								System.arraycopy(resultBuffer, 2, transData, 0, iResultLength - 2);
								debugLog(_FUNC_() + " out ret=" + (iResultLength - 2));
								callCounter = 0;
								return iResultLength - 2;
							}
							debugLog(_FUNC_() + " out ret=" + resultBuffer[1]);
							callCounter = 0;
							return -resultBuffer[1];

						default:
							break;
					}
					iResultLength = readOfflineTrans(requestBuffer, cmdLength, resultBuffer);
					if (checkCardAbortFlag)
					{
						debugLog(_FUNC_() + "out command was abort.");
						callCounter = 0;
						return PROCESS_ABORT;
					}
				}
				while (iResultLength >= 0);
				debugLog(_FUNC_() + "out ret=" + iResultLength);
				callCounter = 0;
				return RECEIVE_TIMEOUT;
			}
			debugLog(_FUNC_() + "out ret=" + iResultLength);
			callCounter = 0;
			return RECEIVE_TIMEOUT;
		}
		return MULTI_INVOKE_ERROR;
	}

	public int transactProcess(byte[] returnData)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			// Request: command byte 3 followed by the contactless flag set by the last card check.
			ret = transaction(new byte[] { 3, isNFC }, 2, returnData);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	/**
	 * Not guarded by callCounter. A file that is missing, or reports fewer than 1024 available
	 * bytes, is reported through onUpdateProcess with FIRMWARE_FILE_NOT_EXIST or
	 * FIRMWARE_FILE_READ_ERROR instead of starting the update thread.
	 */
	public void updateFirmware(String filePath)
	{
		debugLog(_FUNC_() + " in");
		if (updateFirmwareThread != null)
		{
			debugLog(_FUNC_() + " out updateFirmwareThread already start");
		}
		else
		{
			File file = new File(filePath);
			if (!file.exists())
			{
				transactListener.onUpdateProcess(FIRMWARE_FILE_NOT_EXIST);
				debugLog(_FUNC_() + " out file isn't exists ");
			}
			else
			{
				try
				{
					FileInputStream stream = new FileInputStream(file);
					// The stream is opened only to check available() and is closed on both paths
					// before the update thread reads the file by path.
					if (stream.available() < 1024)
					{
						stream.close();
						transactListener.onUpdateProcess(FIRMWARE_FILE_READ_ERROR);
						debugLog(_FUNC_() + " out firmware file size too small");
						return;
					}
					stream.close();
				}
				catch (FileNotFoundException e)
				{
					transactListener.onUpdateProcess(FIRMWARE_FILE_READ_ERROR);
					debugLog(_FUNC_() + " out access firmware error:" + e);
					return;
				}
				catch (IOException e)
				{
					transactListener.onUpdateProcess(FIRMWARE_FILE_READ_ERROR);
					debugLog(_FUNC_() + " out access firmware error:" + e);
					return;
				}
				updateFirmwareThread = new FirmwareUpdateThread(filePath);
				updateFirmwareThread.start();
				debugLog(_FUNC_() + " out updateFirmwareThread.start");
			}
		}
	}

	public int updateMACKey(int keyIndex, byte[] key, int keyLength)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in keyLength=" + keyLength);
			// MAC key package: four package-hash bytes followed by the key, sent with the caller's
			// key index.
			byte requestPackage[] = new byte[keyLength + 4];
			requestPackage[0] = (byte) ((mPackageName & 0xFF000000) >> 24);
			requestPackage[1] = (byte) ((mPackageName & 0x00FF0000) >> 16);
			requestPackage[2] = (byte) ((mPackageName & 0x0000FF00) >> 8);
			requestPackage[3] = (byte) (mPackageName & 0x000000FF);
			System.arraycopy(key, 0, requestPackage, 4, keyLength);
			ret = downloadMACKey(keyIndex, requestPackage, keyLength + 4);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	public int updatePANKey(int keyIndex, byte[] key, int keyLength)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in keyLength=" + keyLength);
			// PAN key package: four package-hash bytes followed by the key.
			byte requestPackage[] = new byte[keyLength + 4];
			requestPackage[0] = (byte) ((mPackageName & 0xFF000000) >> 24);
			requestPackage[1] = (byte) ((mPackageName & 0x00FF0000) >> 16);
			requestPackage[2] = (byte) ((mPackageName & 0x0000FF00) >> 8);
			requestPackage[3] = (byte) (mPackageName & 0x000000FF);
			System.arraycopy(key, 0, requestPackage, 4, keyLength);
			ret = downloadPANKey(keyIndex, requestPackage, keyLength + 4);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	public int updatePINKey(int keyIndex, byte[] key, int keyLength)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in keyLength=" + keyLength);
			// PIN key package: four package-hash bytes followed by the key.
			byte requestPackage[] = new byte[keyLength + 4];
			requestPackage[0] = (byte) ((mPackageName & 0xFF000000) >> 24);
			requestPackage[1] = (byte) ((mPackageName & 0x00FF0000) >> 16);
			requestPackage[2] = (byte) ((mPackageName & 0x0000FF00) >> 8);
			requestPackage[3] = (byte) (mPackageName & 0x000000FF);
			System.arraycopy(key, 0, requestPackage, 4, keyLength);
			ret = downloadPINKey(keyIndex, requestPackage, keyLength + 4);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	/**
	 * Forwards a progress value to the listener, the same callback that receives the firmware file
	 * error codes.
	 */
	public void updateProgress(int progress)
	{
		transactListener.onUpdateProcess(progress);
	}

	public int verifyAPK(byte[] apkName, byte[] signature)
	{
		int ret;
		if (callCounter != 0)
		{
			ret = MULTI_INVOKE_ERROR;
		}
		else
		{
			callCounter = 1;
			debugLog(_FUNC_() + " in");
			ret = verifyAPKM(apkName, signature);
			debugLog(_FUNC_() + " out ret=" + ret);
			callCounter = 0;
		}
		return ret;
	}

	/**
	 * Runs one blocking card check started by checkCard. It always reports through
	 * onCheckCardCompleted and then clears checkCardThread and callCounter, releasing the guard
	 * checkCard left set.
	 */
	private class CheckCardThread extends Thread {
		
		private int cardType;
		private byte[] data;
		private int timeout;
		
		public CheckCardThread(int passCardType, byte[] passData, int passTimeout) {
			cardType = passCardType;
			// Works on a copy of the request taken when the thread is created.
			data = passData.clone();
			timeout = passTimeout;
		}
		
		public void run() {
			HashMap map = new HashMap();
            byte[] resultBuffer = new byte[1024];
			
            // The flag is cleared before the listener is told to wait, so only an abort raised
            // during this check counts.
            checkCardAbortFlag = false;

            transactListener.onWaitingForCardSwipe();

            // Reset here so a contactless flag from an earlier card does not carry over; it
            // becomes 1 only when the swipe type tag reports contactless.
            isNFC = 0;
            int nRet = checkAllCard(cardType, data, data.length, resultBuffer, timeout);
            // After an abort the listener gets PROCESS_ABORT with null PAN, track 2 and map,
            // whatever the native call returned.
            if (checkCardAbortFlag) {
				transactListener.onCheckCardCompleted(cardType, PROCESS_ABORT, null, null, null);
				checkCardThread = null;
				callCounter = 0;
				return;
			}
			String pan;
			String track2;
			int errorCode;
            // Results longer than one byte are a TLV list; anything else, such as a timeout code,
            // is passed on as errorCode with null PAN and track 2.
            if (nRet > 1) {
				nRet = Math.min(nRet, resultBuffer.length);
				int n = 0;
				errorCode = 0;
				pan = null;
				track2 = null;
				
				//面对tlvData，都需要使用如下代码进行解析
				do {
					byte byteTemp[] = new byte[4];
					int index;
					byteTemp[0] = resultBuffer[n++];

					// A first tag byte with its low five bits all set takes a second byte, so the
					// bytes 9F 0A give the tag "9F0A".
					if ((0x1F & (byteTemp[0])) == 0x1F && n < nRet)
					{
						byteTemp[1] = resultBuffer[n++];
						index = 2;
					}
					else
					{
						index = 1;
					}
					String tag;
					if (index == 1)
						tag = "00" + bytes2HexString(byteTemp, 1);
					else
						tag = bytes2HexString(byteTemp, 2);
					
					if (n >= nRet)
						break;
					byteTemp[index] = resultBuffer[n++];
					int valueLength = 255 & (byteTemp[index]);

					// Length bytes of 128 or more announce 1–3 further length bytes, least
					// significant first; anything longer or running past the data ends parsing and
					// the values read so far are still reported.
					if (valueLength >= 128)
					{
						int numberLength = valueLength - 128;
						if (numberLength > 3 || numberLength > nRet - n)
							break;
						valueLength = 0;
						byte bytesLength[] = new byte[numberLength];
						for (int i = 0; i < numberLength; ++i)
						{
							bytesLength[i] = resultBuffer[n++];

							valueLength += (255 & (bytesLength[i]))
									<< (i * 8);
						}
					}
					if (valueLength > nRet - n)
						break;
					String Tag = "[" + tag + "-"
							+ String.format("%04X", valueLength) + "]";
					byte[] valueData = new byte[valueLength];
					for (int i = 0; i < valueLength; ++i)
					{
						valueData[i] = resultBuffer[n++];
					}

					// Swipe type 0xA0, 0xA1 or 0xA2 replaces the requested card type with MAG, IC
					// or NFC, and that replacement is what the listener receives.
					if(tag.compareTo(CARDDATA_SWIPTTYPE) == 0){					
						if((255 & (valueData[0])) == 0xA0){
							cardType = CARDTYPE_MAG;
						}else if((255 & (valueData[0])) == 0xA1){
							cardType = CARDTYPE_IC;
						}else if((255 & (valueData[0])) == 0xA2){
							cardType = CARDTYPE_NFC;
							isNFC = 1;
						}
					}
					else  if(tag.compareTo(CARDDATA_ERRORCODE) == 0){
						errorCode = valueData[0] & 0xff;
					} else if(tag.compareTo(CARDDATA_TRACK1) == 0){
						String track1 = bytes2CharString(valueData, valueLength);
						map.put("TRACK1", track1);
						// The service code is three characters taken five places past the second
						// '^': in "ABCD^1234567" after the first '^', the '^' is at 4 and
						// substring(9, 12) is "567".
						int index_cardsc = track1.indexOf("^");
						if(index_cardsc != -1){
							track1 = track1.substring(index_cardsc + 1, track1.length());
							index_cardsc = track1.indexOf("^");
							if(index_cardsc != -1 && track1.length() >= index_cardsc + 8){
								map.put("SC", track1.substring(index_cardsc + 5, index_cardsc + 8));
							}
							
						}
					}
					else if(tag.compareTo(CARDDATA_TRACK2) == 0){
						track2 = bytes2CharString(valueData, valueLength);
						// Same rule after '=': in "1234=ABCDEFGH" the '=' is at 4 and substring(9,
						// 12) is "EFG". Track 1 and track 2 write the same "SC" key, so whichever
						// tag comes later in the data wins.
						int index_cardsc = track2.indexOf("=");
						if(index_cardsc != -1 && track2.length() >= index_cardsc + 8){
							map.put("SC", track2.substring(index_cardsc + 5, index_cardsc + 8));
						}
						
					}
					
					else  if(tag.compareTo(CARDDATA_TRACK3) == 0){
						map.put("TRACK3", bytes2CharString(valueData, valueLength));
					}
					else  if(tag.compareTo(CARDDATA_EXP) == 0){
						map.put("EXPIRE", bytes2CharString(valueData, valueLength));
					}
					else  if(tag.compareTo(CARDDATA_ISICCARD) == 0){
						// The first byte being the character '2' or '6' marks the card as an IC
						// card.
						if((valueData[0] == 0x32) || valueData[0] == 0x36){
							map.put("isICCARD", true);
						}else{
							map.put("isICCARD", false);
						}
					}
					else  if(tag.compareTo(CARDDATA_COUNTRYCODE) == 0){
						map.put("COUNTRYCODE", bytes2CharString(valueData, valueLength));
					}
					else  if(tag.compareTo(CARDDATA_PAN) == 0){
						pan = bytes2CharString(valueData, valueLength);
						map.put("PAN", pan);
					}
					else  if(tag.compareTo(CARDDATA_CARDHOLDER) == 0){
						// Stored as hex digits, unlike the character strings used for PAN and
						// tracks.
						map.put("CARDHOLDER", bytes2HexString(valueData, valueLength));
					}
					else  if(tag.compareTo(CARDDATA_ATR) == 0){
						map.put("ATR", bytes2HexString(valueData, valueLength));
					}
					else  if(tag.compareTo(CARDDATA_UUID) == 0){
						map.put("UUID", bytes2HexString(valueData, valueLength));
					}
					else  if(tag.compareTo(CARDDATA_TYPE) == 0){
						if(valueData[0] == 0x01)
						{
							map.put("TYPE", "TYPE_A");
						}
						else if(valueData[0] == 0x002)
						{
							map.put("TYPE", "TYPE_B");
						}
					}
					else  if(tag.compareTo(CARDDATA_ATS) == 0){
						map.put("ATS", bytes2HexString(valueData, valueLength));
					}
					else  if(tag.compareTo(CARDDATA_CASE) == 0){
						String cardCase = bytes2CharString(valueData, valueLength);
						
						// 92 is a backslash and 46 a period: the text after the first backslash is
						// trimmed, set to null if it has no period, and cut before a second
						// period, so "dir\name.v1.x" becomes "name.v1".
						int index_cardcase = cardCase.indexOf(92);
						if(index_cardcase != -1) {
						   cardCase = cardCase.substring(index_cardcase + 1);
						}
						cardCase = cardCase.trim();
						index_cardcase = cardCase.indexOf(46);
						if(index_cardcase == -1) cardCase = null;
						else {
						   int index_cardcasecut = cardCase.indexOf(46, index_cardcase + 1);
						   if(index_cardcasecut != -1) {
							cardCase = cardCase.substring(0, index_cardcasecut);
						   }
						}
						map.put("CASE", cardCase);						
					}
					
				} while (n < nRet);
			}
            else {
				pan = null;
				track2 = null;
				errorCode = nRet;
			}
            transactListener.onCheckCardCompleted(cardType, errorCode, pan, track2, map);
			checkCardThread = null;
            callCounter = 0;
		}		
	}

	/**
	 * Runs the blocking native firmware update, then clears updateFirmwareThread so updateFirmware
	 * can start another.
	 */
	private class FirmwareUpdateThread extends Thread {
		String path;

		public FirmwareUpdateThread(String value) {
			path = value;
		}

		public void run() {
			updateDeviceFireware(path);
			updateFirmwareThread = null;
		}
	}
}
