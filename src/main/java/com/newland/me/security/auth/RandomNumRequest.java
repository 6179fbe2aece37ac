/*
 * Builds the random number command with code F1 05 from four one-byte fields and declares the
 * response it is decoded into. The response reads, in this order, a two-byte result code through
 * RandomResultCodeMapping, up to 256 bytes of result data and a fixed eight-byte check value.
 */
package com.newland.me.security.auth;

import com.newland.me.security.codec.ByteArrayCodec;
import com.newland.me.security.codec.ByteCodec;
import com.newland.me.security.codec.IntCodec;
import com.newland.mtype.module.common.security.AuthenticationResult;
import com.newland.mtypex.command.AbsConsumeCommandResponse;
import com.newland.mtypex.command.CommandCode;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.InstructionField;
import com.newland.mtypex.request.AbsConsumeCommandRequest;
import com.newland.mtypex.serializer.DirectMapping;

@CommandCode(code = { (byte) 0xF1, (byte) 0x05 }, respCls = RandomNumRequest.RandomNumResponse.class)
public class RandomNumRequest extends AbsConsumeCommandRequest {
	
	// The 0x02 initializer is always replaced, because the only constructor assigns authType from
	// its argument.
	@InstructionField(desc = "认证模式", order = 0, maxLen = 1, fixLen = 1, codec = ByteCodec.class)
	private byte authType = 0x02;
	
	@InstructionField(desc = "公钥索引", order = 1, maxLen = 1, fixLen = 1, codec = IntCodec.class)
	private int pubKeyIndex;
	
	@InstructionField(desc = "生成的随机数长度", order = 2, maxLen = 1, fixLen = 1, codec = IntCodec.class)
	private int randomLength;
	
	@InstructionField(desc = "主密钥索引", order = 3, maxLen = 1, fixLen = 1, codec = IntCodec.class)
	private int mainKeyIndex;
	
	// No argument is checked or translated; each int is written through IntCodec into a one-byte
	// field.
	public RandomNumRequest(byte authType, int pubKeyIndex, int randomLength,
			int mainKeyIndex) {
		this.authType = authType;
		this.pubKeyIndex = pubKeyIndex;
		this.randomLength = randomLength;
		this.mainKeyIndex = mainKeyIndex;
	}

	// Passes DirectMapping the ResultCode enum class with the same six two-byte codes as
	// AuthRequest.AuthResultCodeMapping, so both responses decode result codes the same way.
	public static class RandomResultCodeMapping extends DirectMapping {
		public RandomResultCodeMapping() {
			super(AuthenticationResult.ResultCode.class, new byte[][] { { 0x30, 0x30 }, { 0x30, 0x32 },
					{ 0x34, 0x31 }, { 0x34, 0x33 }, { 0x34, 0x35 }, { 0x34, 0x37 } });
		}
	}
	
	@CommandResponse
	public static class RandomNumResponse extends AbsConsumeCommandResponse {
		@InstructionField(desc = "认证结果", order = 0, maxLen = 2, fixLen = 2, codec = RandomResultCodeMapping.class)
		private AuthenticationResult.ResultCode resultCode;

		@InstructionField(desc = "认证数据", order = 1, maxLen = 256, codec = ByteArrayCodec.class)
		private byte[] resultData;
		
		/**
		 * Fixed at eight bytes and read after the variable-length result data.
		 */
		@InstructionField(desc = "checkValue", order = 2, maxLen = 8, fixLen = 8, codec = ByteArrayCodec.class)
		private byte[] checkValue;

		public AuthenticationResult.ResultCode getResultCode() {
			return resultCode;
		}

		public byte[] getResultData() {
			return resultData;
		}

		public byte[] getCheckValue() {
			return checkValue;
		}
	}
}
