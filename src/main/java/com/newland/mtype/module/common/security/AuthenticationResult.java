package com.newland.mtype.module.common.security;

public class AuthenticationResult {

    /**
     * The reader's two-character result codes "00", "02", "41", "43", "45", "47", in that order
     * (the order the result mappings list them in). Only "00" is known to mean success.
     */
    public enum ResultCode {
        /**
         * This order matches the codes "00" to "47" listed above and must not change.
         */
        SUCCESS, ERROR_02, ERROR_41, ERROR_43, ERROR_45, ERROR_47
    }
}
