/*
 * Builds the authentication command with code F1 04 and declares the response it is decoded into.
 * The constructor turns the two enum arguments into one-byte codes and rejects any other value
 * with DeviceInvokeException. It stores the remaining arguments as given. Each field's
 * InstructionField annotation sets its position, length limits and codec. AuthResponse reads a
 * two-byte result code through AuthResultCodeMapping, then up to 256 bytes of data.
 */
package com.newland.me.security.auth;

import com.newland.me.security.codec.ByteArrayCodec;
import com.newland.me.security.codec.ByteCodec;
import com.newland.me.security.codec.IntCodec;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.module.common.security.AuthDataMode;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtype.module.common.security.AuthenticationType;
import com.newland.mtypex.command.AbsConsumeCommandResponse;
import com.newland.mtypex.command.CommandCode;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.InstructionField;
import com.newland.mtypex.request.AbsConsumeCommandRequest;
import com.newland.mtypex.serializer.DirectMapping;

@CommandCode(code = { (byte) 0xF1, (byte) 0x04 }, respCls = AuthRequest.AuthResponse.class)
public class AuthRequest extends AbsConsumeCommandRequest {

	@InstructionField(desc = "认证类型", order = 0, maxLen = 1, fixLen = 1, codec = ByteCodec.class)
	private byte authType;

	@InstructionField(desc = "数据模式", order = 1, maxLen = 1, fixLen = 1, codec = ByteCodec.class)
	private byte authDataMode;

	@InstructionField(desc = "返回数据长度", order = 2, maxLen = 1, fixLen = 1, codec = IntCodec.class)
	private int returnDataLen;

	@InstructionField(desc = "密钥索引", order = 3, maxLen = 1, fixLen = 1, codec = IntCodec.class)
	private int keyIndex;

	@InstructionField(desc = "工作密钥", order = 4, maxLen = 32, codec = ByteArrayCodec.class)
	private byte[] workKey;

	@InstructionField(desc = "认证数据", order = 5, maxLen = 256, codec = ByteArrayCodec.class)
	private byte[] authData;

	@InstructionField(desc = "随机数", order = 6, maxLen = 256, codec = ByteArrayCodec.class)
	private byte[] randomNum;

	// A null authType or authDataMode throws NullPointerException at its switch, before any later
	// field is assigned. The byte arrays are stored by reference.
	public AuthRequest(AuthenticationType authType,
			AuthDataMode authDataMode, int returnDataLen,
			int keyIndex, byte[] workKey, byte[] authData, byte[] randomNum) {
		// MAKE_DATA becomes 0x01 and CHECK_DATA becomes 0x02, so a request built with CHECK_DATA
		// carries 0x02 as its first field.
		switch (authType) {
		case MAKE_DATA:
			this.authType = 0x01;
			break;
		case CHECK_DATA:
			this.authType = 0x02;
			break;
		default:
			throw new DeviceInvokeException("illegal argument!" + authType);
		}
		// ECB_TDES, PUBLIC_KEY and PRIVATE_KEY become 0x01, 0x02 and 0x03 in the second field.
		switch (authDataMode) {
		case ECB_TDES:
			this.authDataMode = 0x01;
			break;
		case PUBLIC_KEY:
			this.authDataMode = 0x02;
			break;
		case PRIVATE_KEY:
			this.authDataMode = 0x03;
			break;
		default:
			throw new DeviceInvokeException("illegal argument!" + authType);
		}
		this.returnDataLen = returnDataLen;
		this.keyIndex = keyIndex;
		this.workKey = workKey;
		this.authData = authData;
		this.randomNum = randomNum;
	}

	// Hands DirectMapping the ResultCode enum class and six two-byte codes. AuthResponse names
	// this class as the codec for its resultCode field.
	public static class AuthResultCodeMapping extends DirectMapping {
		public AuthResultCodeMapping() {
			super(AuthenticationResult.ResultCode.class, new byte[][] { { 0x30, 0x30 }, { 0x30, 0x32 },
					{ 0x34, 0x31 }, { 0x34, 0x33 }, { 0x34, 0x35 }, { 0x34, 0x37 } });
		}
	}
	
	@CommandResponse
	public static class AuthResponse extends AbsConsumeCommandResponse{

		@InstructionField(desc = "认证结果", order = 0, maxLen = 2, fixLen = 2, codec = AuthResultCodeMapping.class)
		private AuthenticationResult.ResultCode resultCode;
		
		/**
		 * Variable length up to 256 bytes, following the fixed two-byte result code.
		 */
		@InstructionField(desc = "认证数据", order = 1, maxLen = 256, codec = ByteArrayCodec.class)
		private byte[] resultData;

		public AuthenticationResult.ResultCode getResultCode() {
			return resultCode;
		}

		public byte[] getResultData() {
			return resultData;
		}
		
	}

}
