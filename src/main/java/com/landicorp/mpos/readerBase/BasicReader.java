/*
 * Exposes the card reader to the app as one facade. Nearly every public method builds a command
 * object from the basicCommand or m1card packages, copies its arguments into that command's public
 * fields, and stores the caller's listener twice: as the command's generic onErrorListener and as
 * its typed result field. It then hands the command to the shared CommandMachine through
 * execCommand. Results reach the caller only through those listeners; the only members here that
 * return a value are getLibVersion, isConnected and openDeviceSync. Searching, opening,
 * disconnecting, closing, cancelling, logging and firmware download are forwarded straight to the
 * same CommandMachine. Some methods are synchronized on this reader instance and others are not,
 * which matters when a blocking open is in progress.
 */
package com.landicorp.mpos.readerBase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.commonClass.EncryptPinData;
import com.landicorp.mpos.commonClass.LoadKeyParameter;
import com.landicorp.mpos.commonClass.M1CardAuthModel;
import com.landicorp.mpos.commonClass.MPosEMVStartParameter;
import com.landicorp.mpos.commonClass.MPosInputPinDataIn;
import com.landicorp.mpos.commonClass.MPosTrackParameter;
import com.landicorp.mpos.m1card.M1CardActive;
import com.landicorp.mpos.m1card.M1CardAuth;
import com.landicorp.mpos.m1card.M1CopyBlock;
import com.landicorp.mpos.m1card.M1Decrement;
import com.landicorp.mpos.m1card.M1Increment;
import com.landicorp.mpos.m1card.M1PowerDown;
import com.landicorp.mpos.m1card.M1ReadBlock;
import com.landicorp.mpos.m1card.M1WriteBlock;
import com.landicorp.mpos.readerBase.basicCommand.AddAid;
import com.landicorp.mpos.readerBase.basicCommand.AddPuk;
import com.landicorp.mpos.readerBase.basicCommand.BERTLV;
import com.landicorp.mpos.readerBase.basicCommand.CalculateMac;
import com.landicorp.mpos.readerBase.basicCommand.ClearAids;
import com.landicorp.mpos.readerBase.basicCommand.ClearPuks;
import com.landicorp.mpos.readerBase.basicCommand.ConfigDOL;
import com.landicorp.mpos.readerBase.basicCommand.CreateQrcodeImg;
import com.landicorp.mpos.readerBase.basicCommand.DOLType;
import com.landicorp.mpos.readerBase.basicCommand.DisplayTexts;
import com.landicorp.mpos.readerBase.basicCommand.EmvComplete;
import com.landicorp.mpos.readerBase.basicCommand.EmvContinue;
import com.landicorp.mpos.readerBase.basicCommand.EmvProcess;
import com.landicorp.mpos.readerBase.basicCommand.EmvStart;
import com.landicorp.mpos.readerBase.basicCommand.EmvStop;
import com.landicorp.mpos.readerBase.basicCommand.EncryptPin;
import com.landicorp.mpos.readerBase.basicCommand.EnterUpdateMode;
import com.landicorp.mpos.readerBase.basicCommand.GetBatteryLevel;
import com.landicorp.mpos.readerBase.basicCommand.GetDataTime;
import com.landicorp.mpos.readerBase.basicCommand.GetDeviceInfo;
import com.landicorp.mpos.readerBase.basicCommand.GetPanOperation;
import com.landicorp.mpos.readerBase.basicCommand.GetRandomNum;
import com.landicorp.mpos.readerBase.basicCommand.GetTerminalParam;
import com.landicorp.mpos.readerBase.basicCommand.GetTrackData;
import com.landicorp.mpos.readerBase.basicCommand.GetTusnInfo;
import com.landicorp.mpos.readerBase.basicCommand.InputPin;
import com.landicorp.mpos.readerBase.basicCommand.LoadKeyOperation;
import com.landicorp.mpos.readerBase.basicCommand.MPocCalculateMacDataIn;
import com.landicorp.mpos.readerBase.basicCommand.MPosCardHolderValidResult;
import com.landicorp.mpos.readerBase.basicCommand.MPosPBOCOnlineData;
import com.landicorp.mpos.readerBase.basicCommand.MPosPrintLine;
import com.landicorp.mpos.readerBase.basicCommand.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.readerBase.basicCommand.MPosTerminalInfo;
import com.landicorp.mpos.readerBase.basicCommand.PowerDownCard;
import com.landicorp.mpos.readerBase.basicCommand.PowerUpCard;
import com.landicorp.mpos.readerBase.basicCommand.PrintSlip;
import com.landicorp.mpos.readerBase.basicCommand.QuerryMkeyInfo;
import com.landicorp.mpos.readerBase.basicCommand.ReadAmount;
import com.landicorp.mpos.readerBase.basicCommand.RfAppSelect;
import com.landicorp.mpos.readerBase.basicCommand.SendApdu2Card;
import com.landicorp.mpos.readerBase.basicCommand.SetAidVersion;
import com.landicorp.mpos.readerBase.basicCommand.SetDataTime;
import com.landicorp.mpos.readerBase.basicCommand.SetPukVersion;
import com.landicorp.mpos.readerBase.basicCommand.SetTerminalParam;
import com.landicorp.mpos.readerBase.basicCommand.StartPaypassTrade;
import com.landicorp.mpos.readerBase.basicCommand.StartQpbocTrade;
import com.landicorp.mpos.readerBase.basicCommand.StartSignPad;
import com.landicorp.mpos.readerBase.basicCommand.WaitingCard;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>该类作为sdk的统一接口</p>
 */
public class BasicReader {
	/**
	 * The one dispatcher that every method below delegates to. It is set once in the constructor
	 * and never reassigned in this class, so if shareInstance returned null, each later call would
	 * throw NullPointerException.
	 */
	private CommandMachine mCommandMachine = null;
	/**
	 * Version label returned by getLibVersion and logged each time openDevice runs. Because it is
	 * a compile-time constant, code compiled against this class embeds the value rather than
	 * reading it at run time.
	 */
	public static final String DEF_LIB_VERSION = "Kernel_V2.0.1_20160712";
	/**
	 * Static, so the version can be read before any reader is built or any device is opened.
	 */
	public static String getLibVersion() {
		return DEF_LIB_VERSION;
	}
	
	public BasicReader(Context context) {
		// The Context is used only to obtain the CommandMachine; this class keeps no reference of
		// its own to it.
		mCommandMachine = CommandMachine.shareInstance(context);
		
	}
	/**
	 * 添加aid
	 * @param aid
	 * @param addAidListener</p>添加aid的监听
	 */
	public void AddAid(byte[] aid, BasicReaderListeners.AddAidListener addAidListener) {
		// The listener goes into two fields: the generic onErrorListener and the typed
		// addAidListener, so one object receives both the failure and the success callbacks. Every
		// command wrapper below repeats this pairing, and it compiles only because each typed
		// listener can be assigned to the onErrorListener field.
		AddAid cmd = new AddAid();
		cmd.aid = aid;
		cmd.onErrorListener = addAidListener;
		cmd.addAidListener = addAidListener;
		// This method returns nothing. The outcome reaches the caller only through addAidListener
		// or onErrorListener after the command machine has handled the command.
		mCommandMachine.execCommand(cmd);
	}

