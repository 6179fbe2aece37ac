/*
 * Runs one process-wide BLE link. openDevice connects with retries while the GATT callbacks
 * discover the service, enable read notifications and signal mBTConnectLock; on success it starts
 * send, receive and callback threads. exchangeData and cancelExchange queue a frame to the send
 * thread, which writes it in 20-byte blocks and waits for a reply that the receive thread posts on
 * mHandoutNotifyQueue. The receive thread rebuilds frames from notifications, acknowledges data
 * frames, and hands data and messages to onData and onMessage, which deliver or buffer them
 * according to mCommState and mCommMode. searchDevices runs a timed LE scan and reports each new
 * address to a weakly held listener.
 */
package com.landicorp.liu.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.landicorp.robert.comm.api.CalibrateParamCallback;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.IToolPack;
import com.landicorp.robert.comm.link.IToolPackContext;
import com.landicorp.robert.comm.link.IToolUnPack;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.link.SyncQueue;
import com.landicorp.robert.comm.setting.BleCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;
import com.landicorp.robert.comm.util.StringUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 本SDK提供封装了蓝牙操作功能，方便用户与BLE同步通讯
 */
@SuppressLint("NewApi")
public class LEBluetoothManager extends CommunicationManagerBase
{
	/**日志TAG*/
	private static final String m_tag = "LEBluetoothManager";
	/**SDK版本号, 更新格式:主版本号+修改时间*/
	private static final String libVersion = "1.1.11.0713";
	/**SDK静态BluetoothManager*/
	protected static BluetoothManager mBluetoothManager = null;
	/**SDK静态BluetoothAdapter*/
	protected static BluetoothAdapter mBluetoothAdapter = null;
	/**Application Content*/
	protected static Context mContext = null;
	/**SDK唯一静态蓝牙通讯管理实例*/
	private static LEBluetoothManager mManagerInstance = null;
	/**读通道UUID*/
	protected static final UUID READ_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
	/**写通道UUID*/
	protected static final UUID WRITE_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
	/**标准描述UUID*/
	protected static final UUID STANDARD_DESCRIPTION_UUID= uuidFromStr("2902");
	/**服务通道UUID*/
	protected static final UUID SERVER_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
	/**健康服务卡通道UUID*/
	protected static final UUID HEALTH_SERVER_UUID = UUID.fromString("444E414C-4933-4543-AE2E-F30CB91BB70D");
	/**健康服读通道UUID*/
	protected static final UUID HEALTH_UUID = UUID.fromString("444E414C-4971-4B7B-BEC9-59537EC3FB9C");
	/**验证UUID的前缀*/
	protected static final String PREFIX = "0000";
	/**验证UUID的后缀*/
	protected static final String POSTFIX = "-0000-1000-8000-00805f9b34fb";
	/**结果成功*/
	public static final int ERROR_NONE 							= 0;
	/**设备打开未完成*/
	public static final int ERROR_BTLE_EXCHANGE_NOT_COMPLETE 	= -1;
	/**BLE服务异常*/
	public static final int ERROR_BTLE_SERVICE_ABNORMAL		= -2;
	
	/**正在搜索设备*/
	public static final int ERROR_BTLE_IN_SEARCHING				= -1;
	/**搜索启动失败*/
	public static final int ERROR_BTLE_SEARCH_ERROR				= -3;
	/**无需取消*/
	public static final int ERROR_BTLE_CANCEL_NOT_NEED			= -1;
	/**正在取消通讯*/
	public static final int ERROR_BTLE_BE_CANCELING				= -3;
	/**设备未启用*/
	public static final int ERROR_BTLE_DEVICE_NOT_OPEN			= -2;
	/**BLE无效连接*/
	public static final int ERROR_BTLE_DEVICE_DISCONNECTED			= -4;//设备连接失败
	/**BLE连接出错*/
	public static final int ERROR_BTLE_CONNECT_FAILURE			= -1;
	/**蓝牙功能无法启用*/
	public static final int ERROR_BTLE_ENABLE_FALURE			= -2;
	/**蓝牙不支持*/
	public static final int ERROR_BTLE_NOT_SUPPORT				= -4;
	/**与设备通信失败*/
	public static final int ERROR_BTLE_RELIABLE_TRAN_FAILURE	= -3;
	/**蓝牙功能未启用*/
	public static final int ERROR_BTLE_BLE_DISABLED				= -6;
	/**入口参数错误*/
	public static final int ERROR_BTLE_INVALID_ARGUMENTS		= -5;
	/**解码失败*/
	public static final int ERROR_BTLE_DECODE_WAVE_FAIL		= 3;
	/**内存不足*/
	public static final int ERROR_BTLE_MEMORY_NOT_ENOUGH		= 4;
	/**执行超时*/
	public static final int ERROR_BTLE_TIMEOUT					= 5;
	/**数据写取失败*/
	public static final int ERROR_BTLE_WRITE_DATA_ERROR			= 9;
	/**成功取消通讯*/
	public static final int ERROR_BTLE_CANCEL_SUCCESS			= 12;
	/**取消通讯失败*/
	public static final int ERROR_BTLE_CANCEL_FAIL				= 13;
	/**设备连接意外中断*/
	public static final int ERROR_BTLE_DISCONNECTED				= 20;
	/**常量*/
	private static final String TAG_BLE_STRING = "ble";
	/**资源路径*/
	private static final String PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/BleCommParams.xml";
	/**配置参数对象*/
	protected BleCommParam mBleParam = null;
	/**蓝牙状态广播锁*/
	protected final Object mBTSwitchLock = new Object();
	/**蓝牙连接状态锁*/
	protected final Object mBTConnectLock = new Object();
	/**蓝牙写状态锁*/
	protected final Object mBTWriteLock = new Object();
	/** Held by the one thread writing a frame (the send thread's requests, the receive thread's ACKs). */
	protected final Object mBTWriterLock = new Object();
	/**写标志*/
	protected boolean mBTWriteFlag = false;
	/**蓝牙连接标志*/
	protected boolean mBTConnectFlag = false;
	/**设置重连标志*/
	protected boolean mReconnectFlag = false;
	/**连接状态标志*/
	protected boolean mBeConnectedState = false;
	/**参数设置标志*/
	protected boolean mParamSetFlag = false;
	/**设置的连接尝试次数*/
	protected int mReconnectNum = 5;
	/**设置的连接超时时间*/
    protected int mConnectOuttime = 6;
    
	/**是否正在进行搜索*/
	protected volatile boolean mIsSearching = false;
	/**搜索超时Timer Handler*/
	protected Handler mScanTimerHandler = null;
	/**搜索超时Timer Task*/
	protected Runnable mScanRunnable = null;
	/**通讯模式*/
	protected CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;
	/**内部通讯状态*/
	private volatile CommunicationState mCommState = CommunicationState.STATE_CLOSED;
	/**保存的CommunicationCallBack的弱引用*/
	protected volatile WeakReference<CommunicationCallBack> mWeakRefCommCallback = new WeakReference<CommunicationCallBack>(null);
	/**设备是否打开标志*/
	protected volatile boolean mIsOpened = false;
	/**BLE设备*/
	protected volatile BluetoothGatt mBluetoothGatt = null;
	/**BluetoothDevice对象*/
	protected volatile BluetoothDevice mBluetoothDevice = null;
	/**服务设备*/
	protected volatile BluetoothGattService mBluetoothGattService = null;
	/**健康服务对象*/
	protected volatile BluetoothGattService mHealthGattService = null;
	/**读特征对象*/
	protected volatile BluetoothGattCharacteristic mBluetoothGattReadCharacteristic = null;
	/**健康卡读特征对象*/
	protected volatile BluetoothGattCharacteristic mHealthGattReadCharacteristic = null;
	/**读描述对象*/
	protected volatile BluetoothGattDescriptor mBluetoothGattReadDescriptor = null;
	/**健康卡读描述对象*/
	protected volatile BluetoothGattDescriptor mHealthGattReadDescriptor = null;
	/**写特征对象*/
	protected volatile BluetoothGattCharacteristic mBluetoothGattWriteCharacteristic = null;
	/**搜索的BLE设备Map*/
	protected Map<String, String> mSearchDeviceMap = new HashMap<String, String>();
	/**回调线程*/
	protected HandlerThread mCallBackThread = null;
	/**发送线程*/
	protected HandlerThread mSendThread = null;
	/**回调线程的Handler*/
	protected CallBackHandler mCallBackHandler = null;
	/**发送线程的Handler*/
	protected SendHandler mSendHandler = null;
	/**接收线程*/
	protected RecvThread mRecvThread = null;
	/**握手结构队列*/
	protected SyncQueue<HandoutNotify> mHandoutNotifyQueue = new SyncQueue<HandoutNotify>();
	/**读取过来未经处理的字节流队列*/
	protected SyncQueue<byte[]> mReadQueue = new SyncQueue<byte[]>();
	/**健康服务卡读取过来未经处理的字节流队列*/
	protected SyncQueue<byte[]> mHealthReadQueue = new SyncQueue<byte[]>();
	/**进度消息的列表*/
	protected List<byte[]> mMessageList = new ArrayList<byte[]>();
	/**需要返回给调用者的数据列表*/
	protected List<byte[]> mDataList = new ArrayList<byte[]>();
	/**执行超时定时器*/
	protected Timer mExchangeTimer = null;
	/**当前写入块*/
	protected byte[] mCurrentWriteBlock = new byte[0];
	/**断开连接状态*/
	protected boolean mDisconnected=false;
    /**保存的DeviceSearchListener 的弱引用*/
	protected WeakReference<DeviceSearchListener> mWeakRefDeviceSearchLsn = new WeakReference<DeviceSearchListener>(null);

	/**内部状态*/
	private enum CommunicationState
	{
		/**关闭*/
		STATE_CLOSED,
		/**打开中*/
		STATE_OPENING,
		/**空闲*/
		STATE_IDLE,
		/**当前事发送*/
		STATE_SENDING,
		/**发送完成，开始接收*/
		STATE_RECVING,
		/**正在取消*/
		STATE_CANCELING,
		/**正在关闭*/
		STATE_CLOSING 
	}

    /**
     * 握手结果通知，由接收线程放入队列，供发送线程等待应答使用*/
    protected class HandoutNotify
	{
		/**下发成功*/
		public final static int REQ_SUCC	= 0;
		/**写失败*/
		public final static int REQ_WRITE_FAIL	= 1;
		/**读失败*/
		public final static int REQ_READ_FAIL	= 2;
		/**步骤退出*/
		public final static int REQ_EXIT		= 3;
		/**参数异常*/
		public final static int PARAM_INVALID		= -1;
		/**处理结果*/
		private int mRequest = REQ_EXIT;
		/**包类型*/
		private int mPackType = 0;
		/**包编号*/
		private int mPackNum = 0;
		/**载荷*/
		private byte[] mData = null;
		/**
		 * 构造函数
		 * @param req 请求
		 * @param packType 包类型
		 * @param packNum 包编号
		 * @param data 载荷
		 */
		public HandoutNotify(int req, int packType, int packNum, byte[] data)
		{
			// Stores the reply as received: req is one of the REQ_ codes, packType and packNum
			// come from the frame header, and data is kept by reference. SendHandler.Exit and the
			// end of the receive loop post REQ_EXIT with -1 for type and number, so a waiting send
			// attempt stops.
			this.mRequest  = req;		
			this.mPackType = packType;	
			this.mPackNum  = packNum;	
			this.mData     = data;		
		}
		/**
		 * 获取包类型
		 * @return int 包类型
		 */
		public int GetPackType()
		{
			return mPackType;
		}
		
		/**
		 * 获取包编号
		 * @return int 包编号
		 */
		public int GetPackNum()
		{
			return mPackNum;
		}
		
		/**
		 * 获取包载荷
		 * @return byte[] 载荷
		 */
		public byte[] GetPackData()
		{
			return mData;
		}
		
