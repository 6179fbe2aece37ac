package com.welvimex.mposlib.exception;

/**
 * A failed device command, carrying the two-digit code the reader answered with ("07" timeout,
 * "09" cancelled, "99" link lost or undefined).
 */
public class SDKException extends Exception {
    private final String errorCode;

    public SDKException(String errorCode) {
        super(getErrorMessage(errorCode));
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode 错误代码
     * @return 错误描述
     */
    public static String getErrorMessage(String errorCode) {
        // A null code throws NullPointerException from this switch, so callers must always pass a
        // code.
        switch (errorCode) {
            case "07":
                return "交易超时";
            case "09":
                return "交易取消";
            case "99":
                return "设备连接中断";
            default:
                // Any other code still yields a message, with the code appended to it.
                return "设备返回错误 " + errorCode;
        }
    }
}