	/**
	 * <p>EMVComplete</p>将交易的二次通讯数据结果下发给刷卡器
	 * @param emvCompleteParam 二次通讯的要素
	 * @param eMVCompleteListener
	 */
	public void EMVComplete(MPosPBOCOnlineData emvCompleteParam, BasicReaderListeners.EMVCompleteListener eMVCompleteListener) {
		// No check is made on emvCompleteParam here; a null value is stored in the command
		// unchanged and any failure surfaces later, through the listeners.
		EmvComplete cmd = new EmvComplete();
		cmd.emvCompleteParam = emvCompleteParam;
		cmd.onErrorListener = eMVCompleteListener;
		cmd.eMVCompleteListener = eMVCompleteListener;
		mCommandMachine.execCommand(cmd);
	}

	/**
	 * 继续交易
	 * @param mPosCardHolderValidResult</p> 密码以及其他验证结果
	 * @param emvContinueTradeListener
	 */
	public void EMVContinueTrade(MPosCardHolderValidResult mPosCardHolderValidResult, BasicReaderListeners.EMVContinueTradeListener emvContinueTradeListener) {
		// The cardholder verification result is carried into EmvContinue without inspection. As
		// with the other EMV steps, the reply arrives on emvContinueTradeListener or
		// onErrorListener.
		EmvContinue cmd = new EmvContinue();
		cmd.mPosCardHolderValidResult = mPosCardHolderValidResult;
		cmd.onErrorListener = emvContinueTradeListener;
		cmd.emvContinueTradeListener = emvContinueTradeListener;
		mCommandMachine.execCommand(cmd);
	}

	/**
	 * 人工干预流程处理
	 * @param tagList</p>tag列表
	 * @param eMVProcessListener
	 */
	public void EMVProcess(List<BERTLV> tagList, BasicReaderListeners.EMVProcessListener eMVProcessListener) {
		EmvProcess cmd = new EmvProcess();
		cmd.onErrorListener = eMVProcessListener;
		cmd.eMVProcessListener = eMVProcessListener;
		mCommandMachine.execCommand(cmd);
	}

	/**
	 * 交易终止
	 * @param eMVStopListener
	 */
	public void EMVStop(BasicReaderListeners.EMVStopListener eMVStopListener) {
		// EmvStop takes nothing but its listener. By contrast, cancelExchange calls
		// CommandMachine.cancelCommand directly instead of sending a command object.
		EmvStop cmd = new EmvStop();
		cmd.onErrorListener = eMVStopListener;
		cmd.emvStopListener = eMVStopListener;
		mCommandMachine.execCommand(cmd);
	}
	 /**
     * <p>执行命令接口，用于执行自定义命令</p>
     *@param cmd 
     */
	public void execCommand(BaseCommandCell cmd) {
		// Lets callers run any BaseCommandCell subclass through the same machine. Nothing is
		// filled in here, so the caller must set that command's listener fields, including
		// onErrorListener, before passing it in.
		mCommandMachine.execCommand(cmd);
	}
	
	 /**
     * <p>获取获取寻到的卡的类型接口</p>
     *@param SelectAPPListener 获取卡类型的回调
     */
	public void getCardKernType(BasicReaderListeners.GetCardKernTypeListener SelectAPPListener) {
		// Uses the RfAppSelect command. The typed listener is set before onErrorListener here, but
		// the order of these assignments has no effect, because nothing is sent before
		// execCommand.
		RfAppSelect cmd = new RfAppSelect();
		cmd.SelectAPPListener = SelectAPPListener;
		cmd.onErrorListener = SelectAPPListener;
		mCommandMachine.execCommand(cmd);
	}
	public void getDOLData(DOLType dolType, BasicReaderListeners.GetDolDataListener getDolDataListener) {
	}
	
	/**
	 * <p>获取终端机的系统时间</p>
	 * @param onGetDateTimeListener 获取终端机系统时间的回调
	 */
	public void getDateTime(BasicReaderListeners.GetDateTimeListener onGetDateTimeListener) {
		// Reading and writing the clock use separate command classes, GetDataTime here and
		// SetDataTime in setDateTime. The reading arrives on onGetDateTimeListener.
		GetDataTime cmd = new GetDataTime();
		cmd.onErrorListener = onGetDateTimeListener;
		cmd.onGetDateTimeListener = onGetDateTimeListener;
		mCommandMachine.execCommand(cmd);
	}
	
	 /**
     * <p>获取终端机的当前电池状态的接口</p>
     *@param onGetDeviceElectricityListener
     */
	public synchronized void getDeviceElectricity(BasicReaderListeners.GetDeviceElectricityListener onGetDeviceElectricityListener) {
		// Because the method is synchronized, building and handing off the command is serialized
		// on this reader instance. The lock is released as soon as execCommand returns, so the
		// battery reading itself comes back later through the listener.
		GetBatteryLevel cmd = new GetBatteryLevel();
		cmd.onErrorListener = onGetDeviceElectricityListener;
		cmd.onGetDeviceElectricityListener = onGetDeviceElectricityListener;
		mCommandMachine.execCommand(cmd);
	}
	