		/**
		 * 获取请求
		 * @return int 请求
		 */
		public int GetRequest()
		{
			// The send thread checks this first. REQ_EXIT ends the attempt, REQ_SUCC goes on to
			// match type and number, and any other value counts as a failed attempt.
			return mRequest;
		}
	}
    /**
     * 单例
     * @param context app上下文
     * @return 单例对象
     */
	public synchronized static LEBluetoothManager getInstance(Context context)
	{
		// Creates the singleton on the first call that passes a non-null context. Later calls
		// return that instance and ignore their context. With no instance and a null context the
		// result is null.
		Log.i(m_tag, "landi android SDK version="+libVersion);
		if(mManagerInstance != null)
		{
			return mManagerInstance;
		}
		
		if(null != context)
		{
			mManagerInstance = new LEBluetoothManager(context);
			return mManagerInstance;
		}
		
		return null;
	}
	
	/**
     * 获取单例
     */
	public synchronized static LEBluetoothManager getInstance()
	{
		// Never creates the instance; until getInstance(Context) has succeeded it returns null.
		Log.i(m_tag, "landi android SDK version="+libVersion);
		if(mManagerInstance != null)
		{
			return mManagerInstance;
		}else
		{
			return null;
		}
	}
	
	
	/**
     * 获取SDK版本
     */
	public static String getLibVersion()
	{
		return libVersion;
	}

	/**
	 * 单例对象构造函数
	 * @param context Android Context对象
	 */
	protected LEBluetoothManager(Context context)
	{
		// Manager, adapter and context go into static fields that openDevice, searchDevices and
		// isConnected read. The result of getSystemService is used without a null check, so the
		// context must provide the Bluetooth service.
		mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		mContext = context;
	}
	
	/**
	 * 刷新缓存
	 */
	private boolean refreshDeviceCache()
	{
        // Calls the hidden BluetoothGatt.refresh through reflection, which drops the stack's
        // cached service table for the device before the next connect. Returns false when there is
        // no GATT object, or when the method is absent or fails: getMethod throws rather than
        // returning null, so both cases end in the catch.
        if(mBluetoothGatt != null)
        {
            try
            {
                BluetoothGatt gatt = mBluetoothGatt;
                Method refreshMethod = gatt.getClass().getMethod("refresh");
                if(refreshMethod != null)
                {
                    boolean success = (Boolean) refreshMethod.invoke(gatt);
                    return success;
                }
            }
            catch(Exception e)
            {
                Log.i(m_tag, "An exception occured while refreshing device");
            }
        }
        return false;
	}
	
	/**
	 * 生成UUID
	 * @param shortUuid 字符串
	 * @return UUID对象
	 */
	public static UUID uuidFromStr(String shortUuid)
	{
		// Only a four-character string is accepted, and it is placed between PREFIX and POSTFIX,
		// so 2902 becomes 00002902-0000-1000-8000-00805f9b34fb. Any other length gives null. Four
		// characters that are not hex make UUID.fromString throw IllegalArgumentException.
		if(!shortUuid.matches(".{4}"))
		{
			return null;
		}
		else
		{
			return UUID.fromString(PREFIX + shortUuid + POSTFIX);
		}
	}
	
	/**
	 * 执行取消
	 */
	protected void CancelWrite()
	{
		// Clears mBTWriteFlag and wakes a WriteData call that is waiting on mBTWriteLock. That
		// call then sees the flag false and returns -5. closeResource uses this so the send thread
		// does not sit out the 6 s block wait.
		synchronized (mBTWriteLock)
		{
			mBTWriteFlag = false;
			mBTWriteLock.notify();
		}
	}
	
	/**
	 * 连接到指定设备
	 * @param mac 设备地址
	 * @return true连接成功,false连接失败
	 */
	protected boolean ConnectToRemoteDevice(String mac)
	{
		try
		{
			Log.i(m_tag, "connectGatt() --- mac:"+mac);
            // getRemoteDevice throws IllegalArgumentException for a malformed address; that lands
            // in the catch and returns false. connectGatt, with autoConnect false, only starts the
            // connection. The outcome arrives later through mGattCallback, and openDevice waits
            // for it on mBTConnectLock.
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mac);
			mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);		
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 创建回调线程
	 */
	protected void CreateCallbackTask()
	{
		// CallBackHandler runs on this thread, so user callbacks never run on the threads that
		// deliver GATT events or on the send and receive threads. getLooper blocks until the
		// started thread has prepared its looper, so the handler is bound to a live looper.
		mCallBackThread = new HandlerThread("Robert.BTLE.CallBackThread");
		mCallBackThread.setDaemon(true);
		mCallBackThread.start();
		mCallBackHandler = new CallBackHandler(mCallBackThread.getLooper());
	}
	
	/**
	 * 创建接受线程
	 */
	protected void CreateRecvTask()
	{
		// The receive thread drains mReadQueue, which onCharacteristicChanged fills, and writes
		// ACK and NAK frames itself.
		mRecvThread = new RecvThread();
		mRecvThread.setDaemon(true);
		mRecvThread.setName("Robert.BTLE.RecvThread");
		mRecvThread.start();
	}
	/**
	 * 创建发送线程
	 */
	protected void CreateSendTask()
	{
		// Send requests are posted to this looper with the frame type as msg.what. This lets
		// flushForSend drop queued requests by type, and only one frame is handled at a time.
		mSendThread = new HandlerThread("Robert.BTLE.SendThread");
		mSendThread.setDaemon(true);
		mSendThread.start();
		mSendHandler = new SendHandler(mSendThread.getLooper());
	}
	
	/**
	 * 设备发送数据
	 * @param type 数据类型
	 * @param data 数据
	 */
	public synchronized void Send(byte type, byte[] data)
	{
		// Requests made before openDevice has succeeded, or after closeResource, are dropped
		// without notice.
		if(!mIsOpened)
			return;
		
		//ACK(65)和NAK(78)包不经发送线程发送
		for(byte ch : CommPackage.COMMPACKTYPE)
		{
			// Only types listed in CommPackage.COMMPACKTYPE are queued, and 65 (ACK) and 78 (NAK)
			// are excluded because the receive thread writes those directly; an unlisted type is
			// ignored. The payload is cloned so the caller may reuse its buffer after returning. A
			// null payload stays null.
			if(ch == type && ch != 65 && ch != 78)
			{
				byte[] cloneData = null;
				if(data != null)
				{
					cloneData = data.clone();
				}
				mSendHandler.obtainMessage(type, cloneData).sendToTarget();
				break;
			}
		}
	}
	
	/**
	 * 直接发送数据
	 * @param type 数据类型
	 * @param data 数据
	 */
	public synchronized void SendNow(byte type, byte[] data)
	{
		// Removes every queued request of a send type before queuing this one, so only the newest
		// request waits behind the frame the send thread is already handling. exchangeData and
		// cancelExchange both go through here.
		flushForSend();
		Send(type, data);
	}

	/**
	 * 执行数据块写
	 * @param data 载荷
	 * @return int 0 – 成功
	 * -1 - 参数错误，数据为空
	 * -2 - 蓝牙连接失败
	 * -3 - 写数据失败
	 * -4 - 线程等待异常
	 * -5 - 同步锁异常
	 */
	protected int WriteData(byte[] data)
	{
		// Returns 0 on success, or a negative code that the send thread maps to a message. A null
		// frame gives -1. An empty array gives a count of 0, skips the loop and returns 0 without
		// writing anything.
		if(data == null)
		{
			return -1;
		}
		
		// Number of blocks, rounded up. 20 bytes is the payload that fits the default 23-byte ATT
		// MTU. For example, a 45-byte frame gives (45 + 19) / 20 = 3 blocks of 20, 20 and 5 bytes.
		int count = (data.length + 20 - 1) / 20;
		// GATT and characteristic are read once into locals, so a concurrent closeResource that
		// nulls the fields cannot swap them partway through a frame.
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattCharacteristic bgc = mBluetoothGattWriteCharacteristic;
		if(gatt == null || bgc == null)
		{
			Log.e(m_tag, "[XXX]Write Data BluetoothGatt & BluetoothGattCharacteristic == null.");
			return -2;
		}
		
		// The whole frame is written under mBTWriterLock, so blocks from another writer cannot
		// interleave: waiting for a block's confirmation releases mBTWriteLock, which
		// onCharacteristicWrite must take to report each block.
		synchronized(mBTWriterLock)
		{
		synchronized(mBTWriteLock)
		{
			int offset = 0;
			int i = 1;
			while(offset < data.length)
			{
				int size = 20;
				
				//最后一块数据
				if(i == count)
				{
					// The final block carries the remainder. For a 40-byte frame, count is 2 and
					// the second block is 40 - 20 = 20 bytes.
					size = data.length - offset;
				}
				
				// A new array is made for each block. onCharacteristicWrite compares the
				// characteristic's value against this exact array before it counts the write as
				// confirmed.
				mCurrentWriteBlock = new byte[size];
				System.arraycopy(data, offset, mCurrentWriteBlock, 0, size);
				bgc.setValue(mCurrentWriteBlock);
				
				Log.i(m_tag, "Ready to writeCharacteristic...");
				// Reset before each write, so a confirmation left over from the previous block
				// cannot pass this one.
				mBTWriteFlag = false;
				
				// openDevice sets write type 2, the with-response type, so each block is confirmed
				// by onCharacteristicWrite before the next one is sent. A false return means the
				// stack did not accept the request, and the frame is abandoned with -3.
				if(!gatt.writeCharacteristic(bgc))
				{
					Log.e(m_tag, "[XXX]WriteData writeCharacteristic failure.");
					return -3;
				}
				else
				{
					try
					{
						// Waits up to 6 s and releases mBTWriteLock so onCharacteristicWrite can
						// enter and notify. An interrupt, as from SendHandler.Exit, returns -4. A
						// timeout, a failed write status or CancelWrite all leave the flag false
						// and return -5.
						mBTWriteLock.wait(6000);
					}
					catch (Exception e)
					{
						Log.e(m_tag, "mBTWriteLock wait interrupt : "+e.toString());
						e.printStackTrace();
						return -4;
					}
					
					if(!mBTWriteFlag)
					{
						Log.e(m_tag, "mBTWriteLock wait failure : ");
						return -5;
					}
				}
				
				offset += 20;
				++i;
			}
		}
		}
		
		return 0;
	}
	
