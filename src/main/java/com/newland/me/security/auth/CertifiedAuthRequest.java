/*
 * Builds the certification command with code F1 03, which carries a one-byte mode and up to 256
 * bytes of data. It also declares the response, which holds the output data and up to 24 bytes of
 * additional data. Only the symmetric mode can be built; the constructor throws
 * DeviceInvokeException for any other mode.
 */
package com.newland.me.security.auth;

import com.newland.me.security.codec.ByteArrayCodec;
import com.newland.me.security.codec.ByteCodec;
import com.newland.mtype.DeviceInvokeException;
import com.newland.mtype.module.common.security.CertifiedModel;
import com.newland.mtypex.command.AbsConsumeCommandResponse;
import com.newland.mtypex.command.CommandCode;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.InstructionField;
import com.newland.mtypex.request.AbsConsumeCommandRequest;

@CommandCode(code = { (byte) 0xF1, (byte) 0x03 }, respCls = CertifiedAuthRequest.CertifiedAuthResponse.class)
public class CertifiedAuthRequest extends AbsConsumeCommandRequest {
	@InstructionField(desc = "认证模式", order = 0, maxLen = 1, fixLen = 1, codec = ByteCodec.class)
	private byte authType;

	@InstructionField(desc = "认证数据", order = 1, maxLen = 256, codec = ByteArrayCodec.class)
	private byte[] authData;

	// SYMMETRIC maps to mode byte 0x01 and is the only case that stores authData. ASYMMETRIC and
	// any other value throw DeviceInvokeException. A null cerMode throws NullPointerException at
	// the switch.
	public CertifiedAuthRequest(CertifiedModel cerMode, byte[] authData) {
		switch (cerMode) {
		case SYMMETRIC:
			authType = 0x01;
			this.authData = authData;
			break;
		case ASYMMETRIC:
			throw new DeviceInvokeException(
					"not support asymmetric mode yet!" + cerMode);
		default:
			throw new DeviceInvokeException("illegal argument!" + cerMode);
		}
	}
	
	@CommandResponse
	public static class CertifiedAuthResponse extends AbsConsumeCommandResponse {

		@InstructionField(desc = "认证输出数据", order = 0, maxLen = 256, codec = ByteArrayCodec.class)
		private byte[] authData;
		
		@InstructionField(desc = "附加数据", order = 1, maxLen = 24, codec = ByteArrayCodec.class)
		private byte[] additionalData;


		public byte[] getAuthData() {
			return authData;
		}
		
		public byte[] getAdditionalData() {
			return additionalData;
		}
	}
}
