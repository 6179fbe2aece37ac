/*
 * Holds a PIN entry outcome: PIN length, PIN block bytes and key type.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class InputPinResult extends CommResult {
	public int pwdLen;
	public byte[] pinBlock;
	public CommEnum.POSKEYTYPE keyType;
}
