/*
 * Abstract card-swiper API behind one process-wide instance. newInstance builds a
 * NewlandCardSwiper on the first call under a class lock, and returns that same object on later
 * calls. When a later call brings a listener that getDelegate does not report as equal, the swipe
 * is stopped and the new listener is set. Subclasses supply the work: Bluetooth connection, amount
 * and KSN setup, swipe start and stop, EMV processing, online-result delivery, printing, clock
 * setting and printer status. deleteCSwiper drops the shared reference, so the next newInstance
 * call builds a new object.
 */
package com.newland.cswiper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;

import java.sql.Date;

/**
 * 导出的接口类；刷卡器解码类
 * 
 */
public abstract class CSwiper {
	/**
	 * Written only inside the class lock on first creation, and set back to null by deleteCSwiper.
	 */
	private static CSwiper instance;
	public static final String NLMSR_SDK_VERSION = "1.0.0";
	/**
	 * 获取刷卡器实例
	 * 
	 * @param context
	 *            上下文
	 * @param listener
	 *            刷卡器回调
	 * 
	 */
	protected static CSwiper newInstance(Context context,
			CNLSwiperListener listener) {
		Log.e("初始化控制器", "newInstance");
		if (instance == null) {
			synchronized (CSwiper.class) {
				// Checked again inside the lock, so two threads that both passed the outer test
				// create only one NewlandCardSwiper.
				if (instance == null) {
					// Always the NewlandCardSwiper subclass; the context and listener go straight
					// to its constructor.
					instance = new NewlandCardSwiper(context, listener);
				}
			}
		} else if (!instance.getDelegate().equals(listener)) {
			// 已有实例但回调不同：停止刷卡并换上新的回调
			instance.stopCSwiper();
			instance.setDelegate(listener);
		}
		Log.e("初始化控制器结束", "newInstance");
		// Returns the same object on every call until deleteCSwiper clears it.
		return instance;
	}

	/**
	 * 删除刷卡器实例对象
	 */
	public void deleteCSwiper() {
		// Clears only the static reference, so the next newInstance builds a fresh NewlandCardSwiper.
		instance = null;
	}

	/**
	 * 获取监听实例
	 */
	protected CNLSwiperListener getDelegate() {
		// The base class keeps no listener: this returns null and setDelegate below does nothing
		// unless overridden.
		return null;
	}

	protected void setDelegate(CNLSwiperListener delegate) {

	}

	/**
	 * 连接蓝牙
	 */
	public abstract void connectBluetoothDevice(int mTimeOutSecond, String address);

	/**
	 * 断开蓝牙
	 */
	public abstract void disconnectBT();

	/**
	 * 检查是否连接
	 */
	public abstract boolean isDevicePresent();

	/**
	 * 设置金额
	 */
	public abstract void setAmount(String amount, String cashbackAmount,
                                   String randomNumber);

	/**
	 * 获取加密信息
	 */
	public abstract void getKSN();

	/**
	 * 开启刷卡
	 */
	public abstract void startCSwiper(int swipeTimeout, byte[] termId,
                                      byte[] openCardReaderKey, byte[] finalCheckKey, int swipeType);

	/**
	 * 停止刷卡
	 */
	public abstract void stopCSwiper();

	/**
	 * 开启EMV MSR执行
	 */
	public abstract void doEmvApp();

	/**
	 * 脚本通知
	 */
	public abstract void sendOnlineProcessResult(String result);

	/**
	 * 蓝牙设备自带打印传文本串型信息
	 */
	public abstract PrinterResult printString(String string);

	/**
	 * 蓝牙设备自带打印传入位图
	 */
	public abstract void printBitMap(int leftMagin, Bitmap bitmap);

	/**
	 * 蓝牙设备自带打印传入脚本
	 */
	public abstract PrinterResult printScript(String fileName);

	/**
	 * 设置POS时间
	 * 
	 * @param date
	 */
	public abstract void setPosTime(Date date);

	/**
	 * 获取打印机当前状态
	 */
	public abstract PrinterStatus getPrinterStatus();

}// END CLASS