	/**
	 * <p>获取硬件信息，例如终端机的硬件编号，软件版本号等信息</p>
	 * @param onGetDeviceInfoListener 
	 */
	public void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener onGetDeviceInfoListener) {
		// GetDeviceInfo takes no input. Hardware and version details come back only through
		// onGetDeviceInfoListener.
		GetDeviceInfo cmd = new GetDeviceInfo();
		cmd.onErrorListener = onGetDeviceInfoListener;
		cmd.onGetDeviceInfoListener = onGetDeviceInfoListener;
		mCommandMachine.execCommand(cmd);
	}
	
	/**
	 * 开启输入金额的接口，并需要多长时间自动停止
	 * @param timeout
	 */
	public synchronized void getInputAmount(int timeout, BasicReaderListeners.ReadAmountListener readReaderListener) {
		ReadAmount cmd = new ReadAmount();
		// timeout & 0xff keeps only the low eight bits before the cast, so larger values wrap. For
		// example, 60 stays 60, 300 becomes 44, and 200 becomes the signed byte -56 (bit pattern
		// 0xC8). Only values from 0 to 255 keep their meaning.
		cmd.setTimeout((byte)(timeout & 0xff));
		// ReadAmount receives its typed listener through a setter, unlike the other commands here,
		// which expose public fields; onErrorListener is still assigned directly.
		cmd.setReadAmountListener(readReaderListener);
		cmd.onErrorListener = readReaderListener;
		mCommandMachine.execCommand(cmd);
	}
	
	 /**
     * <p>获取卡号的明文</p>
     *@param getPANListener
     */
	public void getPANPlain(BasicReaderListeners.GetPANListener getPANListener) {
		// GetPanOperation has no input fields. The plain card number is delivered only through
		// getPANListener.
		GetPanOperation cmd = new GetPanOperation();
		cmd.onErrorListener = getPANListener;
		cmd.getPANListener = getPANListener;
		mCommandMachine.execCommand(cmd);
	}
	
	/**
	 * <p>获取随机码</p>
	 * @param randomNumParam
	 * @param getRandomCodeListener 获取到随机码的回调
	 */
	public void getRandomCode(byte[] randomNumParam, BasicReaderListeners.GetRandomCodeListener getRandomCodeListener) {
		GetRandomNum cmd = new GetRandomNum();
		// The caller's byte array is stored as is, not copied, so changing it after this call is
		// visible through cmd.inputParam.
		cmd.inputParam = randomNumParam;
		cmd.onErrorListener = getRandomCodeListener;
		cmd.getRandomCodeListener = getRandomCodeListener;
		mCommandMachine.execCommand(cmd);
	}
	
	/**
	 * Starts the signature pad through StartSignPad. timeOut is already a byte and is passed
	 * without conversion, and attributeCode is forwarded as given.
	 */
	public void getSignImage(byte[] attributeCode, byte timeOut, BasicReaderListeners.GetSignImageListener getSignImageListener) {
		StartSignPad cmd = new StartSignPad();
		cmd.timeOut = timeOut;
		cmd.attributeCode = attributeCode;
		cmd.onErrorListener = getSignImageListener;
		cmd.getSignImageListener = getSignImageListener;
		mCommandMachine.execCommand(cmd);
	}
	
	/**
	 * <p>获取终端机的参数</p>
	 * @param getTerminalInfoListener
	 */
	public void getTerminalInfo(BasicReaderListeners.GetTerminalInfoListener getTerminalInfoListener) {
		GetTerminalParam cmd = new GetTerminalParam();
		cmd.onErrorListener = getTerminalInfoListener;
		cmd.getTerminalInfoListener = getTerminalInfoListener;
		mCommandMachine.execCommand(cmd);
	}
	
	 /**
     * <p>获取磁道信息接口</p>
     *@param mPosTrackParameter 获取磁道所设置的参数{@link com.landicorp.mpos.commonClass.MPosTrackParameter}
     *@param getTrackDataListener 
     */
	public void getTrackData(MPosTrackParameter mPosTrackParameter, BasicReaderListeners.GetTrackDataListener getTrackDataListener) {
		GetTrackData cmd = new GetTrackData();
		// needEncTrack is false here and in getTrackDataPlain, and true in the two cipher
		// variants. Apart from that flag, the four track methods differ only in which listener
		// field of GetTrackData they fill.
		cmd.needEncTrack = false;
		cmd.mPosTrackParameter = mPosTrackParameter;
		cmd.onErrorListener = getTrackDataListener;
		cmd.getTrackDataListener = getTrackDataListener;
		mCommandMachine.execCommand(cmd);
	}
	
	/**
	 * <p>获取加密后的磁道信息</p>
	 * @param mPosTrackParameter 获取磁道所设置的参数，{@link com.landicorp.mpos.commonClass.MPosTrackParameter}
	 * @param getTrackDataCipherListener 获取加密后的磁道信息的回调
	 */
	public void getTrackDataCipher(MPosTrackParameter mPosTrackParameter,
								   BasicReaderListeners.GetTrackDataCipherListener getTrackDataCipherListener) {
		GetTrackData cmd = new GetTrackData();
		// Builds the same GetTrackData command as getTrackDataCipherRandom, also with needEncTrack
		// true. The two differ only in whether getTrackDataCipherListener or
		// getTrackDataCipherRandomCodeListener is set.
		cmd.needEncTrack = true;
		cmd.mPosTrackParameter = mPosTrackParameter;
		cmd.onErrorListener = getTrackDataCipherListener;
		cmd.getTrackDataCipherListener = getTrackDataCipherListener;
		mCommandMachine.execCommand(cmd);
		
	}
	
	/**
	 * Same as getTrackDataCipher except that the result listener is a
	 * GetTrackDataCipherRandomCodeListener, stored in its own field of GetTrackData.
	 */
	public void getTrackDataCipherRandom(MPosTrackParameter mPosTrackParameter,
										 BasicReaderListeners.GetTrackDataCipherRandomCodeListener getTrackDataCipherRandomCodeListener) {
		GetTrackData cmd = new GetTrackData();
		cmd.needEncTrack = true;
		cmd.mPosTrackParameter = mPosTrackParameter;
		cmd.onErrorListener = getTrackDataCipherRandomCodeListener;
		cmd.getTrackDataCipherRandomCodeListener = getTrackDataCipherRandomCodeListener;
		mCommandMachine.execCommand(cmd);
	}
	
	 /**
     * <p>获取磁道信息的明文接口</p>
     *@param mPosTrackParameter 获取磁道信息的明文所需要设置的参数{@link com.landicorp.mpos.commonClass.MPosTrackParameter}
     *@param getTrackDataPlainListener 获取磁道信息的明文的回调方法
     */
	public void getTrackDataPlain(MPosTrackParameter mPosTrackParameter, BasicReaderListeners.GetTrackDataPlainListener getTrackDataPlainListener) {
		// Identical to getTrackData except that the typed listener goes into
		// getTrackDataPlainListener.
		GetTrackData cmd = new GetTrackData();
		cmd.needEncTrack = false;
		cmd.mPosTrackParameter = mPosTrackParameter;
		cmd.onErrorListener = getTrackDataPlainListener;
		cmd.getTrackDataPlainListener = getTrackDataPlainListener;
		mCommandMachine.execCommand(cmd);
	}
   /**
    * 获取TUSN信息
    * @param randomnum
    * @param gettusninfolistener
    */
	public synchronized void getTusnInfo(String randomnum,
                                         BasicReaderListeners.GetTusnInfoListener gettusninfolistener) {
		// GetTusnInfo names its typed listener field simply listener. The random value is a String
		// here, while getRandomCode takes its input as bytes.
		GetTusnInfo cmd = new GetTusnInfo();
		cmd.randomNum = randomnum;
		cmd.listener = gettusninfolistener;
		cmd.onErrorListener = gettusninfolistener;
		mCommandMachine.execCommand(cmd);
	}
	

	/**
	 * <p>输入密码接口</p>
	 * @param inputPinData 输入密码所需要设置的参数{@link com.landicorp.mpos.commonClass.MPosInputPinDataIn}
	 * @param inputPinListener 输入密码的回调
	 */
	public void inputPin(MPosInputPinDataIn inputPinData, BasicReaderListeners.InputPinListener inputPinListener) {
		// The PIN entry parameters are forwarded unchanged. Results arrive on inputPinListener, or
		// on onErrorListener if the command fails.
		InputPin cmd = new InputPin();
		cmd.mPosInputPinDataIn = inputPinData;
		cmd.onErrorListener = inputPinListener;
		cmd.inputPinListener = inputPinListener;
		mCommandMachine.execCommand(cmd);
	}
	
	/**
	 * <p>是否连接成功</p>
	 * 
	 * @return
	 */
	public boolean isConnected() {
		// Answers at once from the command machine's state; unlike most methods here, it needs no
		// listener.
		return mCommandMachine.isConnected();
	}
	
	/**
	 * <p>加载密钥</p>
	 * @param keyType      密钥类型
	 * @param masterKeyIndex  主密钥索引
	 * @param desKeyID  工作密钥索引
	 * @param inputKey  输入密钥内容
	 * @param mLoadKeyListener  加载密钥的回调
	 */
	public void loadKey(BasicReaderListeners.KeyType keyType, Byte masterKeyIndex, Byte desKeyID, byte[] inputKey,
                        BasicReaderListeners.LoadKeyListener mLoadKeyListener) {
		// Generic key loader, which loadMasterKey also uses. masterKeyIndex and desKeyID are boxed
		// Byte values stored as given, so a null index reaches the command unchanged.
		LoadKeyOperation cmd = new LoadKeyOperation();
		cmd.keyData = inputKey;
		cmd.masterKeyID = masterKeyIndex;
		cmd.workKeyID = desKeyID;
		cmd.keyType = keyType;
		cmd.onErrorListener = mLoadKeyListener;
		cmd.loadKeyListener = mLoadKeyListener;
		mCommandMachine.execCommand(cmd);
	}
	
	/**
	 * <p>加载MAC密钥</p>
	 * @param loadKeyParameter 加载的mac密钥参数{@link com.landicorp.mpos.commonClass.LoadKeyParameter}
	 * @param loadMacKeyListener mac密钥加载的回调
	 */
	public synchronized void loadMacKey(LoadKeyParameter loadKeyParameter,
                                        final BasicReaderListeners.LoadMacKeyListener loadMacKeyListener) {
		// loadKeyParameter is dereferenced straight away, so passing null throws
		// NullPointerException here, before anything reaches the command machine.
		LoadKeyOperation cmd = new LoadKeyOperation();
		cmd.keyData = loadKeyParameter.getKey();
		cmd.masterKeyID = loadKeyParameter.getMasterKeyIndex();
		cmd.workKeyID = loadKeyParameter.getKeyID();
		// The key type is fixed to MAC_KEY whatever loadKeyParameter holds. The PIN, session and
		// track loaders differ only in this constant and in their success callback.
		cmd.keyType = BasicReaderListeners.KeyType.MAC_KEY;
		cmd.onErrorListener = loadMacKeyListener;
		// LoadKeyOperation reports success through LoadKeyListener.onLoadKeySucc, so this adapter
		// turns that into onLoadMacKeySucc. Its onError forwards to loadMacKeyListener, which is
		// also set as onErrorListener, so errors from either route land on the same object.
		cmd.loadKeyListener = new BasicReaderListeners.LoadKeyListener() {
			@Override
			public void onError(int errorCode, String msg) {
				loadMacKeyListener.onError(errorCode, msg);
			}
			
			@Override
			public void onLoadKeySucc() {
				loadMacKeyListener.onLoadMacKeySucc();
			}
		};
		mCommandMachine.execCommand(cmd);
	}
	
	/**
	 * <p>加载主密钥</p>
	 * @param mMasterKeyIndex 主密钥索引
	 * @param cipherKey 输入的密文密钥
	 * @param loadMasterKeyListener 主密钥加载的回调
	 */
	public void loadMasterKey(Byte mMasterKeyIndex, byte[] cipherKey, final BasicReaderListeners.LoadMasterKeyListener loadMasterKeyListener) {
		// Delegates to loadKey with work key index 0, autoboxed to Byte, and an adapter that maps
		// onLoadKeySucc to onLoadMasterKeySucc. Unlike the MAC, PIN, session and track loaders,
		// onErrorListener here becomes the adapter rather than the caller's listener, so every
		// error passes through the adapter's onError first.
		loadKey(BasicReaderListeners.KeyType.MASTER_KEY, mMasterKeyIndex, (byte)0, cipherKey, new BasicReaderListeners.LoadKeyListener() {
			
			@Override
			public void onError(int errorCode, String msg) {
				loadMasterKeyListener.onError(errorCode, msg);
			}
			
			@Override
			public void onLoadKeySucc() {
				loadMasterKeyListener.onLoadMasterKeySucc();
			}
		});
	}
	
	/**
	 * <p>加载PIN密钥</p>
	 * @param loadKeyParameter 输入pin密钥{@link com.landicorp.mpos.commonClass.LoadKeyParameter}
	 * @param loadPinKeyListener 
	 */
	public void loadPinKey(LoadKeyParameter loadKeyParameter, final BasicReaderListeners.LoadPinKeyListener loadPinKeyListener) {
		// Same structure as loadMacKey with PIN_KEY. This method is not synchronized, while
		// loadMacKey is, so two loaders can be building commands at the same time on one reader.
		LoadKeyOperation cmd = new LoadKeyOperation();
		cmd.keyData = loadKeyParameter.getKey();
		cmd.masterKeyID = loadKeyParameter.getMasterKeyIndex();
		cmd.workKeyID = loadKeyParameter.getKeyID();
		cmd.keyType = BasicReaderListeners.KeyType.PIN_KEY;
		cmd.onErrorListener = loadPinKeyListener;
		cmd.loadKeyListener = new BasicReaderListeners.LoadKeyListener() {
			
			@Override
			public void onError(int errorCode, String msg) {
				loadPinKeyListener.onError(errorCode, msg);
			}
			
			@Override
			public void onLoadKeySucc() {
				loadPinKeyListener.onLoadPinKeySucc();
			}
		};
		mCommandMachine.execCommand(cmd);

	}
	
	/**
	 * <p>加载SESSION密钥</p>
	 * @param loadKeyParameter
	 * @param loadSessionKeyListener
	 */
	public void loadSessionKey(LoadKeyParameter loadKeyParameter, final BasicReaderListeners.LoadSessionKeyListener loadSessionKeyListener) {
		// Session_KEY variant. The key bytes and both indexes come from loadKeyParameter, which
		// must not be null.
		LoadKeyOperation cmd = new LoadKeyOperation();
		cmd.keyData = loadKeyParameter.getKey();
		cmd.masterKeyID = loadKeyParameter.getMasterKeyIndex();
		cmd.workKeyID = loadKeyParameter.getKeyID();
		cmd.keyType = BasicReaderListeners.KeyType.Session_KEY;
		cmd.onErrorListener = loadSessionKeyListener;
		cmd.loadKeyListener = new BasicReaderListeners.LoadKeyListener() {
			
			@Override
			public void onError(int errorCode, String msg) {
				loadSessionKeyListener.onError(errorCode, msg);
			}
			
			@Override
			public void onLoadKeySucc() {
				loadSessionKeyListener.onLoadSessionKeySucc();
			}
		};
		mCommandMachine.execCommand(cmd);
	}

	/**
	 * <p>加载磁道密钥</p>
	 * @param loadKeyParameter
	 * @param loadTrackKeyListener
	 */
	public void loadTrackKey(LoadKeyParameter loadKeyParameter, final BasicReaderListeners.LoadTrackKeyListener loadTrackKeyListener) {
		// TDK_KEY is used for the track key. Success is translated into onLoadTrackKeySucc by the
		// adapter below.
		LoadKeyOperation cmd = new LoadKeyOperation();
		cmd.keyData = loadKeyParameter.getKey();
		cmd.masterKeyID = loadKeyParameter.getMasterKeyIndex();
		cmd.workKeyID = loadKeyParameter.getKeyID();
		cmd.keyType = BasicReaderListeners.KeyType.TDK_KEY;
		cmd.onErrorListener = loadTrackKeyListener;
		cmd.loadKeyListener = new BasicReaderListeners.LoadKeyListener() {
			@Override
			public void onError(int errorCode, String msg) {
				loadTrackKeyListener.onError(errorCode, msg);
			}
			
			@Override
			public void onLoadKeySucc() {
				loadTrackKeyListener.onLoadTrackKeySucc();
			}
		};
		mCommandMachine.execCommand(cmd);
	}

	 /**
     * <p>连接设备</p>
     * @param deviceInfo 设备信息
     * @param openDeviceListener 开启设备的回调方法
     */
	public synchronized void openDevice(final DeviceInfo deviceInfo,
                                        final BasicReaderListeners.OpenDeviceListener openDeviceListener){
		String tag = this.getClass().getSimpleName();
		// Logged at error priority each time a device is opened, so the version appears even when
		// lower log levels are filtered out.
		Log.e(tag, "lib ver = " + getLibVersion());
		// getDevChannel is called without a null check, so a null deviceInfo throws here.
		// Audio-jack devices go to openAudioDevice, which receives the listener directly; every
		// other channel connects through openDeviceSync on a new worker thread.
		if(deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK){
			mCommandMachine.openAudioDevice(openDeviceListener);
		}else{
			// 在后台线程同步连接，结果回调到主线程
			new Thread(){
				@Override
				public void run() {
					// openDeviceSync blocks this worker thread, and its boolean result alone
					// decides whether openSucc or openFail is posted.
					if(mCommandMachine.openDeviceSync(deviceInfo)){
						// A new Handler bound to the main Looper posts the callback, so in this
						// branch openSucc and openFail run on the main thread and never on the
						// worker thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								openDeviceListener.openSucc();
							}
						});
		           }else{
		        	   new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								openDeviceListener.openFail();
							}
						});
		           }
				}
			}.start();
		}
	}
	
	 /**
     * <p>同步连接设备</p>
     * @param deviceInfo 设备信息
     */
	public synchronized boolean openDeviceSync(DeviceInfo deviceInfo){
	   // Blocks the calling thread until the connection attempt ends. Because the method is
	   // synchronized, it holds this reader's lock the whole time, so other synchronized methods
	   // on the same instance wait; called from the main thread, it stalls the UI for that time.
	   return mCommandMachine.openDeviceSync(deviceInfo);
	}
	
	 /**
     * <p>发起paypass交易</p>
     * @param mPosQPBOCStartTradeParameter 交易参数设置 {@link com.landicorp.mpos.readerBase.basicCommand.MPosQPBOCStartTradeParameter}
     * @param onTABRequestStartListener 发起paypass交易的回调方法
     */
	public void paypassStartTrade(MPosQPBOCStartTradeParameter mPosQPBOCStartTradeParameter, BasicReaderListeners.PayPassStartListener onTABRequestStartListener) {
		// StartPaypassTrade takes the same MPosQPBOCStartTradeParameter type as the two qpboc
		// methods. Only its command class and listener field differ.
		StartPaypassTrade cmd = new StartPaypassTrade();
		cmd.mPosQPBOCStartTradeParameter = mPosQPBOCStartTradeParameter;
		cmd.onErrorListener = onTABRequestStartListener;
		cmd.paypassStartListener = onTABRequestStartListener;
		mCommandMachine.execCommand(cmd);
	}

	
	 /**
     * <p>对IC卡位置断电</p>
     * @param cardSlot IC卡位置信息
     * @param powerDownICCardListener IC卡断电的回调方法
     */
	public void powerDownICCard(byte cardSlot, BasicReaderListeners.PowerDownICCardListener powerDownICCardListener) {
		// cardSlot is passed through as a raw byte with no range check. powerUpICCard uses the
		// same field on PowerUpCard, so both calls for one card should pass the same slot value.
		PowerDownCard cmd = new PowerDownCard();
		cmd.cardSlot = cardSlot;
		cmd.onErrorListener = powerDownICCardListener;
		cmd.powerDownICCardListener = powerDownICCardListener;
		mCommandMachine.execCommand(cmd);
	}
	
	
	 /**
     * <p>M1卡下电</p>
     * @param powerOffW1CardListener M1卡下电的回调方法
     */
	public synchronized void powerDownM1Card(BasicReaderListeners.PowerOffW1CardListener powerOffW1CardListener) {
		// Unlike powerDownICCard, this takes no slot. Like every M1 wrapper here, it is
		// synchronized.
		M1PowerDown cmd = new M1PowerDown();
		cmd.powerOffW1CardListener = powerOffW1CardListener;
		cmd.onErrorListener = powerOffW1CardListener;
		mCommandMachine.execCommand(cmd);
	}

	 /**
     * <p>对IC卡位置上电</p>
     * @param cardSlot IC卡位置信息
     * @param powerUpICCardListener IC卡上电的回调方法
     */
	public void powerUpICCard(byte cardSlot, BasicReaderListeners.PowerUpICCardListener powerUpICCardListener) {
		// Uses the same cardSlot convention as powerDownICCard and sendAPDU.
		PowerUpCard cmd = new PowerUpCard();
		cmd.cardSlot = cardSlot;
		cmd.onErrorListener = powerUpICCardListener;
		cmd.powerUpICCardListener = powerUpICCardListener;
		mCommandMachine.execCommand(cmd);
	}
	
	 /**
     * <p>打印接口</p>
     * @param pageNum 打印页数
     * @param printStrings 打印内容
     * @param printDarkness 打印机浓度
     * @param printListener 打印的监听
     */
	public void print(int pageNum, ArrayList<MPosPrintLine> printStrings, int printDarkness, final BasicReaderListeners.PrintListener printListener) {
		// The command holds the caller's ArrayList itself, not a copy, so later changes to that
		// list are visible through cmd.printData.
		PrintSlip cmd = new PrintSlip();
		cmd.pageCount = pageNum;
		cmd.printData = printStrings;
		cmd.onErrorListener = printListener;
		cmd.printListener = printListener;
		mCommandMachine.execCommand(cmd);
	}

	
	 /**
     * <p>发起qpboc交易，回调返回随机码</p>
     * @param mPosQPBOCStartTradeParameter 交易参数设置 {@link com.landicorp.mpos.readerBase.basicCommand.MPosQPBOCStartTradeParameter}
     * @param onTABRequestStartListener 回调方法
     */
	public void qpbocStartRandomTrade(MPosQPBOCStartTradeParameter mPosQPBOCStartTradeParameter,
									  BasicReaderListeners.QpbocStartRandomCodeListener onTABRequestStartListener) {
		// Builds the same StartQpbocTrade command as qpbocStartTrade; the only difference is that
		// the listener goes into qpbocStartRandomListener instead of qpbocStartListener.
		StartQpbocTrade cmd = new StartQpbocTrade();
		cmd.mPosQPBOCStartTradeParameter = mPosQPBOCStartTradeParameter;
		cmd.onErrorListener = onTABRequestStartListener;
		cmd.qpbocStartRandomListener = onTABRequestStartListener;
		mCommandMachine.execCommand(cmd);
	}
	
	
	 /**
     * <p>发起qpboc交易</p>
     * @param mPosQPBOCStartTradeParameter 交易参数设置 {@link com.landicorp.mpos.readerBase.basicCommand.MPosQPBOCStartTradeParameter}
     * @param onTABRequestStartListener 回调方法
     */
	public void qpbocStartTrade(MPosQPBOCStartTradeParameter mPosQPBOCStartTradeParameter,
								BasicReaderListeners.QpbocStartListener onTABRequestStartListener) {
		StartQpbocTrade cmd = new StartQpbocTrade();
		cmd.mPosQPBOCStartTradeParameter = mPosQPBOCStartTradeParameter;
		cmd.onErrorListener = onTABRequestStartListener;
		cmd.qpbocStartListener = onTABRequestStartListener;
		mCommandMachine.execCommand(cmd);
	}

	
	 /**
     * <p>查询密钥信息</p>
     * @param querryKeyInfoListener 密钥信息查询的回调方法
     */
	public void querryKeyInfo(BasicReaderListeners.QuerryKeyInfoListener querryKeyInfoListener) {
		// QuerryMkeyInfo takes no input. The key information comes back through
		// querryKeyInfoListener.
		QuerryMkeyInfo cmd = new QuerryMkeyInfo();
		cmd.onErrorListener = querryKeyInfoListener;
		cmd.querryKeyInfoListener = querryKeyInfoListener;
		mCommandMachine.execCommand(cmd);
	}
	
	
	 /**
     * <p>读取M1卡的块内容</p>
     * @param blockNodex 读取块的编号
     * @param readM1CardDataListener 读取M1卡块内容的回调
     */
	public synchronized void readDataFormM1Card(int blockNodex, BasicReaderListeners.ReadM1CardDataListener readM1CardDataListener) {
		// blockNodex is stored as an int with no range check here, and the listener is the only
		// way the block contents come back.
		M1ReadBlock cmd = new M1ReadBlock();
		cmd.readM1CardDataListener = readM1CardDataListener;
		cmd.onErrorListener = readM1CardDataListener;
		cmd.blockNo = blockNodex;
		mCommandMachine.execCommand(cmd);
	}
	
	
	
	public synchronized void secureReadM1CardData(String password, int blockNodex, byte kegType, BasicReaderListeners.SecureReadM1CardDataListener secureReadM1CardDataListener){
		
	}
	
	public synchronized void secureWriteM1CardData(String password, int blockNodex, byte kegType, String data, BasicReaderListeners.SecureWriteM1CardDataListener secureWriteM1CardDataListener){
	}
	
	 /**
     * <p>IC卡APDU指令发送</p>
     * @param cardSlot 卡槽
     * @param b APDU内容
     * @param sendAPDUListener 发送apdu指令的回调方法
     */
	public void sendAPDU(byte cardSlot, byte[] b, BasicReaderListeners.SendAPDUListener sendAPDUListener) {
		// The APDU array is stored by reference, and the response is delivered through
		// sendAPDUListener.
		SendApdu2Card cmd = new SendApdu2Card();
		cmd.cardSlot = cardSlot;
		cmd.apdu = b;
		cmd.onErrorListener = sendAPDUListener;
		cmd.sendAPDUListener = sendAPDUListener;
		mCommandMachine.execCommand(cmd);
	}

	 /**
     * <p>设置AID版本号</p>
     * @param aidVersion 版本号的内容
     * @param setAidVersionListener 设置AID版本号的回调方法
     */
	public void setAidVersion(byte[] aidVersion, final BasicReaderListeners.SetAidVersionListener setAidVersionListener) {
		// The version bytes are stored as given. The AID and public-key version setters build
		// matching commands, SetAidVersion and SetPukVersion.
		SetAidVersion cmd = new SetAidVersion();
		cmd.onErrorListener = setAidVersionListener;
		cmd.aidVersion = aidVersion;
		cmd.setAidVersionListener = setAidVersionListener;
		mCommandMachine.execCommand(cmd);
	}

	
	 /**
     * <p>设置时间</p>
     * @param dateTime 设置的时间
     * @param onSetDateTimeListener
     */
	public void setDateTime(String dateTime, final BasicReaderListeners.SetDateTimeListener onSetDateTimeListener) {
		// dateTime is forwarded as a String with no format check in this class, so a malformed
		// value is only reported, if at all, through the listeners.
		SetDataTime cmd = new SetDataTime();
		cmd.dateTime = dateTime;
		cmd.onErrorListener = onSetDateTimeListener;
		cmd.onSetDateTimeListener = onSetDateTimeListener;
		mCommandMachine.execCommand(cmd);
	}
	 /**
     * <p>设置log接口开关</p>
     * @param crtLog 是否打log 开关
     */
	public void setLogCtrl(boolean crtLog) {
		// Switches logging in the command machine; this class keeps no flag of its own.
		mCommandMachine.setLogCtrl(crtLog);
	}

	
	 /**
     * <p>设置公钥版本号</p>
     * @param pubKeyVersion 公钥版本号内容
     * @param setPubKeyVersionListener 设置公钥版本号的回调
     */
	public void setPubkeyVersion(byte[] pubKeyVersion, final BasicReaderListeners.SetPubKeyVersionListener setPubKeyVersionListener) {
		// Counterpart of setAidVersion for public keys; the bytes go unchanged into
		// SetPukVersion.pubKeyVersion.
		SetPukVersion cmd = new SetPukVersion();
		cmd.onErrorListener = setPubKeyVersionListener;
		cmd.pubKeyVersion = pubKeyVersion;
		cmd.setPubKeyVersionListener = setPubKeyVersionListener;
		mCommandMachine.execCommand(cmd);
	}

	
	 /**
     * <p>设置终端机参数</p>
     * @param mPosTerminalInfo 终端机参数 {@link com.landicorp.mpos.readerBase.basicCommand.MPosTerminalInfo}
     * @param setTerminalInfoListener 设置终端机参数的回调
     */
	public void setTerminalInfo(MPosTerminalInfo mPosTerminalInfo, final BasicReaderListeners.SetTerminalInfoListener setTerminalInfoListener) {
		// The terminal parameters object is stored by reference in SetTerminalParam;
		// getTerminalInfo reads parameters back through the separate GetTerminalParam command.
		SetTerminalParam cmd = new SetTerminalParam();
		cmd.mPosTerminalInfo = mPosTerminalInfo;
		cmd.onErrorListener = setTerminalInfoListener;
		cmd.setTerminalInfoListener = setTerminalInfoListener;
		mCommandMachine.execCommand(cmd);
	}

	 /**
     * <p>发起EMV交易</p>
     * @param startEMVParameter 发起EMV交易的参数
     * @param tABRequestStartListener 发起EMV交易的回调
     */
	public void startEMVTrade(MPosEMVStartParameter startEMVParameter,
                              final BasicReaderListeners.StartEmvTradeListener tABRequestStartListener) {
		// Starts the EMV flow. Later steps are driven through EMVContinueTrade, EMVComplete,
		// EMVProcess and EMVStop, each of which sends its own command.
		EmvStart cmd = new EmvStart();
		cmd.startEMVParameter = startEMVParameter;
		cmd.onErrorListener = tABRequestStartListener;
		cmd.startEmvTradeListener = tABRequestStartListener;
		mCommandMachine.execCommand(cmd);

	}

	
	 /**
     * <p>开始查找设备</p>
     * @param devsearchlistener 查找设备的回调
     * @param disSuppSystemDev 是否关闭重新搜索
     * @param extralock 是否要独占
     * @param timeout 搜索超时时间 
     */
	public synchronized void startSearchDev(CommunicationManagerBase.DeviceSearchListener devsearchlistener,
											boolean disSuppSystemDev, boolean extralock, long timeout) {
		// Forwards all four arguments in the same order. Being synchronized, this waits if another
		// thread is inside openDeviceSync on this reader.
		mCommandMachine.startSearchDev(devsearchlistener, disSuppSystemDev, extralock, timeout);
	}

	
	public synchronized void stopSearchDev() {
		// Forwards to the command machine. It shares the reader's lock with startSearchDev, so the
		// two calls do not overlap on one instance.
		mCommandMachine.stopSearchDev();
	}
	 /**
     * <p>中断连接</p>
     */
	public synchronized void disconnectLink() {
		// Tells the command machine to drop the link directly; disconnectLinkUseCmd is the
		// separate route through a command.
		mCommandMachine.disconnectLink();
	}
	
	/**
	 * <p>中断整个主流程的运行</p>
	 */
	public void breakOpenProcess(){
		// Not synchronized, so it does not wait for this reader's lock and can be called while
		// another thread is blocked in openDeviceSync.
		mCommandMachine.breakOpenProcess();
	}
	
	 /**
     * <p>通过命令中断连接</p>
     */
	public synchronized void disconnectLinkUseCmd() {
		// Forwards to disconnectLinkUseCmd on the command machine, serialized with the other
		// synchronized methods of this reader.
		mCommandMachine.disconnectLinkUseCmd();
	}
	public synchronized void closeDevice(){
		// Forwards to the command machine and waits for this reader's lock first, like the other
		// synchronized connection calls.
		mCommandMachine.closeDevice();
	}
	public synchronized void cancelExchange() {
		// Cancels through CommandMachine.cancelCommand rather than by sending a command object.
		// Because it is synchronized, it waits while another thread holds this reader's lock, for
		// example during openDeviceSync.
		mCommandMachine.cancelCommand();
	}
	
	public synchronized void subDataFromM1Card(int blockNo, int ordinal, BasicReaderListeners.SubDataFromM1CardListener subDataM1CardListener) {
		// The second argument is stored in M1Decrement's data field; addDataToM1Card fills the
		// same fields on M1Increment.
		M1Decrement cmd = new M1Decrement();
		cmd.subDataM1CardListener = subDataM1CardListener;
		cmd.onErrorListener = subDataM1CardListener;
		cmd.blockNo = blockNo;
		cmd.data = ordinal;
		mCommandMachine.execCommand(cmd);
	}
	public void updateFirmware(String upgradeFile, DownloadCallback callback) {
		// Passes the file path and DownloadCallback straight to the command machine without
		// wrapping them in a command object. Progress and results are reported only through the
		// callback.
		mCommandMachine.updateFirmware(upgradeFile, callback);
	}
	
	 /**
     * <p>开始寻找卡片</p>
     * @param waitCardType 寻找卡片的类型
     * @param amount 金额
     * @param displaydata 
     * @param readcardTimeout
     * @param waitingCardListener 寻找卡片的回调
     */
	public void waitingCard(BasicReaderListeners.WaitCardType waitCardType, String amount, String displaydata,
							int readcardTimeout, BasicReaderListeners.WaitingCardListener waitingCardListener) {
		// amount and displayData are carried as Strings and not parsed here; readcardTimeout is
		// stored as an int, with no byte narrowing, unlike getInputAmount.
		WaitingCard cmd = new WaitingCard();
		cmd.readcardTimeout = readcardTimeout;
		cmd.displayData = displaydata;
		cmd.amount = amount;
		cmd.type = waitCardType;
		cmd.onErrorListener = waitingCardListener;
		cmd.waitingCardListener = waitingCardListener;
		mCommandMachine.execCommand(cmd);
	}



	public synchronized void writeDataToM1Card(int blockNo, byte[] src, BasicReaderListeners.WriteM1CardDataListener writeM1CardDataListener) {
		// src is stored by reference, so changing the array after this call is visible through
		// cmd.blockData.
		M1WriteBlock cmd = new M1WriteBlock();
		cmd.writeM1CardDataListener = writeM1CardDataListener;
		cmd.onErrorListener = writeM1CardDataListener;
		cmd.blockNo = blockNo;
		cmd.blockData = src;
		mCommandMachine.execCommand(cmd);
	}
	public synchronized void addDataToM1Card(int blockNo, int ordinal, BasicReaderListeners.AddDataToM1CardListener addDataM1CardListener) {
		// Mirror of subDataFromM1Card, using M1Increment with the same blockNo and data fields.
		M1Increment cmd = new M1Increment();
		cmd.addDataM1CardListener = addDataM1CardListener;
		cmd.onErrorListener = addDataM1CardListener;
		cmd.blockNo = blockNo;
		cmd.data = ordinal;
		mCommandMachine.execCommand(cmd);
	}
	public synchronized void authM1Card(M1CardAuthModel m1CardAuthModel, BasicReaderListeners.AuthM1CardListener authM1CardListener) {
		// The auth model object is passed by reference into M1CardAuth.authModel.
		M1CardAuth cmd = new M1CardAuth();
		cmd.authM1CardListener = authM1CardListener;
		cmd.onErrorListener = authM1CardListener;
		cmd.authModel = m1CardAuthModel;
		mCommandMachine.execCommand(cmd);
	}
	public synchronized void copyDataFromM1Card(int sourceBlockNo, int targetBlockNo, BasicReaderListeners.CopyDataFromM1CardListener copyDataFromM1CardListener) {
		// The source block goes into fromBlockNo and the target into toBlockNO; the field names
		// differ in case, so keep them distinct when editing.
		M1CopyBlock cmd = new M1CopyBlock();
		cmd.copyDataFromM1CardListener = copyDataFromM1CardListener;
		cmd.onErrorListener = copyDataFromM1CardListener;
		cmd.fromBlockNo = sourceBlockNo;
		cmd.toBlockNO = targetBlockNo;
		mCommandMachine.execCommand(cmd);
	}
	public synchronized void activeM1Card(BasicReaderListeners.ActiveM1CardListener activeM1Listener) {
		// M1CardActive takes no input apart from its two listener fields.
		M1CardActive cmd = new M1CardActive();
		cmd.activeM1Listener = activeM1Listener;
		cmd.onErrorListener = activeM1Listener;
		mCommandMachine.execCommand(cmd);
	}

	/**
	 * <p>计算串MAC</p> 
	 * @param mPocCalculateMacDataIn 计算mac的参数{@link com.landicorp.mpos.readerBase.basicCommand.MPocCalculateMacDataIn}
	 * @param calMacListener
	 */
	public void calculateMac(MPocCalculateMacDataIn mPocCalculateMacDataIn, BasicReaderListeners.CalcMacListener calMacListener) {
		// No setMode call here, so CalculateMac runs with whatever default mode it holds, while
		// calculateMacECB sets 0x01 and calculateMacCBC sets 0x02.
		CalculateMac cmd = new CalculateMac();
		cmd.mPocCalculateMacDataIn = mPocCalculateMacDataIn;
		cmd.onErrorListener = calMacListener;
		cmd.calMacListener = calMacListener;
		mCommandMachine.execCommand(cmd);
	}
	
	/**
	 * <p>计算CBC MAC</p>
	 * @param mPocCalculateMacDataIn 计算mac的参数{@link com.landicorp.mpos.readerBase.basicCommand.MPocCalculateMacDataIn}
	 * @param calMacListener  计算mac方式为cbc的回调
	 */
	public void calculateMacCBC(MPocCalculateMacDataIn mPocCalculateMacDataIn, BasicReaderListeners.CalcMacListener calMacListener) {
		CalculateMac cmd = new CalculateMac();
		// Mode 0x02 here, compared with 0x01 in calculateMacECB; the rest of the command is built
		// the same way.
		cmd.setMode((byte) 0x02);
		cmd.mPocCalculateMacDataIn = mPocCalculateMacDataIn;
		cmd.onErrorListener = calMacListener;
		cmd.calMacListener = calMacListener;
		mCommandMachine.execCommand(cmd);
	}
	
	 /**
     *<p>用ECB加密方式计算MAC</p>
     *@param mPocCalculateMacDataIn  计算mac的参数{@link com.landicorp.mpos.readerBase.basicCommand.MPocCalculateMacDataIn}
     *@param calMacListener 计算MAC的回调
     */
	public void calculateMacECB(MPocCalculateMacDataIn mPocCalculateMacDataIn, BasicReaderListeners.CalcMacListener calMacListener) {
		CalculateMac cmd = new CalculateMac();
		// Mode 0x01, otherwise identical to calculateMacCBC.
		cmd.setMode((byte) 0x01);
		cmd.mPocCalculateMacDataIn = mPocCalculateMacDataIn;
		cmd.onErrorListener = calMacListener;
		cmd.calMacListener = calMacListener;
		mCommandMachine.execCommand(cmd);
	}
	
	/**
     * <p>计算MAC并获取随机码</p>
     * @param mPocCalculateMacDataIn 计算mac的参数{@link com.landicorp.mpos.readerBase.basicCommand.MPocCalculateMacDataIn}
     * @param calMacRandomListener 获取随机码的回调{@link com.landicorp.mpos.readerBase.BasicReaderListeners.CalcMacRandomCodeListener}
     */
	public void calculateMacRandomCode(MPocCalculateMacDataIn mPocCalculateMacDataIn, BasicReaderListeners.CalcMacRandomCodeListener calMacRandomListener) {
		// Like calculateMac, it leaves the mode at its default; the result goes into
		// calMacRandomListener instead of calMacListener.
		CalculateMac cmd = new CalculateMac();
		cmd.mPocCalculateMacDataIn = mPocCalculateMacDataIn;
		cmd.onErrorListener = calMacRandomListener;
		cmd.calMacRandomListener = calMacRandomListener;
		mCommandMachine.execCommand(cmd);
	}

	/**
	 * 清空aid
	 * @param clearAidsListener
	 */
	public void clearAids(final BasicReaderListeners.ClearAidsListener clearAidsListener) {
		// ClearAids takes no arguments; AddAid adds entries back one at a time.
		ClearAids cmd = new ClearAids();
		cmd.clearAidsListener = clearAidsListener;
		cmd.onErrorListener = clearAidsListener;
		mCommandMachine.execCommand(cmd);
	}
	
	public void clearPubKey(final byte index, final BasicReaderListeners.ClearPubKeysListener clearPubKeysListener) {
		ClearPuks cmd = new ClearPuks();
		cmd.onErrorListener = clearPubKeysListener;
		cmd.clearPubKeysListener = clearPubKeysListener;
		mCommandMachine.execCommand(cmd);
	}

	/**
	 * 添加公钥
	 * @param puk
	 * @param addPubKeyListener</p>添加公钥的监听
	 */
	public void addPubKey(byte[] puk, final BasicReaderListeners.AddPubKeyListener addPubKeyListener) {
		// The public key bytes are stored as given in AddPuk.puk.
		AddPuk cmd = new AddPuk();
		cmd.puk = puk;
		cmd.onErrorListener = addPubKeyListener;
		cmd.addPubKeyListener = addPubKeyListener;
		mCommandMachine.execCommand(cmd);
	}

	/**
	 * 设置DOL参数
	 * @param dolType DOL的类型
	 * @param dols dols内容
	 * @param configDolListener</p>设置DOL参数的回调
	 */
	public void configDOL(DOLType dolType, List<String> dols, final BasicReaderListeners.ConfigDolListener configDolListener) {
		// The DOL type and the caller's list are stored by reference in ConfigDOL.
		ConfigDOL cmd = new ConfigDOL();
		cmd.onErrorListener = configDolListener;
		cmd.type = dolType;
		cmd.dols = dols;
		cmd.configDolListener = configDolListener;
		mCommandMachine.execCommand(cmd);
	}
	
	
	/**
	 * 文本显示
	 * @param row
	 * @param col
	 * @param text
	 * @param clear
	 * @param timeout
	 * @param displayLinesListener</p>文本显示的监听
	 */
	public void displayLines(int row, int col, String text, boolean clear, int timeout,
                             final BasicReaderListeners.DisplayLinesListener displayLinesListener) {
		// row, col and timeout are passed as ints without range checks. isClearScreen carries the
		// clear flag.
		DisplayTexts cmd = new DisplayTexts();
		cmd.isClearScreen = clear;
		cmd.row = row;
		cmd.col = col;
		cmd.text = text;
		cmd.displayTimeout = timeout;
		cmd.onErrorListener = displayLinesListener;
		cmd.displayLinesListener = displayLinesListener;
		mCommandMachine.execCommand(cmd);
	}
	
	
	/**
	 * 加密pin
	 * @param encryptPinData 加密pin需要的参数{@link com.landicorp.mpos.commonClass.EncryptPinData}
	 * @param encryptPinDataListener
	 */
	public void encryptPin(EncryptPinData encryptPinData, final BasicReaderListeners.EncryptPinDataListener encryptPinDataListener) {
		// The EncryptPinData object is passed by reference; the encrypted result comes back only
		// through encryptPinDataListener.
		EncryptPin cmd = new EncryptPin();
		cmd.encryptPinData = encryptPinData;
		cmd.onErrorListener = encryptPinDataListener;
		cmd.encryptPinDataListener = encryptPinDataListener;
		mCommandMachine.execCommand(cmd);
	}
	
	

	/**
	 * 进入固件升级模式
	 * @param enterFirmwareUpdateModeListener</p>进入固件升级模式的监听
	 */
	public void enterFirmwareUpdateMode(final BasicReaderListeners.EnterFirmwareUpdateModeListener enterFirmwareUpdateModeListener) {
		// Only sends EnterUpdateMode; it does not call updateFirmware, and updateFirmware does not
		// call it, so the caller invokes each one itself.
		EnterUpdateMode cmd = new EnterUpdateMode();
		cmd.onErrorListener = enterFirmwareUpdateModeListener;
		cmd.enterFirmwareUpdateModeListener = enterFirmwareUpdateModeListener;
		mCommandMachine.execCommand(cmd);
	}

	/**
	 * The QR text goes into qrCode and the byte timeout into timeOut unchanged. The listener is
	 * stored both as onErrorListener and as createQrCodeImageListener.
	 */
	public void craeteQrcodImage(String qr_code, byte timeout, BasicReaderListeners.CreateQrCodeImageListener craeteQrcodImageListener) {
		CreateQrcodeImg cmd = new CreateQrcodeImg();
		cmd.qrCode = qr_code;
		cmd.timeOut = timeout;
		cmd.onErrorListener = craeteQrcodImageListener;
		cmd.createQrCodeImageListener = craeteQrcodImageListener;
		mCommandMachine.execCommand(cmd);
		
	}
}
