/*
 * Drives a card-reader device over Bluetooth through BlueManager and turns its tag-keyed replies
 * into CSwiperStateChangedListener callbacks. Public calls check state, set the shared
 * isTransfering busy flag and hand work to a handler message, a worker thread or an execute()
 * task. Reply maps then come back into the deal* methods, where the "0000" status and other tags
 * are read. Those methods fill the card fields (card number, track lengths, encrypted data,
 * expiry) that dealMacTLV finally reports through onDecodeCompleted. getCSwiperKsn must fill mKSN
 * and mDSN, and setAmount must set a transaction type, before startCSwiper is accepted.
 */
package com.zaldalia.p27.lib.swiper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import com.zaldalia.p27.lib.inter.BlueStateListener;
import com.zaldalia.p27.lib.inter.IResult;
import com.zaldalia.p27.lib.model.BlueManager;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.Global;
import com.zaldalia.p27.lib.util.SharedFile;

import java.util.Map;

public class CDcSwiperController {

	private String tempStr;
	private  final String TAG = "CDcSwiperControll";
	int mSwipeTimeOut = 0;
	/**
	 * Card mode for the current read: 0x01 after a magnetic track is detected, 0x02 for an IC
	 * card, 0x05 when the device reports code 0x03, 0x04 after track status "0005", and 0x03 as
	 * the start and reset value.
	 */
	char readCardMode = 0x03;
	/**
	 * Busy flag shared by every entry point: set before work is handed off, and while it is set
	 * new requests are refused or silently dropped.
	 */
	boolean isTransfering = false;
	Map<String, String> resMap = null;
	private boolean isInit = false;
	private String mKSN = "";
	private String mDSN = "";
	private boolean track2InfoIsExist = false;
	private boolean track3InfoIsExist = false;
	private String track2Info = "";
	private String track3Info = "";
	private int t2Len = 0;
	private int t3Len = 0;
	int tradeType = 0;
	String mAmount = "";
	String mAmountDescribe = "";
	private String mCurrencyCode = "";
	private CTransType mTransactionType = CTransType.NONE;
	boolean isCancleTrade = false;
	boolean isStartCSwipe = false;// 读卡标志
	// 刷卡
	private String mCardNumber = "";
	private String mcuMac = "";
	String mPbocTwoTlv = "";
	private String mRandomForApp = "";
	private String mExpiredDate = "";
	private String mEncDataStr = null;
	private String mCardOwnerNameStr = null;
	private String mTwoMTEncData = null;
	private String pinBlock = null;
	byte[] mRandom;
	byte[] mAppendData;
	private int swipeCount = 0;

	/**
	 * Built during field setup, before the constructor body runs, so it already exists when the
	 * constructor passes it to BlueManager.
	 */
	private BlueStateListener mDeviceListener = new BlueDeviceListener(this);

	Context mContext = null;
	CSwiperStateChangedListener mSwiperListener = null;

	BlueManager mBlueManager;

	private boolean inPutAble = false;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new MainHandler(this);

	/**
	 * Receives what = 0, 1 or 2 from checkError for the status codes "0001", "0002" and "0003".
	 */
	private Handler errorHandler = new ErrorHandler(this);

	public CDcSwiperController(Context context,
			CSwiperStateChangedListener listener) {
		mContext = context;
		mSwiperListener = listener;
		mBlueManager = BlueManager.creatBlueManager(mContext, mDeviceListener);

	}

	final void cancleTrade() {
		mHandler.sendEmptyMessage(1023);
	}

	private void cancleTrade_onlySend() {
		mHandler.sendEmptyMessage(1063);
	}

