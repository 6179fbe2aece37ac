package com.zaldalia.p27.lib.jifu;

/**
 * 读卡器状态变化的回调
 */
public interface CSwiperStateChangedListener {

    // 蓝牙未打开或连接失败、连接断开
    void onDetectNoBlueTooth();

    // 蓝牙连接成功
    void onBluetoothBounded();

    // 正在连接蓝牙
    void onBluetoothBounding();

    // 等待刷卡
    void onWaitingForCardSwipe();

    // 检测到IC卡
    void onDetectIcc();

    // 检测到刷卡
    void onDetectTrack();

    // 交易被取消
    void onTradeCancel();

    // 超时
    void onTimeout();

    // 错误码为0时表示操作成功
    void onError(int errorCode, String message);

    // 刷卡结果解析出错
    void onDecodeError();

    // 刷卡结果解析成功
    void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length,
                           int track2Length, int track3Length, String randomNumber, String maskedPAN,
                           String expiryDate, String cardHolderName, String encryptMode, String mac,
                           String encData, boolean isIC, String pinBlock, String chipMode, String field59);

    // 获取KSN成功
    void onGetKsnCompleted(String ksn);

    // 联机结果：读卡器结果01时status为0，02时为1
    void onICResponse(int status, byte[] cardSn, byte[] atr);
}
