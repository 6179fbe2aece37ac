/*
 * Groups integer flag constants. The pay flags sit in the 0x2000_1xxx block and the failure flags
 * in the 0x1000_1xxx block.
 */
package com.jf.template;

public class Template {
    
    public static final int FLAG_PAY_TRADE                  = 0x20001002;
    public static final int FLAG_PAY_QUERY                  = 0x20001001;
    
    /**
     * The six failure codes run one after another from 0x1000_1001 to 0x1000_1006. A new code
     * should keep to that block so it cannot clash with the pay flags.
     */
    public static final int FLAG_FAIL_SWIPECARD             = 0x1000_1001;          //刷卡失败
    public static final int FLAG_ERROR_CRC                  = 0x1000_1002;          //校验错误
    public static final int FLAG_ERROR_EMV                  = 0x1000_1003;          //EMV错误
    public static final int FLAG_ERROR_COMM                 = 0x1000_1004;          //通信错误
    public static final int FLAG_ERROR_CONNECT              = 0x1000_1005;          //连接错误
    public static final int FLAG_ERROR_UNKNOWN              = 0x1000_1006;          //未知错误
    
}