	/**
	 * 判断设备是否已经连接
	 * @return true : 已经连接, false : 未连接
	 */
	@Override
	public synchronized boolean isConnected()
	{
		// True only while the device is marked open and BluetoothManager reports the GATT link to
		// mBluetoothDevice as connected. Any exception from the query gives false.
		if(mIsOpened)
		{
	        try
	        {
	        	if(mBluetoothManager!=null&&mBluetoothDevice!=null&&
	        			BluetoothProfile.STATE_CONNECTED == mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT))
	        	{
	        		return true;
	        	}

	        }catch(Exception e)
	        {
	        	e.printStackTrace();
	        	Log.e(m_tag, "unSupport Gatt!");
	        }
		}
        return false;
	}

    /**
     * 打开执行通道
     * @param detailAddress 设备地址
     * @return 打开结果
     */
	@Override
	public synchronized int openDevice(String detailAddress, com.landicorp.robert.comm.adapter.CommParameter parameter,
                                       CommunicationCallBack callback, CommunicationMode mCommMode)
	{
		// Opens a link to detailAddress and returns 0 or a negative code. It runs under the
		// instance monitor, so every other synchronized call waits while attempts run. With the
		// defaults of 5 attempts and 6 s, a failed attempt can take 6 s of waiting, up to 10 s for
		// the disconnect and 3 s of sleep: about 5 × 19 = 95 s in all. Every return clears
		// mParamSetFlag, so values set by the timeout overload apply to one call only.
		Log.i(m_tag, "phone model="+ Build.MODEL+", manufacturer="+Build.MANUFACTURER);

		// Defaults are restored first unless the timeout overload has just stored its own values.
		// Under the same condition, a loaded BleCommParam replaces them below.
		if(!mParamSetFlag)
        {
            mReconnectNum = 5;
            mConnectOuttime = 6;
        }

		Log.i(m_tag, "openDevice() --- mac:"+detailAddress+", callback:"+callback+", mode:"+mCommMode+", mReconnectNum:"+mReconnectNum+", mConnectOuttime:"+mConnectOuttime);

		// Use this check to determine whether BLE is supported on the device.  Then you can selectively disable BLE-related features.
        //先判断设备是否支持蓝牙功能
		if(!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Log.e(m_tag, "openDevice is not support BLE.");
			mParamSetFlag = false;
            return ERROR_BTLE_NOT_SUPPORT;
		}
		
		//判断地址的有效性
		if(detailAddress == null || !BluetoothAdapter.checkBluetoothAddress(detailAddress))
		{
			Log.e(m_tag, "openDevice mac address invalid."+detailAddress);
			mParamSetFlag = false;
            return ERROR_BTLE_INVALID_ARGUMENTS;
		}
		
		//将回调函数弱引用记录
		if(callback != null)
		{
			// A null callback keeps the one from an earlier open or exchange. Only a weak
			// reference is kept, so the caller must hold the callback strongly for it to be
			// called.
			mWeakRefCommCallback = new WeakReference<CommunicationCallBack>(callback);
		}

		//设置运行模式
		if(mCommMode != null)
		{
			// A null mode keeps the previous mode.
			this.mCommMode = mCommMode;
		}
		
		//加载参数
		if(parameter != null)
		{
			// An explicit parameter object replaces any earlier one. Otherwise the XML resource is
			// loaded only once and cached in mBleParam for later opens.
			mBleParam = parameter.getBleCommParam();
		}
		else if(mBleParam == null)
		{
			CommParamLoader<BleCommParam> loader = new CommParamLoader<BleCommParam>(TAG_BLE_STRING);
			mBleParam = (BleCommParam)loader.LoadFromResource(PATH_RESOURCE_STRING);
		}

        //设置参数
        if(!mParamSetFlag)
        {
            if(mBleParam != null)
            {
                // mConnectOuttime is in seconds, because the wait below multiplies it by 1000.
                mReconnectNum = mBleParam.XCP_getConnectNum();
                mConnectOuttime = mBleParam.XCP_getConnectOutTime();
            }
        }
		
		if(mIsOpened)
		{
            // Opening the address that is already open returns 0 and keeps the link. A different
            // address first closes the current link and its threads.
            Log.d(m_tag, "Address:"+mBluetoothDevice.getAddress()+", identifier:"+detailAddress);
            //判断是否是已经连接的mac地址
            if(mBluetoothDevice.getAddress().equals(detailAddress))
            {
                Log.d(m_tag, "has opened, no open!");
                mParamSetFlag = false;
                return 0;
            }
            Log.d(m_tag, "same identifier, close!");
            //关闭设备
            closeResource();
		}else
        {
            Log.d(m_tag, "not open, open it!");
        }
		
		if(mBluetoothAdapter != null)
		{
			// A disabled adapter is reported here, not turned on; searchDevices is the path that
			// enables Bluetooth.
			if(!mBluetoothAdapter.isEnabled())
			{
				mParamSetFlag = false;
                return ERROR_BTLE_BLE_DISABLED;
			}

			// Stops any scan. Together with mIsSearching being cleared just below, this makes a
			// pending scan-timeout runnable do nothing when it fires, so no discoverComplete is
			// reported.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

		//初始化配置
		mIsSearching = false;
		cancelExchangeTimer();
		mBeConnectedState = false;
		// mReconnectFlag true keeps the loop trying; only a successful onDescriptorWrite clears
		// it, and that also sets mBTConnectFlag. mIsOpened stays false until the end, so a
		// disconnect during opening takes the status branches of onConnectionStateChange, not the
		// connection-loss branch.
		mIsOpened = false;
		mBTConnectFlag = false;
		mReconnectFlag = true;
		mDisconnected = false;
        Log.i(m_tag, "mReconnectNum:"+mReconnectNum+", mConnectOuttime:"+mConnectOuttime);

		// The GATT callbacks that report the outcome also synchronize on mBTConnectLock, so they
		// enter only while this thread is inside wait, and their notify ends that wait.
		synchronized(mBTConnectLock)
		{
			int reTry = 0;
			while(mReconnectFlag && reTry<mReconnectNum)
			{
				//重设重连标志,连接远程Gatt设备
				if(!ConnectToRemoteDevice(detailAddress))
				{
					Log.e(m_tag, "[XXX]ConnectToRemoteDevice failure.");
					mParamSetFlag = false;
                    return ERROR_BTLE_INVALID_ARGUMENTS;
				}

				//阻塞等待连接结果
                try
				{
					// Each attempt waits up to mConnectOuttime seconds, and any notify from the
					// callbacks ends the wait early. A failure sets mReconnectFlag and the loop
					// retries. A successful connect or discovery does not notify, so success
					// reaches here only after the service, read characteristic and notification
					// descriptor are all set up.
					mBTConnectLock.wait(mConnectOuttime*1000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				//连接失败,处理重连流程
				if(mReconnectFlag == true)
				{
					// The flag is still set after the wait, so this attempt failed or timed out. A
					// link that reached the connected state is disconnected first and given up to
					// 10 s for onConnectionStateChange to set mDisconnected. Then the GATT object
					// is closed, its cache refreshed and the reference dropped, and the loop
					// sleeps 3 s before the next connectGatt.
					Log.d(m_tag, "reconnect go...");

					//重连BLE
					if(mBluetoothGatt != null)
					{
                        Log.d(m_tag, "reconnect begin...");
						//判断是否是连接状态
						if(mBeConnectedState)
						{
							Log.d(m_tag, "disconnect...");
							mBluetoothGatt.disconnect();

							//等待disconnect断开连接后，再执行 mGatt.close()方法
                            try
                            {
								mBTConnectLock.wait(10000);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
								
							if(mDisconnected)
                                Log.d(m_tag, "openDevice close success--0");
							else
                                Log.d(m_tag, "openDevice close error--0");
						}

						mBluetoothGatt.close();
						refreshDeviceCache();
						mBluetoothGatt = null;
						// Cleared so that the next attempt's connected event is not ignored by the
						// duplicate-connect check in onConnectionStateChange.
						mBeConnectedState = false;

						// 需要间隔较长的时间
						try
						{
							Thread.sleep(3000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					
					// Counts only failed attempts. A ConnectToRemoteDevice failure leaves the
					// method at once with -5 instead.
					++reTry;
				}
			}
			
			// The loop ends either on success or after mReconnectNum failed attempts.
			// mBluetoothGattService is set by onServicesDiscovered.
			if(mBTConnectFlag && mBluetoothGattService!=null)
			{
				//得到写服务
				mBluetoothGattWriteCharacteristic = mBluetoothGattService.getCharacteristic(WRITE_UUID);
				if(mBluetoothGattWriteCharacteristic != null)
				{
					// 2 is BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, a write with response.
					// WriteData relies on it to get one onCharacteristicWrite per block.
					mBluetoothGattWriteCharacteristic.setWriteType(2);
					// The threads start before mIsOpened is set. Until it is set, Send ignores
					// requests and onData, onMessage and the other reporters return early.
					CreateSendTask();
					CreateRecvTask();
					CreateCallbackTask();
					mCommState = CommunicationState.STATE_IDLE;
					mIsOpened = true;
                    mParamSetFlag = false;
                    return ERROR_NONE;
				}
				else
				{
					// The service has no write characteristic. The link is torn down as in a
					// failed attempt, without a cache refresh, and the open reports -2.
					Log.e(m_tag, "mBluetoothGattWriteCharacteristic is null");
					//重连BLE
					if(mBluetoothGatt != null)
					{
						//判断是否是连接状态
						if(mBeConnectedState)
						{
							mBluetoothGatt.disconnect();

							try
							{
								mBTConnectLock.wait(10000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
								
							if(mDisconnected)
								Log.d(m_tag, "openDevice close success--2");
							else
								Log.d(m_tag, "openDevice close error--2");
						}

						mBluetoothGatt.close();
						mBluetoothGatt = null;

						// 需要间隔较长的时间
                        try
                        {
							Thread.sleep(3000);
                        }
                        catch (InterruptedException e)
                        {
							e.printStackTrace();
                        }
					}
				    Log.e(m_tag, "[XXX] no write UUID."+WRITE_UUID);
                    mParamSetFlag = false;
                    return ERROR_BTLE_DEVICE_NOT_OPEN;
				}
			}
			else
			{
                // All attempts failed. Any remaining GATT object is closed the same way, and the
                // open reports -1.
                Log.e(m_tag, "openDevice failure. mConnectFlag="+mBTConnectFlag+",mBluetoothGattService="+ mBluetoothGattService+",mBluetoothGatt="+mBluetoothGatt);
				//重连BLE
				if(mBluetoothGatt != null)
				{
					//判断是否是连接状态
					if(mBeConnectedState)
					{
						mBluetoothGatt.disconnect();
                        try
                        {
							mBTConnectLock.wait(10000);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
						if(mDisconnected)
							Log.d(m_tag, "openDevice close success--1");
						else
							Log.d(m_tag, "openDevice close error--1");
					}

					mBluetoothGatt.close();
					refreshDeviceCache();
					mBluetoothGatt = null;
					// 需要间隔较长的时间
					try
					{
						Thread.sleep(3000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				mParamSetFlag = false;
				return ERROR_BTLE_EXCHANGE_NOT_COMPLETE;
			}
		}
	}

	/**
	 * 打开设备
	 * @param detailAddress 设备地址
	 * @return 打开结果
	 */
	@Override
	public synchronized int openDevice(String detailAddress)
	{
		// Uses no parameter object, keeps the previous callback and runs in duplex mode.
		return openDevice(detailAddress, null, null, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
	}

	/**
	 * 设置蓝牙封包参数,并打开设备
	 * @param detailAddress 设备地址
	 * @return 打开结果
	 */
	@Override
	public synchronized int openDevice(String detailAddress, com.landicorp.robert.comm.adapter.CommParameter parameter)
	{
		return openDevice(detailAddress, parameter, null, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
	}

    /**
     * Stores a connect timeout in seconds and an attempt count for the next open only.
     * mParamSetFlag marks them, so openDevice neither resets them to 5 and 6 nor replaces them
     * from BleCommParam. Values below 1 are logged and still used. A reConnectNum of 0 runs no
     * attempt, and the open returns -1. A timeOut of 0 makes each wait(0) last until a callback
     * notifies.
     */
    @Override
    /**
     * 从外部设置超时时间
     */
    public synchronized int openDevice(String detailAddress, CommunicationCallBack callback, CommunicationMode mode,
                              int timeOut, int reConnectNum)
    {
        Log.i(m_tag, "openDevice --- timeOut:"+timeOut+", reConnectNum:"+reConnectNum);

        if(timeOut < 1)
        {
            Log.e(m_tag, "openDevice --- the timeout param is invalid");
        }

        if(reConnectNum < 1)
        {
            Log.e(m_tag, "openDevice --- the connectNum param is invalid");
        }

        mConnectOuttime = timeOut;
        mReconnectNum = reConnectNum;
        mParamSetFlag = true;

        return openDevice(detailAddress, null, callback, mode);
    }
	
	@Override
	public synchronized int openDevice(String detailAddress, CommunicationCallBack callback, CommunicationMode mode) 
	{
		return openDevice(detailAddress, null, callback, mode);
	}

    @Override
    public synchronized int openDevice(String detailAddress, CommunicationCallBack callback)
    {
        return openDevice(detailAddress, null, callback, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
    }
	
	/**
	 * 关闭执行资源
	 */
	@Override
	public synchronized void closeResource()
	{
		// Tears the link down in a fixed order: send thread, receive thread, callback thread, GATT
		// connection, then the cached GATT objects. It does nothing unless the device is open.
		// mIsOpened is cleared first so the reporters stop posting. Because of that, the
		// disconnect below also lands in the ordinary disconnected branch of
		// onConnectionStateChange instead of the connection-loss branch, which would start another
		// close.
		Log.d(m_tag, "begin close");
        if(!mIsOpened)
            return;

        cancelExchangeTimer();
		mIsOpened = false;
		mBTConnectFlag = false;
		
		//1.关闭发送线程
		if(mSendThread != null)
		{
			Log.i(m_tag, "ready release sendThread");
			// Quitting the looper discards pending requests. Exit interrupts the thread and posts
			// REQ_EXIT so a wait for a reply ends, and CancelWrite wakes a block write waiting on
			// mBTWriteLock. Each join waits at most 2*1000*4 = 8000 ms.
			mSendHandler.getLooper().quit();
			mSendHandler.Exit();
			CancelWrite();
			try
			{
				mSendThread.join(2*1000*4);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			mSendThread = null;
			mSendHandler = null;
		}
		
		//2.关闭接收线程
		if(mRecvThread != null)
		{
			Log.i(m_tag, "ready release recvThread");
			// Exit sets mExit and interrupts the thread. The loop tests mExit after each chunk it
			// takes from mReadQueue, and on leaving it posts REQ_EXIT for the send side.
			mRecvThread.Exit();
			try
			{
				mRecvThread.join(2*1000*4);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			mRecvThread = null;
		}
		
		//3.关闭回调线程
		if(mCallBackThread != null)
		{
			Log.i(m_tag, "ready release callBackThread");
			mCallBackThread.quit();
			// closeResource can run on the callback thread itself, from inside a user callback.
			// Joining the current thread would only wait out the 8 s, so the join is skipped
			// there.
			if(mCallBackThread.getId() != Thread.currentThread().getId())
			{
				try
				{
					mCallBackThread.join(2*1000*4);	
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			mCallBackThread = null;
			mCallBackHandler = null;

		}
		
		//4.关闭与Gatt远程通讯
		synchronized(mBTConnectLock)
		{
			if(mBluetoothGatt != null)
			{
				// mDisconnected may already be true if the link was lost first. Otherwise the wait
				// of up to 10 s ends when onConnectionStateChange reports the disconnect. The GATT
				// object is closed either way, and a 3 s pause follows.
				mBluetoothGatt.disconnect();
				if(!mDisconnected)
				{
					try
					{
						mBTConnectLock.wait(10000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(mDisconnected)
					Log.d(m_tag, "close success");
				else
					Log.d(m_tag, "close error");

				mBluetoothGatt.close();
				mBluetoothGatt = null;
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		//5.清除资源
		mBluetoothDevice = null;
		// The device, service, characteristic and descriptor references are dropped; the next
		// openDevice fills them again from the GATT callbacks.
		mBluetoothGattService = null;
		mHealthGattService = null;
		mBluetoothGattWriteCharacteristic = null;
		mBluetoothGattReadCharacteristic = null;
		mHealthGattReadCharacteristic = null;
		mBluetoothGattReadDescriptor = null;
		mHealthGattReadDescriptor = null;
		
		Log.d(m_tag, "closeDevice End!");
	}

	/**
	 * 关闭设备
	 */
	@Override
	public synchronized void closeDevice()
	{
		closeResource();
	}

    /**
     * Download, calibration and break-open have no behaviour over this link. These overrides
     * return without acting, and calibrateCommParameter reports false.
     */
    @Override
    public void newDownload(String byteString, DownloadCallback callback)
    {

    }

	@Override
	public void downLoad(String byteString, DownloadCallback callback) 
	{

	}

	@Override
	public void downLoad(String byteString, DownloadCallback callback, String filePath)
	{

	}

    @Override
    public void breakOpenProcess() {

    }

    @Override
	public void cancelDownload()
	{
	}
	
	@Override
	public boolean calibrateCommParameter(String filePath,
			CalibrateParamCallback callback)
	{
		return false;
	}
	
	@Override
	public void stopCalibrate()
	{
	}
	
	/**
	 * 启动一个执行超时定时器
	 * @param task 超时回调
	 * @param timeOut 超时时长，单位：毫秒
	 */
	protected synchronized void launchExchangeTimer(TimerTask task, long timeOut)
	{
		// A null task, or a timeout of zero or less, starts no timer, so an exchange with timeOut
		// 0 never times out. Any running timer is cancelled, which drops its pending task. Then a
		// new daemon Timer thread is created for this one task.
		if(task == null || timeOut <= 0)
		{
			return;
		}
		
		if(mExchangeTimer != null)
		{
			mExchangeTimer.cancel();
			mExchangeTimer = null;
		}
		
		mExchangeTimer = new Timer("Robert.BTLE.Exchange.Timer", true);
		mExchangeTimer.schedule(task, timeOut);
	}
	
	/**
	 * 取消定时器
	 */
	protected synchronized void cancelExchangeTimer()
	{
		// Does nothing when no timer is running. Timer.cancel does not stop a task that is already
		// running; such a task waits for the instance monitor and then rechecks mCommState and
		// mCommMode.
		if(mExchangeTimer != null)
		{
			mExchangeTimer.cancel();
			mExchangeTimer = null;
		}
	}
	
	@Override
	public synchronized int exchangeData(List<Byte> data, long timeOut, CommunicationCallBack callback)
	{
		//判断打开设备的完整性,以及内部通讯状态
		if(!mIsOpened)
			return ERROR_BTLE_DEVICE_NOT_OPEN;//"打开未完成，请稍后再试";
		
		// In master-slave mode, a new exchange is refused with -1 until the previous one is back
		// to idle. Duplex mode accepts a new request in any state.
		if(CommunicationState.STATE_IDLE != mCommState 
				&& CommunicationMode.MODE_DUPLEX != mCommMode)
			return ERROR_BTLE_EXCHANGE_NOT_COMPLETE;//"未完成，请稍后再试";
			
		// The callback passed here replaces the stored one even when it is null. Messages and data
		// buffered from an earlier exchange are cleared before the state moves to SENDING.
		mWeakRefCommCallback = new WeakReference<CommunicationCallBack>(callback);
		cancelExchangeTimer();
		mDataList.clear();
		mMessageList.clear();
		mCommState = CommunicationState.STATE_SENDING;
	
		//数据请求包(68)
		SendNow((byte) 68, StringUtil.ByteList2byteArray(data));
		
		// The request goes out as frame type 68 after queued requests are flushed. The timeout
		// task runs on the Timer thread and takes the instance monitor. It reports a timeout only
		// in master-slave mode while the exchange is still sending or receiving; in duplex mode it
		// does nothing.
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized (LEBluetoothManager.this)
				{
					if(CommunicationState.STATE_RECVING == mCommState
							|| CommunicationState.STATE_SENDING == mCommState)
					{
						if(CommunicationMode.MODE_MASTERSLAVE == mCommMode)
						{
							flushForSend();
							Log.e(m_tag, "[XXX] onTimeout...");
							onTimeout();
						}
					}
				}
			}
		};
		
		// 0 only means the exchange has started. Results come later through the callback thread.
		launchExchangeTimer(task, timeOut);	
		
		return 0;
	}

	@Override
	public synchronized int exchangeData(List<Byte> data, long timeOut)
	{
		// Reuses the callback stored by the last open or exchange. It is null if the caller no
		// longer holds that callback.
		return exchangeData(data, timeOut, mWeakRefCommCallback.get());
	}


	@Override
	public synchronized int cancelExchange() 
	{
		if(!mIsOpened)
			return ERROR_BTLE_DEVICE_NOT_OPEN;//"打开未完成，请稍后再试";
		
		// Only a second cancel while one is pending in master-slave mode is refused, with -3.
		// Otherwise the cancel frame is sent: type 67 with no payload.
		if(CommunicationMode.MODE_DUPLEX != mCommMode 
				&& CommunicationState.STATE_CANCELING == mCommState)
			return ERROR_BTLE_BE_CANCELING;//"正在取消，请稍后再试";
		
		cancelExchangeTimer();
		mCommState = CommunicationState.STATE_CANCELING;
		//取消包(67)
		SendNow((byte) 67, null);
		
		// In master-slave mode, if no type 67 reply has moved the state out of CANCELING within 6
		// s, ERROR_BTLE_CANCEL_FAIL is reported. A matching reply makes the send thread report
		// ERROR_BTLE_CANCEL_SUCCESS through onError, which also returns the state to idle.
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized (LEBluetoothManager.this)
				{
					if(CommunicationMode.MODE_DUPLEX != mCommMode 
							&& CommunicationState.STATE_CANCELING == mCommState)
					{
						flushForSend();
						if(mCallBackHandler != null)
                        {
                            onError(ERROR_BTLE_CANCEL_FAIL, "cancel failure.");
                        }
					}	
				}
			}
		};
		
		launchExchangeTimer(task, 6000);	
		
		return 0;
	}
	
	/**
	 * 清除所有当前执行的发送指令
	 */
	protected void flushForSend() 
	{
		// Removes only messages still queued on the send looper; a frame already being written or
		// waiting for its reply continues. ACK and NAK types are skipped because they never pass
		// through this queue.
		if(!mIsOpened)
			return;
		
		for(byte ch : CommPackage.COMMPACKTYPE)
		{
			if(ch != 65 && ch != 78)
			{
				if(mSendHandler != null)
				{
					mSendHandler.removeMessages(ch);
				}
			}
		}
	}

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        return null;
    }

    @Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH_LOW_ENERGY;
	}

    @Override
    public int openDeviceWithSetpin(String address, String pin, CommunicationCallBack callback) {
        return -1;
    }

    @Override
    public int openDeviceWithSetpin(String address, String pin, CommunicationCallBack callback, CommunicationMode mode) {
        return -1;
    }

    @Override
    public int getCommunicationMode() {
        return 0;
    }
    /**
	 * 回调Handler
     */
	protected class CallBackHandler extends Handler
	{
		/**发送成功*/
		public static final int CALLBACK_ON_SENDOK  	= 0x1;
		/**进度信息*/
		public static final int CALLBACK_ON_PROGRESS  	= 0x2;
		/**收到数据*/
		public static final int CALLBACK_ON_RECEIVE  	= 0x3;
		/**执行超时*/
		public static final int CALLBACK_ON_TIMEOUT  	= 0x4;
		/**遇到错误*/
		public static final int CALLBACK_ON_ERROR    	= 0x5;
        /** 接收到健康数据*/
		public static final int CALLBACK_ON_HEALTH		= 0x6;
		
		/**
		 * Handler回调参数
         */
		public class CallBackParams
		{
			public CallBackParams(CommunicationCallBack callback)
			{
				this.cb = callback;
			}
            /**回调对象*/
			public CommunicationCallBack cb  = null;
            /**数据*/
			public byte[] data = null;
			/**错误码*/
			public int code = 0;
			/**详细错误信息*/
			public String details = null;
		}
		/**
         * Handler构造函数
         */
		public CallBackHandler(Looper loop)
		{
			super(loop);
		}
		/**
         * 消息处理
         */
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Log.i(m_tag, "handleMessage:" + msg.what);
			// Each message carries a CallBackParams holding the callback captured when it was
			// posted. A missing params object, or a callback that was null at post time, drops the
			// message.
			CallBackParams cbParams = (CallBackParams)msg.obj;
			if(null == cbParams)
			{
				return;
			}
			
			if(cbParams.cb == null)
			{
				return;
			}
			
			// Runs on the callback thread, so a user callback that blocks delays every later
			// report.
			switch(msg.what)
			{
				case CALLBACK_ON_SENDOK:
					cbParams.cb.onSendOK();
					break;
					
				case CALLBACK_ON_PROGRESS:
					cbParams.cb.onProgress(cbParams.data);
					break;
					
				case CALLBACK_ON_RECEIVE:
					cbParams.cb.onReceive(cbParams.data);
					break;
					
				case CALLBACK_ON_TIMEOUT:
					cbParams.cb.onTimeout();
					break;
					
				case CALLBACK_ON_ERROR:
					cbParams.cb.onError(cbParams.code, cbParams.details);
					break;
                case CALLBACK_ON_HEALTH:
                    cbParams.cb.onHealthDataChange(cbParams.data);
                    break;
					
				default:
					break;
			}
		}
		/**
         * 发送成功
         */
		public void PostMessageForSendOK(CommunicationCallBack callback)
		{
			// Each PostMessageFor method builds a fresh CallBackParams, so the data and callback
			// are fixed at post time. Reports are delivered in posting order on the callback
			// looper.
			Message message = this.obtainMessage(CALLBACK_ON_SENDOK, new CallBackParams(callback));
			message.sendToTarget();
		}
		/**
         * 发送消息进度
         */
		public void PostMessageForProgress(byte[] data, CommunicationCallBack callback)
		{
			CallBackParams cbParams = new CallBackParams(callback);
			cbParams.data = data;
			Message message = this.obtainMessage(CALLBACK_ON_PROGRESS, cbParams);
			message.sendToTarget();
		}
		/**
         * 收到数据
         */
		public void PostMessageForReceive(byte[] data, CommunicationCallBack callback)
		{
			CallBackParams cbParams = new CallBackParams(callback);
			cbParams.data = data;
			Message message = this.obtainMessage(CALLBACK_ON_RECEIVE, cbParams);
			message.sendToTarget();
		}
		/**
         * 超时
         */
		public void PostMessageForTimeout(CommunicationCallBack callback)
		{
			Message message = this.obtainMessage(CALLBACK_ON_TIMEOUT, new CallBackParams(callback));
			message.sendToTarget();
		}
		/**
         * 报告错误
         */
		public void PostMessageForError(int code, String details, CommunicationCallBack callback)
		{
			CallBackParams parms = new CallBackParams(callback);
			parms.code    = code;
			parms.details = details;
			Message message = this.obtainMessage(CALLBACK_ON_ERROR, parms);
			message.sendToTarget();
		}

        /**
         * 报告健康数据
         */
        public void PostMessageForHealthData(byte[] data, CommunicationCallBack callback)
        {
            CallBackParams cbParams = new CallBackParams(callback);
            cbParams.data = data;
            Message message = this.obtainMessage(CALLBACK_ON_HEALTH, cbParams);
            message.sendToTarget();
        }
	}
	/**
	 * 发送线程Handler
     */
	protected class SendHandler extends Handler
	{
		/** Ack返回最大等待时间*/
		protected static final int ACK_WAIT_TIME = 3000;
		/** 递增包序号*/
		protected static final short PACK_NUM_ADD = 8;
		/**退出标志*/
		protected boolean mExit = false;
		/**随机数生成器*/
		protected Random mRandom = new Random(32767L);
		/**包编号*/
		protected short mPackNum = (short) (mRandom.nextInt() % 32767);
		/**帧工具类*/
		protected PackageTool mPackTool = new PackageTool();
		/**打包接口*/
		protected IToolPack        mToolPack    = mPackTool;
		/**打包上下文接口*/
		protected IToolPackContext mToolContext = mPackTool;
		/**
         * Handler构造函数
         */
		public SendHandler(Looper loop)
		{
			super(loop);
		}
		/**
		 * 退出处理
         */
		public void Exit()
		{
			// mExit is set before the interrupt, so the handler returns instead of retrying when
			// it wakes. The interrupt breaks a WriteData wait. The REQ_EXIT entry gives a wait on
			// mHandoutNotifyQueue a reply to return, which the handler treats as a stop.
			mExit = true;
			this.getLooper().getThread().interrupt();
			mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT, -1, -1, null));
            Log.i(m_tag, "curThreadID = " + this.getLooper().getThread().getId() + " name:" + this.getLooper().getThread().getName());
		}
		@SuppressLint("DefaultLocale")
        @Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			//如果已经退出
			if(this.mExit)
			{
                // After Exit, every remaining message is discarded unprocessed.
                Log.i(m_tag, "SendHandler - mExit is true,return and loss all msgs");
				return;
			}

			byte[] data     = (byte[])msg.obj;
			//回调参数
			int    result   = 0;//发送结果
			// msg.what holds the frame type set by Send. Only 67 and 68 are framed and written;
			// other types fall to default and are ignored.
			byte   packType = (byte)(msg.what);
			HandoutNotify notify = null;

			switch(packType)
			{
				case 67://取消包
				case 68://数据请求包
					// The pack context is reset for each request and numbered from mPackNum, with
					// 32767 as the pack size; only pack 0 of the result is written. The next
					// request starts PACK_NUM_ADD (8) above the number the tool ends on, cast to
					// short so it wraps past 32767. mRandom has the fixed seed 32767, so every new
					// SendHandler starts from the same number. nextInt() % 32767 lies between
					// -32766 and 32766, which fits in a short.
					mToolContext.ResetContext();
					mToolContext.SetPackSize(32767);
					mToolContext.SetPackNum(mPackNum);
					mToolPack.PackData(packType, data);
					mPackNum = (short)(mToolContext.GetPackNum() + PACK_NUM_ADD);
					
					//重发3次
                    for(int i=0; i<3; i++)
					{
						//清除响应队列
						mHandoutNotifyQueue.clear();

						// Up to three attempts of the same frame. The reply queue is cleared
						// before each write, so a reply left from an earlier attempt or frame is
						// not matched to this one.
						Log.i(m_tag, "SendHandler - send frame data :"+StringUtil.byte2HexStr(mToolPack.GetPackByIndex(0).getPackData(), true));
                        //写出第一包数据
                        result = WriteData(mToolPack.GetPackByIndex(0).getPackData());
                        // A write failure is reported at once and not retried. Each code from
                        // WriteData becomes ERROR_BTLE_WRITE_DATA_ERROR with its own text.
                        if(0 != result)
                        {
                            if(result == -1)
                            {
                                Log.e(m_tag, "WriteData to Characteristics failure. Param error!");
                                onError(ERROR_BTLE_WRITE_DATA_ERROR, "Write Data error. Param error!");
                            }else if(result == -2)
                            {
                                Log.e(m_tag, "WriteData to Characteristics failure. BluetoothGattWriteCharacteristic error!");
                                onError(ERROR_BTLE_WRITE_DATA_ERROR, "Write Data error. BluetoothGattWriteCharacteristic error!");
                            }else if(result == -3)
                            {
                                Log.e(m_tag, "WriteData to Characteristics failure. WriteCharacteristic method error!");
                                onError(ERROR_BTLE_WRITE_DATA_ERROR, "Write Data error. WriteCharacteristic method error!");
                            }else if(result == -4)
                            {
                                Log.e(m_tag, "WriteData to Characteristics failure. WriteCharacteristic exception!");
                                onError(ERROR_BTLE_WRITE_DATA_ERROR, "Write Data error. WriteCharacteristic exception!");
                            }else if(result == -5)
                            {
                                Log.e(m_tag, "WriteData to Characteristics failure.");
                                onError(ERROR_BTLE_WRITE_DATA_ERROR, "Write Data error.");
                            }else if(result == -6)
                            {
                                Log.e(m_tag, "WriteData to Characteristics failure. BeginReliableWrite error!");
                                onError(ERROR_BTLE_WRITE_DATA_ERROR, "Write Data error. BeginReliableWrite error!");
                            }else if(result == -7)
                            {
                                Log.e(m_tag, "WriteData to Characteristics failure. ExecuteReliableWrite error!");
                                onError(ERROR_BTLE_WRITE_DATA_ERROR, "Write Data error. ExecuteReliableWrite error!");
                            }else if(result == -8)
                            {
                                Log.e(m_tag, "WriteData to Characteristics failure. Creadit zero timeout!");
                                onError(ERROR_BTLE_WRITE_DATA_ERROR, "Write Data error. Creadit zero timeout!");
                            }
                            return;
                        }

                        Log.e(m_tag, "SendHandler - packtype: " + packType);
                        Log.e(m_tag, "SendHandler - data frame.");

						//等待处理结果
						notify = mHandoutNotifyQueue.decrease(ACK_WAIT_TIME);

						// The wait above lasts up to ACK_WAIT_TIME (3000 ms) for a reply posted by
						// the receive thread. Exit takes priority over any reply.
						if(this.mExit)
						{
                            Log.w(m_tag, "SendHandler - mExit is true,return");
							return;
						}
						
						if(null != notify)
						{
                            Log.w(m_tag, "SendHandler - hrd is not null");
							if(notify.GetRequest() == HandoutNotify.REQ_EXIT)
							{
                                Log.w(m_tag, "SendHandler - HanoutNotify.REQ_EXIT");
								return;
							}

                            if(notify.GetRequest() == HandoutNotify.REQ_SUCC)
                            {
                                Log.w(m_tag, "SendHandler - HanoutNotify.REQ_SUCC");
                                // A data request counts as delivered only on an ACK (65) numbered
                                // one above the sent frame, which is the number the receive side
                                // uses for its own ACKs. For frame 32767, the short cast makes the
                                // expected number -32768. onSend then moves the exchange on.
                                if(packType == 68
                                        && notify.GetPackType() == 65
                                        && notify.GetPackNum() == (short) (mToolPack.GetPackByIndex(0).getFrameNumber() + 1))
                                {
                                    Log.i(m_tag, "SendHandler - HanoutNotify.REQ_SUCC recv ACK");
                                    onSend();
                                    return;
                                }else
                                if(packType == 67
                                        && packType == notify.GetPackType())
                                {
                                    // A cancel succeeds when the reply is itself of type 67. It is
                                    // reported through onError with ERROR_BTLE_CANCEL_SUCCESS.
                                    Log.i(m_tag, "SendHandler - HanoutNotify.REQ_SUCC recv "+packType);
                                    onError(ERROR_BTLE_CANCEL_SUCCESS, "cancel successs.");
                                    return;
                                }else
                                {
                                    // A NAK, an ACK with another number, or a reply of another
                                    // type falls through to the next attempt.
                                    Log.i(m_tag, "SendHandler - HanoutNotify error ");
                                }
                            }else
                            {
                                Log.e(m_tag, "SendHandler - HanoutNotify.FAIL");
                            }
						}
						else
						{
							// No reply came within 3 s. Unless Exit was called, the frame is
							// written again.
							Log.w(m_tag, "SendHandler - hrd is null! No:"+(mToolPack.GetPackByIndex(0).getFrameNumber()));
							if(mExit)
							{
                                Log.i(m_tag, "SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
								return;
							}
                            else
                            {
                                Log.i(m_tag, "SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
                            }
						}
					}
					
                    //如果超过3次没有收到ACK
                    Log.e(m_tag, "[XXX]write data failure...");
                    // Three attempts without a matching reply end the exchange with an error. If
                    // every attempt times out, that takes about 9 s plus write time.
                    onError(ERROR_BTLE_WRITE_DATA_ERROR, "Write Data error. No ack returns.");
					return;

				default:
					break;
			}
		}
	}
	/**
	 * 定义接受线程
     */
	protected class RecvThread extends Thread
	{
		/** 包等待时间,0代表等待永远*/
		protected static final long PACK_WAIT_ALWAYSE           = 0;
		/**退出标志*/
		protected boolean mExit = false;
		/**第一包标志*/
		protected boolean mIsFirst = true;
		/**拆包上下文*/
		protected PackageTool mUnPackageTool = new PackageTool();
		/**打包工具*/
		protected PackageTool mPackageTool = new PackageTool();
		/**拆包类*/
		protected IToolUnPack      mToolUnPack      = mUnPackageTool;
		/**拆包上下文接口*/
		protected IToolPackContext mToolUnPackContext = mUnPackageTool;
		/**打包类*/
		protected IToolPack        mToolPack      = mPackageTool;
		/**打包上下文接口*/
		protected IToolPackContext mToolPackContext = mPackageTool;

		//------------断包流控逻辑----------------
		private int parseBufferSize = 8*1024; //buffer容量
		/**
		 * Holds 8*1024 = 8192 bytes. A longer frame is discarded when the buffer fills.
		 */
		private byte[] parseBuffer = new byte[parseBufferSize]; //解包buffer
		/**
		 * 0 means the parser is hunting for the start byte 2; otherwise this counts the bytes of
		 * the frame collected so far.
		 */
		private int parseByteCount = 0;// 当前包字节数
		/**
		 * Body length read from header bytes 4 and 5. A frame is complete at parseBodySize + 8
		 * bytes.
		 */
		private int parseBodySize = 0; //实际包长

		/**
		 * Time of the previous parse call, which parseDataTimeout compares against.
		 */
		private Date parseLastTime = new Date(); //上次解包时间

		/**
		 * Gap in milliseconds after which a half-built frame is abandoned.
		 */
		private final int iEachPackInterval = 2*1000; //超时时间

		/**
		 * 判断解包是否超时
		 * @return boolean true 超时, false 未超时
		 */
		protected boolean parseDataTimeout()
		{
			// Compares now with the previous call and then records now, so the gap is measured
			// between consecutive calls, including calls with no data. For example, chunks at 0 ms
			// and 2500 ms give 2500 > 2000, so the part of a frame held from the first chunk is
			// dropped before the second chunk is parsed.
			boolean bTimeout = false;
			//两个包解析之间如果时间超过iEachPackInterval,则直接清空当前解包buffer
			Date now = new Date();
			long timeDiff = now.getTime() - parseLastTime.getTime();
			parseLastTime = now;
			if(timeDiff > iEachPackInterval)
			{
				bTimeout = true;
            }
			return bTimeout;
		}

		/**
		 * 重置解包参数
		 */
		protected void resetParseArgument()
		{
			parseBodySize = 0;
			parseByteCount = 0;
		}

		/**
		 * 从解包队列中获取数据
		 * @param data 数据
		 * @return byte[]数据
		 */
		protected byte[] GetDataFromDecodeQueue(byte[] data)
		{
			// Feeds one notification chunk into the frame parser and returns a completed frame, or
			// null if none finished in this chunk. A frame starts with byte 2 and carries its body
			// length big-endian in bytes 4 and 5. It is parseBodySize + 8 bytes long and must end
			// with byte 3; a full-length frame with another last byte is discarded. Bytes before a
			// start byte are skipped. Once a frame completes, the rest of the chunk is not parsed.
			byte[] byteTmp = null;
			if(true == parseDataTimeout())
			{
				Log.d(m_tag, "parseDataTimeout...");
				resetParseArgument();
			}
			
			if(data == null || data.length == 0)
				return byteTmp;
			
			int i = 0;
			int count = data.length;
			while(i < count)
			{
				//第一包
				if(0 == parseByteCount)
				{
					//包起始标志
					if(2 == data[i++])
					{
						Log.d(m_tag, "Parse pack begin...");
                        parseBuffer[parseByteCount++] = 2;
					}
				}
				else if(parseByteCount >= parseBuffer.length)
				{
					// The buffer is full, so the partial frame is dropped. Because i was not
					// advanced, the current byte is checked again as a possible start byte.
					Log.e(m_tag, "data parse error??? data is too long.");
					resetParseArgument();
				}
				else
				{
					byte bt=data[i++];
					
					//组包
					if(5 == parseByteCount)
					{
						parseBuffer[parseByteCount++] = bt;
						// Set when the byte at index 5 arrives. For header bytes 0x01 and 0x10,
						// the body is 0x0110 = 272 bytes and the frame completes at 280. Before
						// this point parseBodySize is 0 and the check below compares the count
						// with 8, which it cannot reach first.
						parseBodySize = (((parseBuffer[4]<<8)&0xFF00)|(parseBuffer[5]&0xFF));//包体大小
						Log.d(m_tag, "Pack size:"+parseBodySize);
					}
					else
					{
						parseBuffer[parseByteCount++] = bt;
					}
					
					if((parseBodySize+8) == parseByteCount)
					{
						//包结束标志
						if(parseBuffer[parseByteCount-1] == 3)
						{
							byteTmp = new byte[parseByteCount];
						    System.arraycopy(parseBuffer, 0, byteTmp, 0, byteTmp.length);
                            Log.d(m_tag, "Parse pack end...");
						}
						resetParseArgument();
						break;
					}
				}
			}//while end
			
			return byteTmp;
		}
		
		/**
		 * 发送直接回送ACK包
		 * @param packType 包类型
         * @param packNum 包编号
         * @param data 载荷
		 */
		protected void SendDataWithoutACK(byte packType, short packNum, byte[] data)
		{
            // Writes an ACK or NAK straight from the receive thread, with its own pack tool,
            // bypassing the send queue. WriteData's mBTWriterLock keeps these blocks from
            // interleaving with a request frame the send thread is writing. A failure is only
            // logged.
            Log.i(m_tag, "RecvThread SendDataWithoutACK ["+packType+"]["+packNum+"]");

			mToolPackContext.ResetContext();
			mToolPackContext.SetPackSize(32767);
			mToolPackContext.SetPackNum(packNum);
			mToolPack.PackData(packType, data);
			
			if(WriteData(mToolPack.GetPackByIndex(0).getPackData())!=0)
			{
				Log.e(m_tag, "[XXX]SendDataWithoutACK WriteData Failure.");
			}
		}
		/**
		 * 退出处理
		 */
		public void Exit()
		{
			mExit = true;
			this.interrupt();
		}
		/**
		 * 主工作流程
		 */
		@Override
		public void run()
		{
			super.run();
            //上一包的包编号
            int packNum = 0;
			for(;;)
			{
				CommPackage cpk = null;
                Log.d(m_tag, "begin decrease");
                // One chunk per iteration. A null from the parser, when no frame finished, just
                // leads to the next chunk.
                byte[] byteData = GetDataFromDecodeQueue(mReadQueue.decrease());

				if(byteData!=null)
				{
					cpk = new CommPackage(byteData);
					Log.d(m_tag, "SetPackNum");
                    // Until the first frame completes, the unpacker's pack number is set before
                    // each frame to one below the number of the last frame seen, which starts at 0
                    // and so gives -1.
                    if(mIsFirst)
                    {
                        //处理第一包
                        mToolUnPackContext.SetPackNum((short) (packNum - 1));
                    }
                    //处理数据
                    //将传入的捆包类型数据验证加入数据转换成CommPackage形式，并且把载荷加入到本地捆包中

                    Log.d(m_tag, "Begin Add Pack");
                    // Result 0 means a whole message is assembled. -10 and -11 are handled alike
                    // as not finished or repeated, and any other value is a failed frame.
                    int result = mToolUnPack.AddPack(cpk);

					byte packType = cpk.getFrameType();
					short packNo = cpk.getFrameNumber();
					byte[] outData = cpk.getFrameData();
					int  length = cpk.getFrameLength();

                    Log.d(m_tag, "Add Pack result:"+result);

					if(result == 0)
					{
						//包分接收结束
						mIsFirst = false;
						byte[] Data = mToolUnPack.UnPackData();
						Log.i(m_tag, "RecvThread - FRAME_SUCCESS - " + packType);
                        //正确接收数据

						//接收到的是应答数据: ACK(65), NAK(78), 取消(67)
						if(packType == 65
								|| packType == 78
								|| packType == 67)
						{
							// Replies of type 65, 78 or 67 go to the send thread with their frame
							// number, which it matches against the frame it sent.
							mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_SUCC, packType, packNo, Data));

						}

						//消息包(77)
						if(packType == 77)
						{
							// Message frames (77) go to onMessage as progress and are not
							// acknowledged.
							onMessage(Data);
						}
						else
						{
							//数据请求包(68)
							if(packType == 68)
							{
								// Data frames are acknowledged with the next number before the
								// data is handed on, so the ACK is sent even when onData drops the
								// data because of the state.
								SendDataWithoutACK((byte) 65, (short) (packNo + 1), null);
								onData(Data);
							}
							else
							{
                                Log.i(m_tag, "RecvThread - FRAME_SUCCESS - ??? " + packType);
							}
						}
					}
					else
					{
						//包未结束或重复包
						if(result == -10
								|| result == -11)
						{
                            Log.i(m_tag, "RecvThread - FRAME_NOT_OVER or REPEAT " + result);
							// A data frame that is unfinished or repeated is still answered with
							// an ACK carrying the next number.
							if(cpk.getFrameType()==68)
								//回复ACK
								SendDataWithoutACK((byte) 65, (short) (packNo + 1), null);
						}
						else
						{
							// Any other failure on a data frame is answered with a NAK carrying
							// the next number. Failed frames of other types get no reply.
							int  nextNo = packNo+1;
                            Log.i(m_tag, "RecvThread - FRAME_FAIL " + result + " and SEND NAK " + nextNo);
							if(cpk.getFrameType()==68)
							{
								//回复NACK->错误当前帧
								SendDataWithoutACK((byte) 78, (short)(nextNo), null);
							}
						}
					}
					// Kept for the first-frame number setup above.
					packNum = packNo;
				}
				
				if(mExit)
				{
					break;
				}
			}
			// Posted on exit, so a send attempt waiting for its reply stops instead of waiting out
			// its 3 s.
			mHandoutNotifyQueue.increase(new HandoutNotify(HandoutNotify.REQ_EXIT, -1, -1, null));
		}
	}
    //--------------------------------------------------------------------------------
    //以下实现主要供下层数据回调使用
    //--------------------------------------------------------------------------------
    
    /**
     * 发送成功回调
     */
    protected synchronized void onSend()
    {
    	// Called by the send thread once an ACK matches a data request. In master-slave mode it
    	// acts only in SENDING; in duplex mode it acts in any state except closing or closed.
    	if(!mIsOpened)
    		return;
    	
		if(CommunicationState.STATE_SENDING == mCommState
				|| (CommunicationMode.MODE_DUPLEX == mCommMode 
					&& CommunicationState.STATE_CLOSING != mCommState 
					&& CommunicationState.STATE_CLOSED != mCommState))
		{
			// The state moves to RECVING before the reports. Send OK comes first, then the
			// progress messages buffered while sending, in arrival order, then the newest buffered
			// data, which completes the exchange and returns the state to idle. Both lists are
			// cleared even without a callback handler, so nothing is reported twice.
			mCommState = CommunicationState.STATE_RECVING;
            Log.i(m_tag, "onSend : onSendOK");
			if(mCallBackHandler != null)
            {
                mCallBackHandler.PostMessageForSendOK(mWeakRefCommCallback.get());
            }
			
			if(mMessageList.size() > 0)
			{
                Log.i(m_tag, "onSend : onProgress = "+mMessageList.size());
				if(mCallBackHandler != null)
				{
					for(int i=0; i<mMessageList.size();i++)
						mCallBackHandler.PostMessageForProgress(mMessageList.get(i), mWeakRefCommCallback.get());
				}
				mMessageList.clear();
			}
			
			if(mDataList.size() > 0)
			{
				cancelExchangeTimer(); 
				mCommState = CommunicationState.STATE_IDLE;
                Log.i(m_tag, "onSend : onReceive = "+mDataList.size());
				if(mCallBackHandler != null)
					mCallBackHandler.PostMessageForReceive(mDataList.get(mDataList.size()-1), mWeakRefCommCallback.get());
				mDataList.clear();
			}
		}
    }
    
    /**
     * 接收到消息回调
     * @param msg 消息数据
     */
    protected synchronized void onMessage(byte[] msg)
    {
    	if(!mIsOpened)
    		return;
    	
		// Messages are forwarded at once while receiving or in duplex mode. In master-slave mode
		// they are held in mMessageList while the request is still unacknowledged, and they are
		// dropped in any other state.
		if(CommunicationState.STATE_RECVING == mCommState
				|| (CommunicationMode.MODE_DUPLEX == mCommMode 
				&& CommunicationState.STATE_CLOSING != mCommState 
				&& CommunicationState.STATE_CLOSED != mCommState))
		{
			//通知回调
			if(mCallBackHandler != null)
				mCallBackHandler.PostMessageForProgress(msg, mWeakRefCommCallback.get());
		}
		else
		{
			if(CommunicationState.STATE_SENDING == mCommState)
			{
				mMessageList.add(msg);
                Log.i(m_tag, "onData : sending but recv message,then add to messageList = "+mMessageList.size());
			}
		}
    }
    
    /**
     * 接收到数据回调
     * @param data 数据
     */
    protected synchronized void onData(byte[] data)
    {
    	if(!mIsOpened)
    		return;
    	
		// Data delivered while receiving, or in duplex mode, ends the exchange: the timer is
		// cancelled and the state returns to idle.
		if(CommunicationState.STATE_RECVING == mCommState
				|| (CommunicationMode.MODE_DUPLEX == mCommMode
					&& CommunicationState.STATE_CLOSING != mCommState 
					&& CommunicationState.STATE_CLOSED != mCommState))
		{
			cancelExchangeTimer();
			mCommState = CommunicationState.STATE_IDLE;
            Log.i(m_tag, "onData : onReceive = "+data.length);
			//通知回调
			if(mCallBackHandler != null)
            {
                mCallBackHandler.PostMessageForReceive(data, mWeakRefCommCallback.get());
            }else
            {
                Log.i(m_tag, "mCallBackHandler is null");
            }
		}
		else
		{
			// Data that arrives before the ACK is held until onSend. Only the newest piece is
			// kept, so if two replies arrive before the ACK, only the second is delivered.
			if(CommunicationState.STATE_SENDING == mCommState)
			{
				//add the last received data, clear previous received data
				mDataList.clear();
				mDataList.add(data);
                Log.i(m_tag, "onData : sending but recv data,then add to dataList");
			}
		}
    }
    
    /**
     * 发生错误回调
     * @param errorCode 错误码
     * @param msg 错误信息
     */
    protected synchronized void onError(int errorCode, String msg)
    {
    	if(!mIsOpened)
    		return;
    	
		// Errors are reported in master-slave mode only while an exchange or cancel is running,
		// and in duplex mode in any state except closing or closed. Once an error is reported, the
		// timer stops and the state returns to idle, so the next exchange is accepted.
		if(((CommunicationState.STATE_RECVING == mCommState
				|| CommunicationState.STATE_SENDING == mCommState
				|| CommunicationState.STATE_CANCELING == mCommState)
					&& CommunicationMode.MODE_MASTERSLAVE == mCommMode)
				|| (CommunicationMode.MODE_DUPLEX == mCommMode 
					&& CommunicationState.STATE_CLOSING != mCommState 
					&& CommunicationState.STATE_CLOSED != mCommState))
		{
			cancelExchangeTimer();
			mCommState = CommunicationState.STATE_IDLE;
            Log.w(m_tag, "onError : onError ["+errorCode+"] "+msg);
			//通知回调
			if(mCallBackHandler != null)
				mCallBackHandler.PostMessageForError(errorCode, msg, mWeakRefCommCallback.get());
		}
    }
    
    /**
     * 超时回调
     */
    protected synchronized void onTimeout()
    {
    	if(!mIsOpened)
    		return;
    	
		// Timeouts are reported only in master-slave mode; the exchange timer's task also checks
		// the mode before calling here.
		if((CommunicationState.STATE_RECVING == mCommState
				|| CommunicationState.STATE_SENDING == mCommState
				|| CommunicationState.STATE_CANCELING == mCommState)
					&& CommunicationMode.MODE_MASTERSLAVE == mCommMode)
		{
			cancelExchangeTimer();
			mCommState = CommunicationState.STATE_IDLE;
            Log.w(m_tag, "onTimeout");
			//通知回调
			if(mCallBackHandler != null)
				mCallBackHandler.PostMessageForTimeout(mWeakRefCommCallback.get());
		}
    }
    
    /**
     * 取消完成回调
     */
    protected synchronized void onCancel()
    {
    	if(!mIsOpened)
    		return;
    	
		// Completes a cancel by reporting ERROR_BTLE_CANCEL_SUCCESS through the error callback and
		// returning the state to idle.
		if(CommunicationState.STATE_CANCELING == mCommState 
				|| (CommunicationMode.MODE_DUPLEX == mCommMode 
					&& (CommunicationState.STATE_CLOSING != mCommState 
						&& CommunicationState.STATE_CLOSED != mCommState)))
		{
			cancelExchangeTimer();
			mCommState = CommunicationState.STATE_IDLE;
            Log.i(m_tag, "onCancel : onError cancel success.");
			//通知回调
			if(mCallBackHandler != null)
            {
                mCallBackHandler.PostMessageForError(ERROR_BTLE_CANCEL_SUCCESS, "cancel success.", mWeakRefCommCallback.get());
            }
		}
    }
    
    
    
    /**
     * 蓝牙连接状态回调BluetoothGattCallback_0
     */
    protected class BluetoothGattCallback_0 extends BluetoothGattCallback
    {
    	/**
         * 数据变化回调
         * @param gatt BLE连接对象
         * @param characteristic 当前通道
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Only notifications from the read characteristic are queued, each as one raw chunk
            // for the receive thread's parser; other characteristics are ignored here.
            if(characteristic.getUuid().equals(READ_UUID))
            {
            	byte[] readData = characteristic.getValue();
                Log.i(m_tag, "onCharacteristicChanged len:"+readData.length);
                mReadQueue.increase(characteristic.getValue());
            }
        }

        /**
         * 读取回调
         * @param gatt BLE连接对象
         * @param characteristic 当前通道
         * @param status 读取结果
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
        }
        
        /**
         * 写回调
         * @param gatt BLE连接对象
         * @param characteristic 当前通道
         * @param status 写结果
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Log.i(m_tag, "onCharacteristicWrite...");
            // Takes mBTWriteLock, which WriteData releases only inside its wait. So this report
            // cannot fall between WriteData's reset of mBTWriteFlag and its wait, and the notify
            // is not lost.
            synchronized (mBTWriteLock)
            {
                if(characteristic.getUuid().equals(WRITE_UUID))
                {
                    Log.i(m_tag, "onCharacteristicWrite...write operator...");
                    // A block counts as written only with GATT_SUCCESS and when the characteristic
                    // still holds the very array WriteData set, since equals on arrays compares
                    // references. The notify wakes WriteData in both cases, and a false flag makes
                    // it return -5.
                    if(status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue().equals(mCurrentWriteBlock))
                    {
                        Log.i(m_tag, "onCharacteristicWrite success... 1");
                        mBTWriteFlag = true;
                    }
                    else
                    {
                        Log.e(m_tag, "onCharacteristicWrite failure... 1");
                        mBTWriteFlag = false;
                    }
                    mBTWriteLock.notify();
                }
                else
                {
                    // Writes to other characteristics are only logged and wake no writer.
                    Log.w(m_tag, "onCharacteristicWrite..." + characteristic.getUuid() + ",status=" + status);
                    if(status == BluetoothGatt.GATT_SUCCESS)
                    {
                        Log.i(m_tag, "onCharacteristicWrite success... 2");
                    }
                    else
                    {
                        Log.e(m_tag, "onCharacteristicWrite failure... 2");
                    }
                }
            }
        }
        
        /**
         * 连接状态变更回调
         * @param gatt BLE连接对象
         * @param status 所有回调错误状态
         * @param newState 新的状态变更结果
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            synchronized (mBTConnectLock)
            {
                Log.i(m_tag, "onConnectionStateChange newState="+newState+", status="+status+", gatt="+gatt);

                //连接丢失
                if(mIsOpened && newState ==  BluetoothProfile.STATE_DISCONNECTED)
                {
                    // The open link was lost. The flags are set and a waiter on mBTConnectLock is
                    // woken, then closeResource and the error 20 run on a new thread.
                    // closeResource joins threads and sleeps, which would otherwise hold up this
                    // GATT callback. It also clears mIsOpened and the callback handler, so the
                    // error goes to the callback directly instead of through onError.
                    Log.i(m_tag, "connection loss...");
                    mBeConnectedState = false;
                    mDisconnected = true;
                    mBTConnectLock.notify();

                    Thread myThread=new Thread(){
                        @Override
                        public void run() {
                            closeResource();
                            if(mWeakRefCommCallback!=null&&mWeakRefCommCallback.get()!=null)
                                mWeakRefCommCallback.get().onError(20, "Remote device connection loss.");
                        }
                    };
                    myThread.start();

                    return;
                }

        		if(status == BluetoothGatt.GATT_SUCCESS)
        		{
        			//连接成功
        			if(newState == BluetoothProfile.STATE_CONNECTED)
        			{
                        // A second connected event while already connected is ignored, so
                        // discovery is not started twice.
                        if(mBeConnectedState)//防止重复连接相同远程硬件
                            return;
        				if(gatt == null)
        				{
        					Log.e(m_tag, "gatt is null!");
        					return;
        				}
        				Log.i(m_tag, "onConnectionState connected...");
        				mBeConnectedState = true;
        				// A successful start of discovery does not notify. openDevice keeps
        				// waiting until onServicesDiscovered or onDescriptorWrite reports the
        				// outcome.
        				if(!gatt.discoverServices())
        				{
        					Log.e(m_tag, "[XXX]discoverServices failure.");
                            mBTConnectFlag = false;
                            mReconnectFlag = true;
                            mBTConnectLock.notify();
        				}
        				Log.i(m_tag, "discoverServices...");
        			}
        			else if(newState == BluetoothProfile.STATE_DISCONNECTED)
        			{
                        // Reached for a successful disconnect of a link that is not marked open,
                        // which includes the disconnects requested by closeResource and
                        // openDevice, since both run while mIsOpened is false. The notify ends
                        // their wait.
                        Log.i(m_tag, "onConnectionState disconnected...");
        				mBeConnectedState = false;
        				mDisconnected = true;
        				mIsOpened = false;
        				mBTConnectFlag = false;
                        mReconnectFlag = true;

                        mBTConnectLock.notify();
        			}
        		}
        		else
        		{
                    // A non-success status marks the attempt for retry. It records whether the
                    // link is up, so openDevice knows whether to disconnect it, and wakes
                    // openDevice.
                    Log.d(m_tag, "Reconnect...");
        			mReconnectFlag = true;
        			if(newState == BluetoothProfile.STATE_CONNECTED)
        				mBeConnectedState = true;
        			else if(newState == BluetoothProfile.STATE_DISCONNECTED)
        				mBeConnectedState = false;

                    mBTConnectLock.notify();
        		}
            }
        }
        
        /**
         * 读描述回调
         * @param gatt BLE连接对象
         * @param bgd Descriptor对象
         * @param status 读取结果
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor bgd ,int status)
        {
        }
        
        /**
         * 写描述回调
         * @param gatt BLE连接对象
         * @param descriptor Descriptor对象
         * @param status 写状态
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            Log.d(m_tag, "onDescriptorWrite status:"+status);
			synchronized (mBTConnectLock)
			{
				// The last step of opening is the write that enables read notifications. Success
				// sets mBTConnectFlag and clears mReconnectFlag, which ends openDevice's retry
				// loop; failure flags a retry. Either way, the notify ends openDevice's wait.
				if(status == BluetoothGatt.GATT_SUCCESS)
				{
					Log.i(m_tag, "onDescriptorWrite success.");
					mBTConnectFlag = true;
					mReconnectFlag = false;
				}
				else
				{
					Log.e(m_tag, "[XXX]onDescriptorWrite failure.");
					mBTConnectFlag = false;
					mReconnectFlag = true;
				}
				
				//释放连接设置锁
                mBTConnectLock.notify();				
			}
        }
        
        /**
         * 读RSSI回调
         * @param gatt BLE连接对象
         * @param rssi 读取结果
         * @param status 回调状态
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {

        }
        
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
        	Log.i(m_tag, "onReliableWriteCompleted...");
        }
        
        /**
         * 发现BLE支持的Services
         * @param gatt BLE连接对象
         * @param status 发现结果
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
			synchronized (mBTConnectLock)
			{
				Log.i(m_tag, "onServicesDiscovered.");
				// Each missing piece (the service, the read characteristic or its 2902 descriptor)
				// flags a retry and wakes openDevice at once, instead of letting it wait out the
				// timeout.
				if(status == BluetoothGatt.GATT_SUCCESS)
				{
					//获得远程服务
					mBluetoothGattService = gatt.getService(SERVER_UUID);
					if(mBluetoothGattService == null)
					{
						Log.e(m_tag, "[XXX] no this server UUID."+SERVER_UUID);
						mBTConnectFlag = false;
						mReconnectFlag = true;
                        mBTConnectLock.notify();
                        return;
					}

                    Log.i(m_tag, "getService success.");
					//得到读特征UUID
					mBluetoothGattReadCharacteristic = mBluetoothGattService.getCharacteristic(READ_UUID);
					if(mBluetoothGattReadCharacteristic == null)
					{
						Log.e(m_tag, "[XXX] no this characteristic UUID:"+READ_UUID);
						mBTConnectFlag = false;
						mReconnectFlag = true;
                        mBTConnectLock.notify();
                        return;
					}

					//得到读通知
					mBluetoothGattReadDescriptor = mBluetoothGattReadCharacteristic.getDescriptor(STANDARD_DESCRIPTION_UUID);
					if(mBluetoothGattReadDescriptor == null)
					{
						Log.e(m_tag, "[XXX] no this descriptor:" + STANDARD_DESCRIPTION_UUID);
						mBTConnectFlag = false;
						mReconnectFlag = true;
                        mBTConnectLock.notify();
                        return;
					}

                    // Notifications are enabled locally first, then on the device by writing
                    // ENABLE_NOTIFICATION_VALUE to the descriptor. The device's answer arrives in
                    // onDescriptorWrite, so success here does not notify.
                    Log.i(m_tag, "getCharacteristic success.");
					//得到对特征的描述
					if(gatt.setCharacteristicNotification(mBluetoothGattReadCharacteristic, true)
							&& mBluetoothGattReadDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
					{
						//使能读通知,写入到BLE设备,结果由onDescriptorWrite通知
						if(gatt.writeDescriptor(mBluetoothGattReadDescriptor))
						{
                            Log.i(m_tag, "setCharacteristicNotification success.");
						}
						else
						{
                            Log.e(m_tag, "[XXX] read characteristic enable failure."+READ_UUID);
							mBTConnectFlag = false;
							mReconnectFlag = true;
                            mBTConnectLock.notify();
                            return;
						}
					}
					else
					{
                        Log.e(m_tag, "[XXX] read characteristic enable failure."+READ_UUID);
						mBTConnectFlag = false;
						mReconnectFlag = true;
                        mBTConnectLock.notify();
                        return;
					}
				}
				else
				{
					// A failed discovery flags a retry and wakes openDevice.
					Log.e(m_tag, "onServicesDiscovered failure.");
					mBTConnectFlag = false;
					mReconnectFlag = true;
                    mBTConnectLock.notify();
                }
			}
        }
        
    }//class BluetoothGattCallback_0 end...
    
    /**
     * Android BLE搜索LeScanCallback
     * 这里以DeviceSearchListener方式返回搜索结果
     */
    protected BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
		{
            // Each address is reported once per search, because searchDevices clears
            // mSearchDeviceMap when it starts a scan. An address is recorded even when no listener
            // is held, so it is not reported later in that search.
            if(mSearchDeviceMap!= null)
            {
                if(!mSearchDeviceMap.containsKey(device.getAddress()))
                {
                    mSearchDeviceMap.put(device.getAddress(), device.getName());

                    // The device name may be null for a device that advertises none; it is passed
                    // on as is.
                    DeviceInfo devInfo = new DeviceInfo();
                    devInfo.setDevChannel(DeviceCommunicationChannel.BLUETOOTH_LOW_ENERGY_VENDOR_RAW);
                    devInfo.setName(device.getName());
                    devInfo.setIdentifier(device.getAddress());
                    devInfo.setRSSI(rssi);
                    devInfo.setScanRecord(scanRecord);

                    //通知DeviceSearchListener
                    DeviceSearchListener  dsl = mWeakRefDeviceSearchLsn.get();

                    if(dsl != null)
                    {
                        Log.i(m_tag, "Name = " + device.getName() + " address = " + device.getAddress() + " rssi = " + rssi + " scanRecord = " + StringUtil.byte2HexStr(scanRecord));
                        dsl.discoverOneDevice(devInfo);
                    }
                }
            }

		}
	};
	
    /**
     * GattCallback对象
     */
    protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback_0();
    /**
     * BroadcastReceiver for bluetooth status change
     * 接收蓝牙启用或关闭广播
     */
	protected final BroadcastReceiver mBluetoothStatusReceiver = new BroadcastReceiver()
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
	        // Wakes the searchDevices call waiting on mBTSwitchLock when the adapter settles on on
	        // or off, or reports an unlisted state. A missing extra gives Integer.MIN_VALUE and
	        // lands in default. The turning-on and turning-off steps are ignored, so the wait
	        // continues through them. searchDevices checks isEnabled afterwards, so a wake for off
	        // still fails the search.
	        String action = intent.getAction();
	        if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
	        {
	        	int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
	        	synchronized (mBTSwitchLock)
	        	{
		        	switch(blueState)
		        	{
		        		case BluetoothAdapter.STATE_TURNING_ON:
	        			{
	        				break;
	        			}
		        		
		        		case BluetoothAdapter.STATE_ON:
	        			{
	        				Log.i(m_tag, "BT STATE_ON");
	        				mBTSwitchLock.notify();
	        				break;
	        			}
		        		
		        		case BluetoothAdapter.STATE_TURNING_OFF:
	        			{
	        				break;
	        			}
		        		
		        		case BluetoothAdapter.STATE_OFF:
	        			{
	        				Log.i(m_tag, "BT STATE_OFF");
	        				mBTSwitchLock.notify();
	        				break;
	        			}
		        		default:
		        		{
		        			Log.e(m_tag, "[XXX]mBluetoothStatusReceiver: default error :"+blueState);
		        			mBTSwitchLock.notify();
		        		}
		        			
		        	}//end switch
	        	}//end sync
	        }//end if
		}
	};
	
	/**
	 * Start a bluetooth scanning.
	 * After searchTimeOut millisecond, it will stop scanning.
	 * And will deliver discover result using @see com.landicorp.robert.comm.api.DeviceSearchListener
	 * @see com.landicorp.robert.comm.api.DeviceSearchListener
	 * @param deviceSearchListener Deliver scan result to caller
	 * @param searchTimeOut scanning timeout
	 * @param context Application context
     * @return 0 成功, 其它为错误码
	 */
	public synchronized int searchDevices(final DeviceSearchListener deviceSearchListener, long searchTimeOut, Context context)
	{
		// Same as the four-argument form with needCompleteNotify true.
		return searchDevices(deviceSearchListener, searchTimeOut, context, true);
	}
	
	/**
	 * detail see in searchDevices(final DeviceSearchListener deviceSearchListener, final long searchTimeOut, Context context).
	 * @param needCompleteNotify Should verson layer notify completion to the deviceSearchListener
	 */
	public synchronized int searchDevices(final DeviceSearchListener deviceSearchListener, final long searchTimeOut, Context context, final boolean needCompleteNotify)
	{
		Log.d(m_tag, "BLE searchDevices timeout:"+searchTimeOut+", needCompleteNotify:"+needCompleteNotify);
		// Returns 0 once scanning has started, or a negative code. Results arrive through
		// discoverOneDevice, and discoverComplete follows after searchTimeOut ms.
		if(context == null || deviceSearchListener == null)
		{
            Log.e(m_tag, "searchDevices--ctx==null||dsl==null");
            return ERROR_BTLE_INVALID_ARGUMENTS;
		}
		//判断是否支持蓝牙功能
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Log.e(m_tag, "searchDevices--BTLE not support.");
            return ERROR_BTLE_NOT_SUPPORT;
        }
		
		if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled())
		{
			// A scan from an earlier call is stopped and its timeout runnable removed, so the
			// earlier timeout cannot stop or complete this search early.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);//先停止上次的扫描，防止未结束
		}
		//防止交叉执行searchDevices,取消前面cancelTask
		if(mScanTimerHandler != null)
		{
			mScanTimerHandler.removeCallbacks(mScanRunnable);
			mScanTimerHandler = null;
			mScanRunnable = null;
		}
		//记录dsl对象
		mWeakRefDeviceSearchLsn = new WeakReference<DeviceSearchListener>(deviceSearchListener);
		
		// When the adapter is off, it is turned on and this thread waits up to 12 s. The receiver
		// is registered before enable is called. Its handler is on a temporary thread, so it can
		// run even if this call blocks the main thread. It needs mBTSwitchLock, which is held here
		// until wait releases it, so its notify cannot come before the wait. Every path out of
		// this block unregisters the receiver and quits that thread.
		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
		{
			synchronized (mBTSwitchLock)
			{
				Log.e(m_tag, "searchDevices--BluetoothAdapter is Unabled. Set enable!");
				HandlerThread httmp = new HandlerThread("searchDevicesHandleThread");
				httmp.start();
				Handler handler = new Handler(httmp.getLooper());
				context.registerReceiver(mBluetoothStatusReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
                if(!mBluetoothAdapter.enable())
				{
					Log.e(m_tag, "[XXX]searchDevices BluetoothAdapter enable failure.");
					context.unregisterReceiver(mBluetoothStatusReceiver);
					httmp.quit();
					return ERROR_BTLE_ENABLE_FALURE;
				}
                try
				{
					mBTSwitchLock.wait(12000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
                context.unregisterReceiver(mBluetoothStatusReceiver);
				httmp.quit();
				// Still disabled after the wake or the 12 s limit, so the search fails with -2.
				if(!mBluetoothAdapter.isEnabled())
				{
                    Log.e(m_tag, "searchDevices--BluetoothAdapter is Unabled.");
                    return ERROR_BTLE_SERVICE_ABNORMAL;
				}
			}
		}
		if(mSearchDeviceMap != null)
        {
            // The set of seen addresses is emptied, so every device is reported again in this
            // search.
            mSearchDeviceMap.clear();
        }
		if(!mBluetoothAdapter.startLeScan(mLeScanCallback))
		{
        	Log.e(m_tag, "[XXX]startLeScan failure.");
        	return ERROR_BTLE_SEARCH_ERROR;
		}
		//置搜索标志
		mIsSearching = true;
		
		if(mScanTimerHandler == null)
		{
			// The timeout runs on the main looper after searchTimeOut ms. It stops the scan and
			// reports discoverComplete only if the search is still running, so after stopSearching
			// or openDevice it does nothing.
			mScanTimerHandler = new Handler(Looper.getMainLooper());
			mScanRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					if(mIsSearching)
					{
		                //通知版本层完成了搜索
						if(mBluetoothAdapter != null)
						{
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
						}
		                mIsSearching = false;
		                if(needCompleteNotify)
		                {
			                //通知回调
			                DeviceSearchListener  dsl = mWeakRefDeviceSearchLsn.get();
			                if(dsl != null)
			                {
                                Log.d(m_tag, "discoverComplete callback");
			                  	dsl.discoverComplete();
			                }
		                }
					}
				}
			};
			//搜索一定时间后取消搜索
			mScanTimerHandler.postDelayed(mScanRunnable, searchTimeOut);
		}

		return 0;
 	}
	
	/**
	 * 停止搜索
     */
	public synchronized void stopSearching()
	{
		// Stops a running scan and reports discoverComplete whether or not needCompleteNotify was
		// set; it does nothing when no search is running. The timeout runnable stays posted but
		// then finds mIsSearching false.
		if(mIsSearching)
		{
			if(mBluetoothAdapter != null)
			{
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			//置搜索标志
			mIsSearching = false;
			
			//通知回调
            DeviceSearchListener  dsl = mWeakRefDeviceSearchLsn.get();
            if(dsl != null)
            {
            	Log.d(m_tag, "stopSearch discoverComplete callback");
            	dsl.discoverComplete();
            }
		}
	}
}
