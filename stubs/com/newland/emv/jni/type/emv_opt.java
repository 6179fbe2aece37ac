package com.newland.emv.jni.type;

/**
 * Stand-in for the level-2 EMV kernel's transaction options (the native library can't be had):
 * the step to run to, the kernel's transaction type, forced online, account selection, whether
 * the amount is asked for, and after the online request its result, the response code and the
 * issuer's data.
 */
public class emv_opt {
    public byte _seq_to;
    public byte _trans_type;
    public byte _force_online_enable;
    public byte _account_type_enable;
    public byte _request_amt;
    public byte _online_result;
    public byte[] _auth_resp_code;
    public byte[] _field55;
    public int _field55_len;
}
