package com.zenrebex.anf01.lib.jifu;

/**
 * 当前设备状态变换的回调函数
 *
 */
public interface CSwiperStateChangedListener {

    // 当蓝牙连接成功，可以进行交易\查询操作
    void onBluetoothBounded();

    // 当前连接断开
    void onBluetoothConnectFail();

    // 正在连接蓝牙
    void onBluetoothBounding();

    // 等待刷卡请求
    void onWaitingForCardSwipe();

    // 刷卡器断开
    void onDeviceUnplugged();

    // 当检测到刷卡或者插入IC卡时的回调
    void onDetected();

    // 检测出错，例如检测IC卡出错、检测磁条卡出错等等
    void onDetecteError();

    // 开始检测
    void onDetectStart();

    // 检测到IC卡
    void onDetectIcc();

    // 检测到刷卡
    void onDetectTrack();

    // 交易被取消
    void onTradeCancel();

    // 操作被中断时的回调
    void onInterrupted();

    // 刷卡／中断ＩＣ卡指令 时超时的回调
    void onTimeout();

    // 发送／执行交易时出错的回调
    void onError(int errorCode, String message);

    // 刷卡结果解析出错
    void onDecodeError();

    // 刷卡结果解析成功
    void onDecodeCompleted(String cardNo, String track1, String track2, int encryptMode, int pinBlockKeyIndex,
                           int cardFlag, String expiryDate, String serviceCode, String ksn, String randomNumber, String encryptedData,
                           String sequenceNumber, String authentication, boolean isIC, String field55, String field59);

    // 获取KSN成功回调
    void onGetKsnCompleted(String ksn);

    //测试用消息
    void onTestMessage(int ErrorCode, String a_String);


    /**
     * 发送芯片卡判断指令之后的函数执行
     *
     * @param status 芯片判断结果
     * @param cardSn 卡识别码
     * @param atr    atr
     */
    void onICResponse(int status, byte[] cardSn, byte[] atr);
}
