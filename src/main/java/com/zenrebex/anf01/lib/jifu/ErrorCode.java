/*
 * Integer error and result codes kept as constants and grouped by hex range: 0 and 1 for plain
 * success and failure, 0x03e9 (1001) upward for setup and transaction outcomes, and 0x07d1 (2001)
 * upward for card-reading faults.
 */
package com.zenrebex.anf01.lib.jifu;

/**
 * 出错代码
 *
 */
public class ErrorCode {
    public static final int ERROR_SUCCESS = 0x0000; //成功
    public static final int ERROR_FAILED = 0x0001; //失败
    public static final int ERROR_PARAM = 0x03e9; //参数错误
    public static final int ERROR_NOT_SET_TRADE_TYPE = 0x03ea; //没有设置交易/查询标志
    public static final int ERROR_NOT_DO_FUNC_GETKSN = 0x03eb; //没有执行过函数getKsn
    public static final int ERROR_NOT_INIT_DEVICE = 0x03ec; //没有初始化设备

    /**
     * Sending and transaction codes continue the 1001 run, from 0x03ed (1005) to 0x03f7 (1015).
     */
    public static final int ERROR_SEND_DATA_FAILED = 0x03ed; //发送数据失败
    public static final int ERROR_NEED_SWIPE_ICCARD = 0x03ee; //重新刷或插IC卡
    public static final int ERROR_NEED_SWIPE_CARD = 0x03ef; //重新刷卡
    public static final int ERROR_READ_UP_EXPIRED_FAILED = 0x03f0;//读取数据失败
    /**
     * Despite its ERROR prefix this one reports a successful trade, and it is distinct from
     * ERROR_SUCCESS (0).
     */
    public static final int ERROR_TRADE_SUCCESS = 0x03f1; //交易成功
    public static final int ERROR_TRADE_REFUSE = 0x03f2; //交易被拒绝
    public static final int ERROR_TRADE_SERVICE_REFUSE = 0x03f3; //服务被拒绝
    public static final int ERROR_TRADE_ABNORMAL = 0x03f4; //交易数据出错
    public static final int ERROR_TRADE_STOP = 0x03f5; //交易终止
    public static final int ERROR_TRADE_SERVICE_FROBID = 0x03f6; //服务禁止
    public static final int ERROR_TRADE_FAILED = 0x03f7; // 交易失败

    public static final int ERROR_READ_PIN = 0x07d1; //读取密码失败
    public static final int ERROR_EXCEPTION_CARD = 0x07d2; //异常卡
    public static final int ERROR_GET_FIELD59 = 0x07d3; //获取支付标签信息 出错
}
