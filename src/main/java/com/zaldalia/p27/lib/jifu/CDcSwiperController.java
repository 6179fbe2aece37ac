package com.zaldalia.p27.lib.jifu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.zaldalia.p27.lib.WebAPI.ServiceImp;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.BlueStateListener;
import com.zaldalia.p27.lib.inter.IResult;
import com.zaldalia.p27.lib.model.BlueManager;
import com.zaldalia.p27.lib.model.UpGradeEntity;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.Global;
import com.zaldalia.p27.lib.util.SharedFile;

import java.util.HashMap;
import java.util.Map;

public class CDcSwiperController {

	// / 上下文环境信息
	private Context mContext;

	// / 读卡方式
	private char readCardMode = '\u0003';

	// / 读卡器工作状态监听接口
	private CSwiperStateChangedListener mSwiperListener;

	/** 通信类接口 */
	private BlueManager mBlueManager;

	private Map<String, String> resMap;

	private final String TAG = "CDcSwiperControll";

	/** 发送数据，通信次数 */
	private int swipeCount;

	private boolean isTransfering = false;

	private boolean isInit = false;

	/** 设备KSN */
	private String mKSN = "";

	/** 设备的序号 */
	private String mDSN = "";

	/** 刷卡超时时间 */
	private int mSwipeTimeOut = 0;

	/** 用于Mac计算的数据 */
	private byte[] mAppendData;

	/** 随机数 */
	private byte[] mRandom;

	/** 交易类型 */
	private int tradeType;

	/** 交易金额 */
	private String mAmount = "";

	/** 交易描述 */
	private String mAmountDescribe = "";

	/** 货币代码 */
	private String mCurrencyCode = "";

	/** 交易类型 */
	private CTransType mTransactionType = CTransType.NONE;

	/** 是否取消交易 */
	private boolean isCancleTrade = false;

	/** 是否开始刷卡 */
	private boolean isStartCSwipe = false;

	/** 卡号 */
	private String mCardNumber = "";

	/** MAC计算结果 */
	private String mcuMac = "";

	/** 是否存在二磁道信息 */
	private boolean track2InfoIsExist = false;

	/** 二磁道信息 */
	private String track2Info = "";

	/** 是否存在三磁道信息 */
	private boolean track3InfoIsExist = false;

	/** 三磁道信息 */
	private String track3Info = "";

	/** 二磁道数据长度 */
	private int t2Len = 0;

	/** 三磁道数据长度 */
	private int t3Len = 0;

	/** pboc二次交易数据 */
	private String mPbocTwoTlv = "";

	/** 返回给应用的随机数 */
	private String mRandomForApp = "";

	/** 有效期 */
	private String mExpiredDate = "";

	/** 加密数据 */
	private String mEncDataStr = null;

	/** 持卡人姓名 */
	private String mCardOwnerNameStr = null;

	/** 二、三磁道加密数据 */
	private String mTwoMTEncData = null;

	/** 密码 */
	private String pinBlock = null;

	// 密码是否可输入
	private boolean inPutAble;

	// /////////////////////////////// 以下为各种回调函数 ///////////////////////////////////////////////

	private BlueStateListener mDeviceListener = new BlueStateListener() {
		@Override
		public void scanDeviceState(int stateCode, DcBleDevice dcBleDevice) {

		}

		@Override
		public void deviceNoConnect() {

		}

		@Override
		public void conDeviceState(int state, DcBleDevice dcBleDevice) {
			isTransfering = false;

			if (state == 0) {
				mSwiperListener.onDetectNoBlueTooth();
			} else if (state == 1) {
				mSwiperListener.onBluetoothBounded();
			} else {
				mSwiperListener.onDetectNoBlueTooth();
			}
		}
	};