	/**
	 * Maps a reply status to success: only "0000" returns true. "0001" to "0003" also post what 0
	 * to 2 on errorHandler, while "0008", null and any other code return false with nothing
	 * posted.
	 */
	final boolean checkError(String flag) {
		// 0001:发送数据失败
		if ("0001".equals(flag)) {
			errorHandler.sendEmptyMessage(0);
			return false;
		}
		// 0002:接收超时
		else if ("0002".equals(flag)) {
			errorHandler.sendEmptyMessage(1);
			return false;
		}
		// 0003:返回错误包
		else if ("0003".equals(flag)) {
			errorHandler.sendEmptyMessage(2);
			return false;
		}
		else if ("0008".equals(flag)) {
			return false;
		}
		// 0000:返回正确包
		else if ("0000".equals(flag)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true, after reporting error 1016, when the caller must stop because the device is
	 * not connected or is already busy.
	 */
	private boolean checkPOSStatus() {
		if (!isConnected()) {
			String str = new String("请先连接设备");
			mSwiperListener.onError(1016, str);
			return true;
		} else if (isTransfering) {
			String str = new String("设备正在通信");
			mSwiperListener.onError(1016, str);
			return true;
		}
		return false;
	}

	/**
	 * Any other non-empty code, for example "200", passes. An empty code fails with "101" and
	 * leaves SharedFile intact.
	 */
	final boolean checkRes(String res, IResult result) {
		if (Global.isEmpty(res + "")) {
			result.onFail("101");
			return false;
		}
		switch (res.toString()) {
		// Codes 100, 102, 103 and 500 each report the code and clear the SharedFile data before
		// failing.
		case "100":
			result.onFail(res.toString());
			SharedFile.clear(mContext);
			return false;
		case "102":
			result.onFail(res.toString());
			SharedFile.clear(mContext);
			return false;
		case "103":
			result.onFail(res.toString());
			SharedFile.clear(mContext);
			return false;
		case "500":
			result.onFail(res.toString());
			SharedFile.clear(mContext);
			return false;
		}
		return true;
	}

	/**
	 * Resets per-swipe card data only; mKSN, mDSN, pinBlock and the track-exists flags are left as
	 * they are.
	 */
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

	final void dealDeviceInfo(Map<String, String> map) {
		DCCharUtils.showLogD(TAG, "dealDeviceInfo...");
		String MACTLV_flag = "";
		MACTLV_flag = map.get("0000");
		if ("0001".equals(MACTLV_flag)) {
			String str = new String("发送数据失败");
			mSwiperListener.onError(1005, str);
			return;
		} else if ("0002".equals(MACTLV_flag)) {
			mSwiperListener.onTimeout();
			return;
		}
		// Tag 01 gives the device serial and tag 07 the KSN; startCSwiper requires both to be
		// non-empty.
		String str = map.get("01");
		if (str != null) {
			if (str != null && str.length() > 0) {
				mDSN = str;
			}
		}
		str = map.get("02");
		if (str != null) {
			// A first char of 0x00 in tag 02 marks the device as initialised. If tag 02 is absent,
			// isInit keeps its earlier value.
			if (str.charAt(0) == 0x00) {
				isInit = true;
			} else {
				isInit = false;
				str = new String("没有个人化设备");
				mSwiperListener.onError(1004, str);
				// 流程结束
				return;
			}
		}
		str = map.get("07");
		if (str != null) {
			mKSN = str;
		}
		str = map.get("0B");
		// A tag 0B value whose length is not 2 ends the method before any success is reported.
		if (str != null) {
			if (str.length() != 2) {
				return;
			}
		}
		// 已经是个人化了
		if (isInit) {
			str = new String("操作成功");
			mSwiperListener.onError(0, str);
			return;
		}
	}

	final void dealMacTLV(Map<String, String> map) {
		DCCharUtils.showLogD(TAG, "dealMacTLV...");

		String MACTLV_flag = "";
		MACTLV_flag = map.get("0000");
		if ("0001".equals(MACTLV_flag)) {
			String str = new String("发送数据失败");
			mSwiperListener.onError(1005, str);
		} else if ("0002".equals(MACTLV_flag)) {
			mSwiperListener.onTimeout();
		} else {
			String macStr = map.get("01");
			if (macStr != null) {
				this.mcuMac = macStr;
				if (this.mcuMac != null && !"".equals(this.mcuMac)) {
					String macString = DCCharUtils
							.showResult16Str(DCCharUtils
									.StringToByteArray(this.mcuMac));
					DCCharUtils.showLogD(TAG, "mcuMac::" + macString);
					// state is 1 for IC reads (mode 0x02 or 0x05), 2 for mode 0x04 and 0
					// otherwise. It is sent both as a string and as the boolean state != 0.
					int state = 0;
					switch (this.readCardMode) {
					case 0x01:
						break;
					case 0x02:
					case 0x05:
						state = 1;
						break;
					case 0x04:
						state = 2;
						break;
					default:
						break;
					}
					DCCharUtils.showLogD(TAG,"dealMacTLV>>>readCardMode::"+this.readCardMode);
					// Worked cases: mode 0x01 gives 100101, 0x02 gives 100102, 0x05 gives 100103,
					// and 0x04 or 0x03 stay at 100000.
					int resultCode = (this.readCardMode == 0x01 ? 100101: 100000);
					resultCode = (this.readCardMode == 0x02 ? 100102: resultCode);
					resultCode =(this.readCardMode == 0x05 ? 100103: resultCode);
					String field59 = get59();
					// The KSN argument is the device serial followed by the KSN, and fill
					// characters are removed from the card number, so "6222F" becomes "6222".
					mSwiperListener.onDecodeCompleted(
							new String(""),
							new String(mDSN + mKSN), // ksn
							mTwoMTEncData,// 2磁道加密数据
							0,
							t2Len,
							t3Len, // 3磁道长度
							mRandomForApp, mCardNumber != null ? mCardNumber.replaceAll("F", "") : "", // 卡号
							mExpiredDate, mCardOwnerNameStr, Integer
									.toString(state), macString, mEncDataStr,
							state != 0 ? true : false, pinBlock,
							new StringBuilder(String.valueOf(resultCode)).toString(),
							field59);
				} else {
					mSwiperListener.onDecodeError();
				}
			}
		}
	}

	/**
	 * Handles the card-detect reply. The first char of tag 01 picks the card kind, sets
	 * readCardMode and posts the handler message for that read path.
	 */
	final void dealOpenDevice(Map<String, String> map) {
		DCCharUtils.showLogD(TAG, "dealOpenDevice...");
		String MACTLV_flag = "";
		MACTLV_flag = map.get("0000");
		if ("0001".equals(MACTLV_flag)) {
			String str = new String("发送数据失败");
			mSwiperListener.onError(1005, str);
		}
		// 0002:接收超时
		else if ("0002".equals(MACTLV_flag)) {
			mSwiperListener.onTimeout();
		}
		// 0006:取消交易
		else if (!"0006".equals(MACTLV_flag)) {
			String str = map.get("01");
			if (str == null) {
				return;
			}
			if (str.charAt(0) == 0x02) {
				// 正在处理别的事务，立即返回
				if (isTransfering) {
					return;
				}
				mSwiperListener.onDetectIcc();
				isTransfering = true;
				this.readCardMode = 0x02;
				mHandler.sendEmptyMessage(1025);
				return;
			} else if (str.charAt(0) == 0x01) {

				// Track detection is reported before the busy check, so the listener hears of it
				// even when the read itself is dropped.
				mSwiperListener.onDetectTrack();

				// 正在处理别的事务，立即返回
				if (isTransfering) {
					return;
				}
				isTransfering = true;
				this.readCardMode = 0x01;// 底层直接检测的卡类型
				mHandler.sendEmptyMessage(1021);
				return;
			} else if (str.charAt(0) == 0x03) {

				// 正在处理别的事务，立即返回
				if (isTransfering) {
					return;
				}
				isTransfering = true;
				this.readCardMode = 0x05;// 底层直接检测的卡类型
				mHandler.sendEmptyMessage(1064);
				return;

			} else if (str.charAt(0) == 0x04) {
				if (isTransfering) {
					return;
				}
				isTransfering = false;
			} else {
				return;
			}
			mSwiperListener.onTradeCancel();
		} else {
			DCCharUtils.showLogD(TAG, "dealOpenDevice...取消交易");
			mSwiperListener.onTradeCancel();
		}
	}

	final void dealPBOCTransTLV(Map<String, String> map) {
		DCCharUtils.showLogD(TAG, "dealPBOCTransTLV...");
		String MACTLV_flag = "";
		MACTLV_flag = map.get("0000");
		if ("0001".equals(MACTLV_flag)) {
			String str = new String("发送数据失败");
			mSwiperListener.onError(1005, str);
		}
		// 0002:接收超时
		else if ("0002".equals(MACTLV_flag)) {
			mSwiperListener.onTimeout();
		}
		// 0003:卡操作异常
		else if ("0003".equals(MACTLV_flag)) {
			String str = new String("卡操作异常");
			mSwiperListener.onError(1007, str);
			// The busy flag is set before posting 1013, so repeated errors post that message only
			// once.
			if (!isTransfering) {
				isTransfering = true;
				mHandler.sendEmptyMessage(1013);
			}
		} else {
			String str = map.get("57");
			if (str != null) {
				track2InfoIsExist = true;
				this.track2Info = str.replaceAll("F", "");
			}
			str = map.get("5A");
				if (str != null) {
					// The card number from tag 5A is later replaced by the "cardSN" entry.
					this.mCardNumber = str.replaceAll("F", "");
						if (this.mCardNumber != null) {
							if ("".equals(this.mCardNumber)) {
							}
						}
					}
				// tag == DF75
				str = map.get("DF75");
				if (str != null) {
					// DF75 values "09" and "03" pass silently; "02" reports 1013, "05" reports
					// 1014 and any other value 1015. After reporting, the method still collects
					// the fields and starts the worker.
					if (!("09".equals(str)) && !("03".equals(str))) {
						// 0x02 终止交易
						if ("02".equals(str)) {
							str = new String("交易终止");
							mSwiperListener.onError(1013, str);
						}
						else if ("05".equals(str)) {
							str = new String("服务禁止");
							mSwiperListener.onError(1014, str);
						} else {
							str = new String("交易失败");
							mSwiperListener.onError(1015, str);
						}

					}
				}

				mEncDataStr = map.get("encData");
				mRandomForApp = map.get("random");
				mCardOwnerNameStr = map.get("cardOwnerName");
				mExpiredDate = map.get("expiredDate");
				if (mExpiredDate == null || mExpiredDate.length() == 0) {
					DCCharUtils.showLogE(TAG,"dealPBOCTransTLV...get(expiredDate) is null");
				}
				mTwoMTEncData = map.get("twoMTEncData");
				if (mTwoMTEncData == null || mTwoMTEncData.length() == 0) {
					DCCharUtils.showLogE(TAG,"dealPBOCTransTLV...get(twoMTEncData) is null");
				}
				// Two hex characters make one byte, so a 48-character value gives t2Len 24, and a
				// missing value gives 0.
				this.t2Len = mTwoMTEncData != null ? mTwoMTEncData.length() / 2 : 0;
				this.mCardNumber = map.get("cardSN");
				if (mCardNumber == null || mCardNumber.length() == 0) {
					DCCharUtils.showLogE(TAG,"dealPBOCTransTLV...get(cardSN) is null");
				}
				Thread thread = new Thread(new TransTlvRunnable(this));
				thread.start();
		}
	}

	final void dealPBOCTransTwoTLV(Map<String, String> map) {
		DCCharUtils.showLogD(TAG, "dealPBOCTransTwoTLV...");
		String MACTLV_flag = "";
		MACTLV_flag = map.get("0000");
		// 0001:发送数据失败
		if ("0001".equals(MACTLV_flag)) {
			String str = new String("发送数据失败");
			mSwiperListener.onError(1005, str);
		}
		// 0002:接收超时
		else if ("0002".equals(MACTLV_flag)) {
			mSwiperListener.onTimeout();
		} else {
			// 读DF75
			String str = map.get("DF75");
			if (str == null) {
				return;
			}
			// 0x01 正常交易
			if (str.charAt(0) == 0x01) {
				mSwiperListener.onICResponse(1 - 1, null, null);
			} else if (str.charAt(0) == 0x02) {
				mSwiperListener.onICResponse(2 - 1, null, null);
			}
			// 0x04 拒绝交易
			else if (str.charAt(0) == 0x04) {
				str = new String("交易拒绝");
				mSwiperListener.onError(1010, str);
			}
			// 0x05 禁止服务
			else if (str.charAt(0) == 0x05) {
				str = new String("服务不允许");
				mSwiperListener.onError(1011, str);
			} else {
				str = new String("交易异常");
				mSwiperListener.onError(1012, str);
			}
		}
	}

	/**
	 * Builds the field-59 TLV string from the device's get59 reply. It returns "" when device info
	 * has no tag 0C, when the reply status is not "0000", or when any exception is thrown,
	 * including one from a null device-info map.
	 */
	private String get59() {

		String mTlvData = "";
		try {
			Map<String, String> deviceInfoData = getDeviceInfoData();
			if (Global.isEmpty(deviceInfoData.get("0C"))) {
				return mTlvData;
			}
			DCCharUtils.showLogD(TAG, "get59 ......");
			Map<String, String> map = mBlueManager.get59();
			if (checkError(map.get("0000"))) {
				String cmd59_tmp = map.get("01");
				if (cmd59_tmp != null) {
					// The TLV starts with tag 04 holding "03", then tags 05, 06 and 07 from reply
					// fields 01, 02 and 03, each with a length from strLenToBCDString, then tag 08
					// with the fixed 8-byte text.
					String tlv = "0402"
							+ DCCharUtils.showResult16Str("03".getBytes());
					tlv = tlv
							+ "05"
							+ Global.strLenToBCDString(map.get("01"), 2)
							+ DCCharUtils.showResult16Str(map.get("01")
									.getBytes());
					tlv = tlv
							+ "06"
							+ Global.strLenToBCDString(map.get("02"), 2)
							+ DCCharUtils.showResult16Str(map.get("02")
									.getBytes());
					tlv = tlv
							+ "07"
							+ Global.strLenToBCDString(map.get("03"), 2)
							+ DCCharUtils.showResult16Str(map.get("03")
									.getBytes());
					tlv = tlv
							+ "0808"
							+ DCCharUtils.showResult16Str("200200  "
									.getBytes());
					// The whole TLV is wrapped under the "5049" prefix, with a 3-digit length of
					// the inner TLV.
					cmd59_tmp = "5049" + DCCharUtils.showResult16Str(Global.strLenToBCDString(tlv, 3).getBytes()) + tlv;
				}
				// without field 01 this throws and the empty result is returned
				DCCharUtils.showLogI("BlueManager", "59-------"+ DCCharUtils.showResult16Str(cmd59_tmp.getBytes()));
				mTlvData = cmd59_tmp;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mTlvData;
	}

	/**
	 * Returns the device-info reply only when its status is "0000". It returns null otherwise, and
	 * it also returns null, after reporting error 1, when the manager gives no map.
	 */
	final Map<String, String> getDeviceInfoData() {

		Map<String, String> map = null;
		try {
			DCCharUtils.showLogD(TAG, "enter getDeviceInfo ......");
			map = mBlueManager.getDeviceInfo();
			if (map == null) {
				DCCharUtils.showLogD(TAG, "getDeviceInfo...resMap is null");
				mSwiperListener.onError(1, new String("数据错误"));
				return null;
			}
			if (checkError(map.get("0000")) == true) {
			} else {
				map = null;
			}
		} catch (Exception e) {

		}
		return map;
	}

	/**
	 * When PIN input is disabled, this returns true with an empty pinBlock. Otherwise a missing
	 * tag 01 reports 1005 with the status appended, "00" means the user cancelled, and any other
	 * value takes the PIN block from tag 02.
	 */
	final boolean getPinBlock() {
		pinBlock = "";
		if (inPutAble) {
			Map<String, String> map = mBlueManager.getPinBlock(30,
					readCardMode, tradeType, mAmount);
			String myType = (String) map.get("01");
			if (myType == null) {
				String str = new String("获取密码失败" + (String) map.get("0000"));
				mSwiperListener.onError(1005, str);

				return false;
			} else if (myType.equals("00")) {
				mSwiperListener.onTradeCancel();
				return false;
			}
			pinBlock = (String) map.get("02");
		}
		return true;
	}

	final void getTrackInfoTLV(Map<String, String> map) {
		DCCharUtils.showLogD(TAG, "getTrackInfoTLV...");
		String MACTLV_flag = "";
		MACTLV_flag = map.get("0000");
		// 0001:发送数据失败
		if ("0001".equals(MACTLV_flag)) {
			String str = new String("发送数据失败");
			mSwiperListener.onError(1005, str);
		}
		// 0002:接收超时
		else if ("0002".equals(MACTLV_flag)) {
			mSwiperListener.onTimeout();
		}
		// 读磁条卡异常，返回磁条卡异常错误代码
		else if ("0003".equals(MACTLV_flag)) {
			String str = new String("磁条卡操作异常");
			mSwiperListener.onError(1006, str);
			if (!isTransfering) {
				isTransfering = true;
				this.readCardMode = 0x01;
				mHandler.sendEmptyMessage(1013);
			}
		} else {
			// Status "0005" still goes on with the track data but switches the mode to 0x04.
			if ("0005".equals(MACTLV_flag)) {
				this.readCardMode = 0x04;
				DCCharUtils.showLogD(TAG, "getTrackInfoTLV...3039， 发现ic卡需要读IC卡");
			}

			this.track2InfoIsExist = false;
			this.track3InfoIsExist = false;
			t2Len = 0;
			t3Len = 0;

			String str = map.get("01");
			// Tag 01 must be "00" or absent; any other value aborts the read and resets the mode
			// to 0x03.
			if (str != null && !"00".equals(str)) {
				DCCharUtils.showLogD(TAG, "getTrackInfoTLV...读卡号失败");
				str = new String("读卡号失败");
				mSwiperListener.onError(1007, str);
				if (!isTransfering) {
					isTransfering = true;
					this.readCardMode = 0x03;
					mHandler.sendEmptyMessage(1013);
				}
				return;
			}

			str = map.get("04");
			if (str != null) {
				// Only the first 8 characters of tag 04 are kept as the random value.
				this.mRandomForApp = str.substring(0, 8);
			}
			str = map.get("05");
			if (str != null) {
				this.mCardNumber = str.replaceAll("F", "");
			}

			str = map.get("07");
			if (str != null) {
				if ((str != null)
						&& (!("00".equals(str)) & !("FF".equals(str)))) {
				}
			}

			str = map.get("08");// 真实长度
			if (str != null) {
				if ((str != null)
						&& (!("00".equals(str)) & !("FF".equals(str)))) {
					track2InfoIsExist = true;
					char tempchar[] = DCCharUtils
							.ByteToCharArray(DCCharUtils.hexString2ByteArray(str));
					String tempstr = new String(tempchar);
					t2Len = tempstr.charAt(0);
				}
			}
			str = map.get("09");// 真实长度
			if (str != null) {
				if ((str != null)
						&& (!("00".equals(str)) & !("FF".equals(str)))) {
					track3InfoIsExist = true;

					char tempchar[] = DCCharUtils
							.ByteToCharArray(DCCharUtils.hexString2ByteArray(str));
					String tempstr = new String(tempchar);
					t3Len = tempstr.charAt(0);
				}
			}
			mTwoMTEncData = map.get("0A");

			str = map.get("06");// 读磁条卡有效期失败
			// An expiry date is required; without it the method reports 1008 and returns before
			// the worker thread starts.
			if (str == null || str.length() == 0) {
				str = new String("读磁条卡有效期失败");
				mSwiperListener.onError(1008, str);
				if (!isTransfering) {
					isTransfering = true;
					DCCharUtils.showLogD(TAG, "getTrackInfoTLV...读磁条卡有效期失败");
					mHandler.sendEmptyMessage(1013);
				}
				return;
			}
			mExpiredDate = str;
			Thread thread = new Thread(new TrackInfoRunnable(this));
			thread.start();
		}
	}

	/**
	 * Clears the previous card data before the worker thread starts, so values from an older swipe
	 * are not reported again.
	 */
	private void mStartCSwriper() {
		clearGlobalData();
		Thread thread = new Thread(new StartSwipeRunnable(this));
		thread.start();
	}

	public void check21(IResult result) {
		DCCharUtils.showLogD(TAG,"enter checkRefresh ......");
		if (checkPOSStatus()) {
			return;
		}
		// The busy flag is set before the task starts, so a second call made meanwhile fails the
		// status check.
		isTransfering = true;
		new Check21Task(this,result).execute();
	}

	public void checkRefresh(IResult result) {
		DCCharUtils.showLogD(TAG,"enter checkRefresh ......");
		if (checkPOSStatus()) {
			return;
		}
		isTransfering = true;
		new RefreshTask(this,result).execute();
	}

	public void connectBluetoothDevice(int discoveryType, String bluetoothName) {
		if (bluetoothName == null || bluetoothName.compareTo("") == 0) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}

		// discoveryType 0 is rejected. While busy, a connect request is dropped without any
		// callback.
		if (discoveryType != 0) {
			if (!isTransfering) {
				isTransfering = true;
				mSwiperListener.onBluetoothBounding();
				mBlueManager.startConnect(bluetoothName, discoveryType);
			}
		} else {
			String str = new String("参数错误");
			mSwiperListener.onError(1001, str);
		}
	}

	public void disconnectBT() {
		mBlueManager.disconnectDevice();// 调用蓝牙类
	}

	/**
	 * Blocks the calling thread until KsnRunnable finishes, then clears the busy flag and returns
	 * the current mKSN whether or not the read succeeded.
	 */
	public String getCSwiperKsn() {
		isTransfering = true;
		Thread thread = new Thread(new KsnRunnable(this));
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		isTransfering = false;
		mSwiperListener.onGetKsnCompleted(mKSN);
		return mKSN;
	}

	public boolean isConnected() {
		return mBlueManager != null ? mBlueManager.isConnected() : false;
	}

	public boolean isDevicePresent() {
		return mBlueManager.isConnected();
	}

	public void restartCSwiper() {
	}

	public void sendData(final IResult result) {
		DCCharUtils.showLogD(TAG, "enter sendData ......");
		if (checkPOSStatus()) {
			return;
		}
		isTransfering = true;
		new ResultUploadTask(this,result).execute();
	}

	public void sendOnlineProcessResult(String resultTLV) {
		if (resultTLV == null || resultTLV.compareTo("") == 0) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}

		// The TLV is stored before message 1027 is posted, so the handler reads the new value.
		// While busy, the TLV is stored but no message is sent.
		this.mPbocTwoTlv = resultTLV;// PBOC交易2中的TLV

		if (!isTransfering) {
			isTransfering = true;
			mHandler.sendEmptyMessage(1027);
		}
	}

	public void setAmount(String amount, String amount_describe, String cur,
			CTransType type) {
		// Only TRADE needs a non-empty amount; QUERY accepts any amount, and NONE is always
		// rejected.
		if (type == CTransType.TRADE && (amount == null || amount.compareTo("") == 0)) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		} else if (type == CTransType.NONE) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}

		this.mAmount = amount;
		this.mAmountDescribe = amount_describe;
		this.mCurrencyCode = cur;
		this.mTransactionType = type;
		String str = new String("操作成功");
		// Success is reported through onError with code 0.
		mSwiperListener.onError(0, str);
	}

	public void setInPutAble(boolean inPutAble) {
		this.inPutAble = inPutAble;
	}

	/**
	 * Checks run in this order: a 3-byte UI type, a 16-byte random number, a set transaction type,
	 * then a non-empty KSN and device serial.
	 */
	public void startCSwiper(int multiCards, byte[] cSwiperUiType,
			byte[] randomNumber, int time) {
		if (cSwiperUiType.length != 3) {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}
		if (randomNumber.length != 16) {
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
		}

		this.mSwipeTimeOut = time;
		mRandom = new byte[cSwiperUiType.length];
		mAppendData = new byte[randomNumber.length];
		System.arraycopy(cSwiperUiType, 0, mRandom, 0, cSwiperUiType.length);
		System.arraycopy(randomNumber, 0, mAppendData, 0, randomNumber.length);
		this.mSwipeTimeOut = time;
		// TRADE sends trade type 0x02 and QUERY sends 0x04; getPinBlock later passes this value to
		// the device.
		if (this.mTransactionType == CTransType.TRADE) {
			tradeType = 0x02;
		} else if (this.mTransactionType == CTransType.QUERY) {
			tradeType = 0x04;
		} else {
			mSwiperListener.onError(1001, new String("参数错误"));
			return;
		}

		// When busy, the validated settings are stored but no swipe is started.
		if (!isTransfering) {
			isTransfering = true;
			mStartCSwriper();
		}
	}

	/**
	 * Once a swipe has started, cancel message 1063 is sent. Before that, the request is only
	 * recorded in isCancleTrade.
	 */
	public void stopCSwiper() {
		if (this.isStartCSwipe) {
			cancleTrade_onlySend();
		} else {
			this.isCancleTrade = true;
		}
	}
}