	/** 读卡器工作状态监听 **/
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(final Message msg) {
			Thread transferThread = null;
			switch (msg.what) {
			case 1011:
				transferThread = new Thread(new Runnable() {
					@Override
					public void run() {
						resMap = mBlueManager.getDeviceInfo();

						if (isCancleTrade)
						{
							cancleTrade();
							isCancleTrade = false;
							return;
						}

						mHandler.sendEmptyMessage(1012);
					}
				});

				transferThread.start();
				break;

			case 1012:
				isTransfering = false;

				// 设备信息处理
				dealDeviceInfo(resMap);
				break;

			case 1013:
				mSwiperListener.onWaitingForCardSwipe();

				transferThread = new Thread(new Runnable() {
					@Override
					public void run() {
						DCCharUtils.showLogD(TAG, "startCSwiper()::readCardMode>>>" + (int) (byte) (readCardMode & 0xff));
						isStartCSwipe = true;

						resMap = mBlueManager.startCSwiper(mAmount, readCardMode, mSwipeTimeOut, tradeType);

						isStartCSwipe = false;

						mHandler.sendEmptyMessage(1014);
					}
				});

				transferThread.start();
				break;

			case 1014:
				isTransfering = false;

				// 刷卡返回数据处理
				dealOpenDevice(resMap);
				break;

			case 1021:
				readCardMode = '\u0001';

				transferThread = new Thread(new Runnable() {
					@Override
					public void run() {
						resMap = mBlueManager.readUPCard(mRandom);

						if (isCancleTrade)
						{
							cancleTrade();
							isCancleTrade = false;
							isTransfering = false;
							return;
						}

						mHandler.sendEmptyMessage(1022);
					}
				});

				transferThread.start();
				break;

			case 1022:
				isTransfering = false;
				// 二、三磁道解析
				getTrackInfoTLV(resMap);
				break;

			case 1023:
				transferThread = new Thread(new Runnable() {
					@Override
					public void run() {
						mBlueManager.cancleTrans();
					}
				});

				transferThread.start();
				break;
			case 1024:
				isTransfering = false;
				break;

			case 1025:
				readCardMode = '\u0002';
				DCCharUtils.showLogE(TAG, "mAmount>>>1>>>" + mAmount);

				transferThread = new Thread(new Runnable() {
					@Override
					public void run() {
						resMap = mBlueManager.dealPBOCStandTrans(tradeType, mAmountDescribe, mAmount, mRandom);

						mHandler.sendEmptyMessage(1026);
					}
				});

				transferThread.start();
				break;

			case 1026:
				isTransfering = false;

				// pboc标准交易数据返回
				dealPBOCTransTLV(resMap);
				break;

			case 1027:
				transferThread = new Thread(new Runnable() {
					@Override
					public void run() {
						resMap = mBlueManager.dealPBOCStandTrans_Two(null, mPbocTwoTlv);

						mHandler.sendEmptyMessage(1028);
					}
				});

				transferThread.start();
				break;

			case 1028:
				isTransfering = false;

				// pboc二次交易数据返回
				dealPBOCTransTwoTLV(resMap);
				break;

			case 1049:
				transferThread = new Thread(new Runnable() {
					@Override
					public void run() {
						resMap = mBlueManager.calcMac((byte) 0x00, mAppendData, false);

						mHandler.sendEmptyMessage(1050);
					}
				});

				transferThread.start();
				break;

			case 1050:
				isTransfering = false;

				// 一次mac计算返回
				dealMacTLV(resMap);
				break;

			case 1063:
				transferThread = new Thread(new Runnable() {
					@Override
					public void run() {
						mBlueManager.cancleTrans_onlySend();
					}
				});

				transferThread.start();
				break;

			case 1064:
				readCardMode = '\u0005';

				DCCharUtils.showLogE(TAG, "mAmount>>>1>>>" + mAmount);

				transferThread = new Thread(new Runnable() {
					@Override
					public void run() {
						resMap = mBlueManager.dealPBOCStandTrans_RFCard(tradeType, mAmountDescribe, mAmount, mRandom);
						mHandler.sendEmptyMessage(1065);
					}
				});

				transferThread.start();
				break;

			case 1065:
				isTransfering = false;

				// pboc标准交易数据返回
				dealPBOCTransTLV(resMap);
				break;
			}
		}
	};

	private Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mSwiperListener != null) {
					mSwiperListener.onError(1, "数据错误");
				}
				break;
			case 1:
				if (mSwiperListener != null) {
					mSwiperListener.onError(1019, "指令超时");
				}
				break;
			case 2:
				if (mSwiperListener != null) {
					mSwiperListener.onError(1007,
							"卡操作错误");
				}
				break;
			default:
				break;

			}
			isTransfering = false;
		}
	};

	public CDcSwiperController(Context ctx, CSwiperStateChangedListener listener) {
		this.mContext = ctx;
		this.mSwiperListener = listener;

		mBlueManager = BlueManager.creatBlueManager(mContext, mDeviceListener);
	}

	//////////////////////////////// 以下为private私有函数 /////////////////////////////////////////

	private Map<String, String> getDeviceInfoData() {
		Map<String, String> resMap = null;

		try {
			DCCharUtils.showLogD(TAG, "enter getDeviceInfo ......");

			resMap = mBlueManager.getDeviceInfo();

			if (resMap == null) {
				DCCharUtils.showLogD(TAG, "getDeviceInfo...resMap is null");
				mSwiperListener.onError(1, new String("数据错误"));
				return null;
			}

			if (!checkError(resMap.get("0000"))) {
				return null;
			}

			return resMap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 回调：设备信息处理 01-DSN 02-个人化信息 07-KSN
	 */
	private void dealDeviceInfo(Map<String, String> res) {
		DCCharUtils.showLogD(TAG, "dealDeviceInfo...");
		String key = "";

		key = "0000";
		String status = res.get(key);

		if ("0001".equals(status)) {
			mSwiperListener.onError(1005, new String("发送数据失败"));
			return;
		} else if ("0002".equals(status)) {
			mSwiperListener.onTimeout();
			return;
		}

		key = "01";

		// 设备序号
		String resultStr = res.get(key);

		if ((resultStr != null && resultStr.length() > 0)) {
			mDSN = resultStr;
		}

		key = "02";

		// 是否进行了个人化（0x00表示已做个人化）
		resultStr = res.get(key);
		if (resultStr != null) {
			if (resultStr.charAt(0) == 0x00) {
				isInit = true;
			} else {
				isInit = false;
				mSwiperListener.onError(1004, new String("没有个人化设备"));
				return;
			}
		}

		key = "07";

		// KSN
		resultStr = res.get(key);
		if (resultStr != null) {
			mKSN = resultStr;
		}

		key = "0B";

		resultStr = res.get(key);
		if (resultStr != null && resultStr.length() != 2) {
			return;
		}

		if (isInit) {
			mSwiperListener.onError(0, new String("操作成功"));
		}
	}

	/**
	 * 处理PBOC交易数据返回
	 */
	private void dealPBOCTransTLV(Map<String, String> res) {
		DCCharUtils.showLogD(TAG, "dealPBOCTransTLV...");

		String key = "0000";
		String status = res.get(key);

		if ("0001".equals(status)) {
			mSwiperListener.onError(1005, new String("发送数据失败"));
			return;
		} else if ("0002".equals(status)) {
			mSwiperListener.onTimeout();
			return;
		} else if ("0003".equals(status)) {
			mSwiperListener.onError(1007, new String("卡操作异常"));
			if (!isTransfering) {
				isTransfering = true;
				mHandler.sendEmptyMessage(1013);
			}
			return;
		}

		// 二磁道
		key = "57";
		String resultStr = res.get(key);
		if (resultStr != null) {
			track2InfoIsExist = true;
			track2Info = resultStr.replaceAll("F", "");
		}

		// 卡号
		key = "5A";
		resultStr = res.get(key);
		if (resultStr != null) {
			mCardNumber = resultStr.replaceAll("F", "");
			if (mCardNumber != null && !"".equals(mCardNumber)) {

			}
		}

		// 交易结果（02:交易终止 05:服务禁止）
		key = "DF75";
		resultStr = res.get(key);
		if (resultStr != null && !"09".equals(resultStr) && !"03".equals(resultStr)) {
			if ("02".equals(resultStr)) {
				mSwiperListener.onError(1013, new String("交易终止"));
			} else if ("05".equals(resultStr)) {
				mSwiperListener.onError(1014, new String("服务禁止"));
			} else {
				mSwiperListener.onError(1015, new String("交易失败"));
			}
		}

		// 加密数据
		key = "encData";
		resultStr = res.get(key);
		mEncDataStr = resultStr;

		// 随机数
		key = "random";
		resultStr = res.get(key);
		mRandomForApp = resultStr;

		// 持卡人姓名
		key = "cardOwnerName";
		resultStr = res.get(key);
		mCardOwnerNameStr = resultStr;

		// 卡有效期
		key = "expiredDate";
		resultStr = res.get(key);
		mExpiredDate = resultStr;

		if ((mExpiredDate == null) || (mExpiredDate.length() == 0)) {
			DCCharUtils.showLogE(TAG, "dealPBOCTransTLV...get(expiredDate) is null");
		}

		// 二、三磁道加密数据
		key = "twoMTEncData";
		resultStr = res.get(key);
		mTwoMTEncData = resultStr;

		if ((mTwoMTEncData == null) || (mTwoMTEncData.length() == 0)) {
			DCCharUtils.showLogE(TAG, "dealPBOCTransTLV...get(twoMTEncData) is null");
		}

		// 二磁道数据长度
		t2Len = (mTwoMTEncData == null) ? 0 : mTwoMTEncData.length() / 2;

		key = "cardSN";
		resultStr = res.get(key);
		mCardNumber = resultStr;

		if ((mCardNumber == null || mCardNumber.length() == 0)) {
			DCCharUtils.showLogE(TAG, "dealPBOCTransTLV...get(cardSN) is null");
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!getPinBlock()) {
					isTransfering = false;
					return;
				}

				if (!isTransfering) {
					isTransfering = true;

					mHandler.sendEmptyMessage(1049);
				}
			}
		}).start();

	}

	// 处理pboc二次交易数据返回
	private void dealPBOCTransTwoTLV(Map<String, String> res) {
		DCCharUtils.showLogD(TAG, "dealPBOCTransTwoTLV...");

		String key = "0000";
		String status = res.get(key);

		if ("0001".equals(status)) {
			mSwiperListener.onError(1005, new String("发送数据失败"));
			return;
		} else if ("0002".equals(status)) {
			mSwiperListener.onTimeout();
			return;
		}

		key = "DF75";
		String resultStr = res.get(key);

		if (resultStr == null) {
			return;
		}

		if (resultStr.charAt(0) == 0x01) {
			mSwiperListener.onICResponse(0, null, null);
		} else if (resultStr.charAt(0) == 0x02) {
			mSwiperListener.onICResponse(1, null, null);
		} else if (resultStr.charAt(0) == 0x04) {
			mSwiperListener.onError(1010, new String("交易拒绝"));
		} else if (resultStr.charAt(0) == 0x05) {
			mSwiperListener.onError(1011, new String("服务不允许"));
		} else {
			mSwiperListener.onError(1012, new String("交易异常"));
		}
	}

	/**
	 * 获取磁道数据
	 */
	private void getTrackInfoTLV(Map<String, String> res) {
		DCCharUtils.showLogD(TAG, "getTrackInfoTLV...");

		String key = "0000";
		String status = res.get(key);

		if ("0001".equals(status)) {
			mSwiperListener.onError(1005, new String("发送数据失败"));
			return;
		} else if ("0002".equals(status)) {
			mSwiperListener.onTimeout();
			return;
		} else if ("0003".equals(status)) {
			mSwiperListener.onError(1006, new String("磁条卡操作异常"));
			if (!isTransfering) {
				isTransfering = true;
				readCardMode = '\u0001';
				mHandler.sendEmptyMessage(1013);
			}
			return;
		} else if ("0005".equals(status)) {
			// 成功获取二、三磁道信息时， 发现该卡为IC卡时需要读IC卡
			readCardMode = '\u0004';
			DCCharUtils.showLogD(TAG, "getTrackInfoTLV...3039， 发现ic卡需要读IC卡");
		}

		track2InfoIsExist = false;
		track3InfoIsExist = false;
		t2Len = 0;
		t3Len = 0;

		// 读卡号结果
		key = "01";
		String resultStr = res.get(key);
		if (resultStr != null) {
			if (!"00".equals(resultStr)) {
				DCCharUtils.showLogD(TAG, "getTrackInfoTLV...读卡号失败");
				mSwiperListener.onError(1007,
									  new String("读卡号失败"));
				if (!isTransfering) {
					isTransfering = true;
					readCardMode = '\u0003';
					mHandler.sendEmptyMessage(1013);
				}
				return;
			}
		}

		// 随机数
		key = "04";
		resultStr = res.get(key);
		if (resultStr != null) {
			mRandomForApp = resultStr.substring(0, 8);
		}

		// 卡号
		key = "05";
		resultStr = res.get(key);
		if (resultStr != null) {
			mCardNumber = resultStr.replaceAll("F", "");

		}

		key = "07";
		resultStr = res.get(key);
		if (resultStr != null) {
			if (resultStr != null && !"00".equals(resultStr)) {
				if ("FF".equals(resultStr)) {

				} else {

				}
			}
		}

		byte[] ByteArray;

		// 二磁道长度
		key = "08";
		resultStr = res.get(key);
		if ((resultStr != null)&& (resultStr != null) && !"00".equals(resultStr) && !"FF".equals(resultStr)) {
			track2InfoIsExist = true;
			ByteArray = DCCharUtils.hexString2ByteArray(resultStr);
			String str = new String(DCCharUtils.ByteToCharArray(ByteArray));
			t2Len = str.charAt(0);
		}

		// 三磁道长度
		key = "09";
		resultStr = res.get(key);
		if ((resultStr != null) && (resultStr != null) && !"00".equals(resultStr) && !"FF".equals(resultStr)) {
			track3InfoIsExist = true;
			ByteArray = DCCharUtils.hexString2ByteArray(resultStr);
			String str = new String(DCCharUtils.ByteToCharArray(ByteArray));
			t3Len = str.charAt(0);
		}

		// 加密后的二、三磁道数据
		key = "0A";
		resultStr = res.get(key);
		mTwoMTEncData = resultStr;

		// 有效期
		key = "06";
		resultStr = res.get(key);

		if ((resultStr == null) || (resultStr.length() == 0)) {
			mSwiperListener.onError(1008,
					new String("读磁条卡有效期失败"));
			if (!isTransfering) {
				isTransfering = true;
				DCCharUtils.showLogD(TAG, "getTrackInfoTLV...读磁条卡有效期失败");
				mHandler.sendEmptyMessage(1013);
			}
			return;
		} else {
			mExpiredDate = resultStr; // 卡有效期
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!getPinBlock()) {
					isTransfering = false;
					return;
				}

				mHandler.sendEmptyMessage(1049);
			}
		}).start();
	}

	/**
	 * mac计算结果返回
	 */
	private void dealMacTLV(Map<String, String> res) {
		DCCharUtils.showLogD(TAG, "dealMacTLV...");
		int encryptMode = 0;

		String key = "0000";
		String status = res.get(key);

		if ("0001".equals(status)) {
			mSwiperListener.onError(1005, new String("发送数据失败"));
			return;
		} else if ("0002".equals(status)) {
			mSwiperListener.onTimeout();
			return;
		}

		key = "01";
		String mac = res.get(key);
		if (mac != null) {
			mcuMac = mac;

			if ((mcuMac == null) || ("".equals(mcuMac))) {
				mSwiperListener.onDecodeError();
				return;
			}

			String macHex = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray(mcuMac));
			DCCharUtils.showLogD(TAG, "mcuMac::" + macHex);
			switch (readCardMode) {
			case '\u0001':
				encryptMode = 0;
				break;

			case '\u0002':
			case '\u0005':
				encryptMode = 1;
				break;

			case '\u0004':
				encryptMode = 2;
				break;

			default:
				encryptMode = 0;
				break;
			}

			DCCharUtils.showLogD(TAG, "dealMacTLV>>>readCardMode::" + readCardMode);

			int chipMode = 100000;
			if (readCardMode == '\u0001') {
				// 磁条卡
				chipMode = 100101;
			}
			if (readCardMode == '\u0002') {
				// 插入ic卡
				chipMode = 100102;
			}

			if (readCardMode == '\u0005') {
				// 非接卡
				chipMode = 100103;
			}

			final int fEncryptMode = encryptMode;
			final int fChipMode = chipMode;
			final String fMacHex = macHex;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String info = get59();

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mSwiperListener.onDecodeCompleted(new String(""),
									   new String(mDSN + mKSN),
									   mTwoMTEncData,
									   0,
									   t2Len,
									   t3Len,
									   mRandomForApp,
									   mCardNumber == null ? "" : mCardNumber.replaceAll("F", ""),
									   mExpiredDate,
									   mCardOwnerNameStr,
									   Integer.toString(fEncryptMode),
									   fMacHex,
									   mEncDataStr,
									   fEncryptMode == 0 ? false : true,
									   CDcSwiperController.this.pinBlock,
									   Integer.toString(fChipMode),
									   info);
						}
					});
				}
			}).start();
		}
	}

	private void dealOpenDevice(Map<String, String> res) {
		DCCharUtils.showLogD(TAG, "dealOpenDevice...");

		String key = "0000";
		String status = res.get(key);

		if ("0001".equals(status)) {
			mSwiperListener.onError(1005, new String("发送数据失败"));
			return;
		} else if ("0002".equals(status)) {
			mSwiperListener.onTimeout();
			return;
		} else if ("0006".equals(status)) {
			DCCharUtils.showLogD(TAG, "dealOpenDevice...取消交易");
			mSwiperListener.onTradeCancel();
			return;
		}

		key = "01";

		String resultStr = res.get(key);
		if (resultStr == null) {
			return;
		}

		if (resultStr.charAt(0) == 0x02) { // ic 插卡中
			if (isTransfering) {
				return;
			}

			mSwiperListener.onDetectIcc();

			isTransfering = true;
			readCardMode = '\u0002';
			mHandler.sendEmptyMessage(1025);
		} else if (resultStr.charAt(0) == 0x01) { // 磁卡 刷卡中
			mSwiperListener.onDetectTrack();

			if (isTransfering) {
				return;
			}

			isTransfering = true;
			readCardMode = '\u0001';
			mHandler.sendEmptyMessage(1021);
		} else if (resultStr.charAt(0) == 0x03) { // 非接卡
			if (isTransfering) {
				return;
			}

			isTransfering = true;
			readCardMode = '\u0005';
			mHandler.sendEmptyMessage(1064);
		} else if (resultStr.charAt(0) == 0x04) {
			if (isTransfering) {
				return;
			}
			isTransfering = false;
			mSwiperListener.onTradeCancel();
		}
	}

	private void cancleTrade() {
		mHandler.sendEmptyMessage(1023);
	}

	private void cancleTrade_onlySend() {
		mHandler.sendEmptyMessage(1063);
	}

	/** 获取59域 **/
	private String get59() {
		String info = "";
		try {
			String init = getDeviceInfoData().get("0C");
			if (Global.isEmpty(init)) {
				return info;
			}
			DCCharUtils.showLogD(TAG, "get59 ......");
			Map<String, String> resMap = mBlueManager.get59();
			if (!checkError(resMap.get("0000"))) {
				return info;
			}

			info = resMap.get("01");
			if (info != null) {
				String tag = "04" + "02";
				String infoLength = DCCharUtils.showResult16Str("03".getBytes());
				info = tag + infoLength;
				tag = "05";
				String info_length = Global.strLenToBCDString(resMap.get("01"), 2);
				String infoValue = DCCharUtils.showResult16Str(resMap.get("01")
						.getBytes());
				info += tag + info_length + infoValue;
				tag = "06";
				info_length = Global.strLenToBCDString(resMap.get("02"), 2);
				infoValue = DCCharUtils.showResult16Str(resMap.get("02")
						.getBytes());
				info += tag + info_length + infoValue;
				tag = "07";
				info_length = Global.strLenToBCDString(resMap.get("03"), 2);
				infoValue = DCCharUtils.showResult16Str(resMap.get("03")
						.getBytes());
				info += tag + info_length + infoValue;
				tag = "0808";
				infoValue = DCCharUtils.showResult16Str("200200  "
						.getBytes());
				info += tag + infoValue;
				info_length = Global.strLenToBCDString(info, 3);
				tag = "5049";
				info_length = DCCharUtils.showResult16Str(info_length
						.getBytes());
				info = tag + info_length + info;
			}
			DCCharUtils.showLogI("BlueManager", "59-------"
					+ DCCharUtils.showResult16Str(info.getBytes()));
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public void check21(final IResult callback) {
		DCCharUtils.showLogD(TAG, "enter checkRefresh ......");

		if (checkPOSStatus()) {
			return;
		}

		isTransfering = true;

		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... args) {
				Map<String, String> resMap = getDeviceInfoData();
				String sn = "";
				String platFormID = ""; // 设备平台ID
				String randomNum = ""; // 认证随机数
				String encCardKey = "";

				if (resMap != null) {
					sn = resMap.get("07");// sn
					platFormID = resMap.get("0E");// 设备平台ID
					if (!Global.isEmpty(platFormID)) {
						platFormID = platFormID.substring(0, 4);
					}
				}
				Map<String, String> re59 = mBlueManager.get59();
				if (resMap != null) {
					randomNum = re59.get("0E");// 认证随机数
					encCardKey = re59.get("07");
				}

				Map<String, String> map = new HashMap<String, String>();
				map.put("sn", sn);
				map.put("platformId", platFormID);
				map.put("randomNum", randomNum);
				map.put("encTerminal", encCardKey);
				String resJson = ServiceImp.getInstance().onCheck21(mContext,map);

				UpGradeEntity entity = new UpGradeEntity(resJson);
				if (Global.isEmpty(entity.getCode())) {
					return resJson;
				}
				return entity;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				isTransfering = false;
				if (result == null) {
					callback.onFail("104");
				} else if (result instanceof String) {
					if (!checkRes(result.toString(), callback)) {
						return;
					}
				} else if (result instanceof UpGradeEntity) {
					UpGradeEntity entity = (UpGradeEntity) result;
					if (!"10000".equals(entity.getCode())) {
						callback.onFail(entity.getCode());
						return;
					} else {
						callback.onSuccess();
					}
				}
			}
		}.execute();
	}

	// ////////////////////////// public 公开接口 //////////////////////////////

	/**
	 * 是否连接
	 * 
	 * @return true：连接， false、未连接
	 */
	public boolean isConnected() {
		if (mBlueManager != null) {
			return mBlueManager.isConnected();
		} else {
			return false;
		}
	}

	public void connectBluetoothDevice(int connectionMode, String address) {
		if ((address == null) || (address.compareTo("") == 0)) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}

		if (connectionMode == 0) {
			mSwiperListener.onError(1001, new String("参数错误"));
		} else {
			if (!isTransfering) {
				isTransfering = true;
				mSwiperListener.onBluetoothBounding();
				mBlueManager.startConnect(address, connectionMode);
			}
		}
	}

	/**
	 * 检测读卡器设备是否连接。
	 */
	public boolean isDevicePresent() {
		return mBlueManager.isConnected();
	}

	public void disconnectBT() {
		mBlueManager.disconnectDevice();
	}

	/**
	 * 设置交易参数。
	 * 
	 * @param transactionType
	 *            传入交易类型，消费or查询
	 */
	public void setAmount(String amount, String cashbackAmount, String currencyCode, CTransType transactionType) {
		// 若交易类型为消费且交易金额为空
		if (transactionType == CTransType.TRADE && (amount == null || amount.compareTo("") == 0)) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}
		if (transactionType == CTransType.NONE) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}
		mAmount = amount;
		mAmountDescribe = cashbackAmount;
		mCurrencyCode = currencyCode;
		mTransactionType = transactionType;

		mSwiperListener.onError(0, new String("操作成功"));
	}

	public void setInPutAble(boolean inPutAble) {
		this.inPutAble = inPutAble;
	}

	/**
	 * 停止刷卡
	 */
	public void stopCSwiper() {
		if (isStartCSwipe)
		{
			cancleTrade_onlySend();
		} else {
			isCancleTrade = true;
		}
	}

	/**
	 * 开始刷卡。
	 * 
	 * @param mode
	 *            刷卡方式
	 * @param random
	 *            刷卡随机数，3字节
	 * @param append
	 *            用于Mac计算的数据，16字节
	 * @param timeout
	 *            刷卡超时时间
	 */
	public void startCSwiper(int mode, byte[] random, byte[] append, int timeout) {
		if (random.length != 3) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}
		if (append.length != 16) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}
		if (mTransactionType == CTransType.NONE) {
			mSwiperListener.onError(1002, new String("没有设置交易类型"));
			return;
		}
		if (mKSN.compareTo("") == 0 || mKSN == null) {
			mSwiperListener.onError(1003, new String("没有执行函数getCSwiperKsn"));
			return;
		}
		if (mDSN.compareTo("") == 0 || mDSN == null) {
			mSwiperListener.onError(1003, new String("没有执行函数getCSwiperKsn"));
			return;
		} else {
			// 超时时间
			mSwipeTimeOut = timeout;

			// 随机数
			mRandom = new byte[random.length];
			// 用于Mac计算的数据
			mAppendData = new byte[append.length];
			System.arraycopy(random, 0, mRandom, 0, random.length);
			System.arraycopy(append, 0, mAppendData, 0, append.length);

			mSwipeTimeOut = timeout;

			// 设置交易类型
			if (mTransactionType == CTransType.TRADE) {
				tradeType = 2; // 消费
			} else if (mTransactionType == CTransType.QUERY) {
				tradeType = 4; // 查询
			} else {
				mSwiperListener.onError(1001, new String("参数错误"));
				return;
			}

			if (!isTransfering) {
				isTransfering = true;
				mStartCSwriper();
			}
		}
	}

	private void mStartCSwriper() {
		clearGlobalData();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 设置读卡方式并开始刷卡
				readCardMode = '\u0003';
				mHandler.sendEmptyMessage(1013);
			}
		}).start();
	}

	/** 清理所有数据 */
	private void clearGlobalData() {
		t2Len = 0;
		t3Len = 0;

		mCardNumber = null;
		mcuMac = null;
		mPbocTwoTlv = null;
		mRandomForApp = null;
		mExpiredDate = null;
		mEncDataStr = null;
		mCardOwnerNameStr = null;
		mTwoMTEncData = null;
	}

	/**
	 * 重启读卡器，当前为空实现。
	 */
	public void restartCSwiper() {
	}

	/**
	 * 获取设备KSN，同时读取设备信息。
	 */
	public String getCSwiperKsn() {
		// 开启子线程
		isTransfering = true;
		Thread transferThread = new Thread(new Runnable() {
			@Override
			public void run() {
				resMap = mBlueManager.getDeviceInfo();
				isTransfering = false;

				// 设备信息处理
				dealDeviceInfo(resMap);
			}
		});

		transferThread.start();

		try {
			transferThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		isTransfering = false;

		mSwiperListener.onGetKsnCompleted(mKSN);

		return mKSN;
	}

	/**
	 * 发送联机处理结果，进行pboc二次交易。
	 * 
	 * @param pbocTwoTlv
	 *            pboc二次交易数据
	 */
	public void sendOnlineProcessResult(String pbocTwoTlv) {
		if (pbocTwoTlv == null || pbocTwoTlv.compareTo("") == 0) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}

		mPbocTwoTlv = pbocTwoTlv;

		if (!isTransfering) {
			isTransfering = true;
			mHandler.sendEmptyMessage(1027);
		}
	}

	/**
	 * 检查固件是否需要升级。
	 */
	public void checkRefresh(IResult callback) {
		DCCharUtils.showLogD(TAG, "enter checkRefresh ......");

		if (checkPOSStatus()) {
			return;
		}

		isTransfering = true;
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				Map<String, String> resMap = mBlueManager.get1F01();
				if (!checkError(resMap.get("0000"))) {
					return false;
				}

				String version = "";

				String currentSN = SharedFile.getStringData(mContext, "SN");

				String result;

				if (!Global.isEmpty(currentSN) && (currentSN.equals(resMap.get("01")))) {
					result = SharedFile.getStringData(mContext, "UPGRADE");
				} else {
					Map<String, String> map = new HashMap<String, String>();
					map.put("sn", resMap.get("01"));
					map.put("encDeviceInf", resMap.get("02"));
					map.put("encTkey", resMap.get("03"));
					result = ServiceImp.getInstance().onUpgrade(mContext, map);
				}

				UpGradeEntity entity = new UpGradeEntity(result);

				if (Global.isEmpty(entity.getCode())) {
					return result;
				}

				if (!"10000".equals(entity.getCode())) {
					return entity;
				}

				if (!Global.isEmpty(entity.getEncFirmwareData()) && entity.digestSHA()) {
					if (!Global.isEmpty(entity.getVersion())) {
						if (!entity.getVersion().equals(resMap.get("04"))) {
							// 固件版本不一致
							SharedFile.putStringData(mContext, "VERSION", entity.getVersion());
							SharedFile.putStringData(mContext, "UPGRADE", result);
							SharedFile.putStringData(mContext, "SN",
													       resMap.get("01"));

							return entity;
						} else {
							// 版本一致
							version = "103";
						}
					} else {
						version = "103";
					}
				} else {
					version = "103";
				}
				return version;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				isTransfering = false;
				if (result == null) {
					callback.onFail(
							"104");
				} else if (result instanceof Boolean) {
					if ((Boolean) result == false) {
						return;
					}
					SharedFile.clear(mContext);
				} else if (result instanceof String) {
					if (!checkRes(result.toString(), callback)) {

						return;
					}
					SharedFile.clear(mContext);
				} else if (result instanceof UpGradeEntity) {
					UpGradeEntity entity = (UpGradeEntity) result;
					if (!"10000".equals(entity.getCode())) {
						SharedFile.clear(mContext);
						callback.onFail(entity.getCode());
						return;
					} else {
						callback.onSuccess();
					}
				} else {
					SharedFile.clear(mContext);
				}
			}
		}.execute();
	}

	/**
	 * 发送升级信息[数据包]
	 */
	public void sendData(final IResult callback) {
		DCCharUtils.showLogD(TAG, "enter sendData ......");

		if (checkPOSStatus()) {
			return;
		}

		isTransfering = true;
		new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				UpGradeEntity entity;
				String saveInfo = SharedFile.getStringData(mContext, "UPGRADE");
				entity = new UpGradeEntity(saveInfo);

				String hexString = entity.getEncFirmwareData();

				// 先发送固件请求
				Map<String, String> resMap = mBlueManager.get1F02(entity.getEncFirmwareData().length() / 2, entity.getDataLength(),
						entity.getSignData(), entity.getVersion(), entity.getFileSHA1());
				if (!checkError(resMap.get("0000"))) {
					SharedFile.clear(mContext);
					return resMap;
				}
				// 再发送固件内容包
				int packetLen = 1024;
				int fileLen = hexString.length();
				int allLen = hexString.length() / 2;

				publishProgress(0, allLen);
				int filePackageCount;
				if (fileLen % packetLen > 0) {
					filePackageCount = fileLen / packetLen + 1;
				} else {
					filePackageCount = fileLen / packetLen;
				}

				resMap = null;
				for (int index = 0; index < filePackageCount; index++) {
					resMap = sendChunk(packetLen, hexString, index);
					String status = resMap.get("0000");
					if ("0000".equals(status)) {
						if ((index + 1) * packetLen < hexString.length()) {
							publishProgress((index + 1) * packetLen / 2, allLen);
						} else {
							publishProgress(allLen, allLen);
						}
						DCCharUtils.showLog(TAG, "------------" + index);
					} else if ("3045".equals(status)) {
						// 重发当前数据包
						index--;
					} else {
						if (checkError(resMap.get("0000"))) {

						}
						return resMap;
					}
				}

				return resMap;
			}

			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
				callback.onProgress(Integer.parseInt(values[0].toString()), Integer.parseInt(values[1].toString()));
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				isTransfering = false;
				if (result instanceof Map) {
					reportSendResult((Map<String, String>) result, callback);
				}
			}

			private Map<String, String> sendChunk(int packetLen, String hexString, int index) {
				if (hexString.length() > (index + 1) * packetLen) {
					return mBlueManager.sendBinData(hexString.substring(index * packetLen,
							(index + 1) * packetLen));

				} else {
					return mBlueManager.sendBinData(hexString.substring(index * packetLen,
							hexString.length()));
				}
			}

			private void reportSendResult(Map<String, String> resMap, final IResult callback) {
				String resultCode = resMap.get("0000");
				String resultStatus = "";
				final Map<String, String> map = new HashMap<String, String>();
				switch (resultCode) {
					case "0007":
						resultStatus = "10001";
						break;
					case "4130":
						resultStatus = "10002";
						break;
					case "4131":
						resultStatus = "10003";
						break;
					case "4132":
						resultStatus = "10004";
						break;
					case "4133":
						resultStatus = "10005";
						break;
					case "4134":
						resultStatus = "10006";
						break;
					case "4135":
						resultStatus = "10007";
						break;
				}
				map.put("sn", SharedFile.getStringData(mContext, "SN"));
				map.put("isEnc", "0");
				map.put("encTkey", "");
				map.put("result", resultStatus);
				if ("0000".equals(resultCode)) {
					map.put("result", resMap.get("02"));
					map.put("encTkey", resMap.get("03"));
					map.put("isEnc", "1");
					callback.onSuccess();
					SharedFile.clear(mContext);
				} else {
					callback.onFail(resultCode);
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						ServiceImp.getInstance().onNotify(mContext, map);
					}
				}).start();
			}

		}.execute();
	}
	private boolean checkPOSStatus() {
		if (!isConnected()) {
			mSwiperListener.onError(1016, new String("请先连接设备"));
			return true;
		} else if (isTransfering) {
			mSwiperListener.onError(1016, new String("设备正在通信"));
			return true;
		}
		return false;
	}

	private boolean checkError(String status) {
		if ("0001".equals(status)) {
			errorHandler.sendEmptyMessage(0);
			return false;
		}
		if ("0002".equals(status)) {
			errorHandler.sendEmptyMessage(1);
			return false;
		}
		if ("0003".equals(status)) {
			errorHandler.sendEmptyMessage(2);
			return false;
		}
		if ("0008".equals(status)) {
			return false;
		}
		if ("0000".equals(status)) {
			return true;
		}
		return false;
	}

	private boolean checkRes(String res, IResult callback) {
		if (Global.isEmpty(res + "")) {
			callback.onFail("101");
			return false;
		}
		switch (res.toString()) {
		case "100":
		case "102":
		case "103":
		case "500":
			callback.onFail(res.toString());
			SharedFile.clear(mContext);
			return false;
		default:
			break;
		}
		return true;
	}

	private boolean getPinBlock() {
		pinBlock = "";

		if (inPutAble) {
			// 获取密码
			Map<String, String> resMap = mBlueManager.getPinBlock(30,
					readCardMode, tradeType, mAmount);
			String key = "01";
			String resultStr = resMap.get(key);
			if (resultStr == null) {
				mSwiperListener.onError(1005, new String(
						"获取密码失败" + resMap.get("0000")));
				return false;
			} else if (resultStr.equals("00")) {
				mSwiperListener.onTradeCancel();
				return false;
			} else {
				pinBlock = resMap.get("02"); // 密码
			}
		}

		return true;
	}
}
