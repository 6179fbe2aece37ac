/*
 * Builds the device information query with code 11 01, whose only payload is a one-byte reserved
 * field, and declares the response it is decoded into. The response reads, in annotated order,
 * personalization state, application version, a state byte, CSN and KSN strings, a two-byte
 * product ID and extra data. It exposes them through a DeviceInfoImpl built from the response
 * itself. DeviceTypeCodec maps a product ID to a DeviceType and works only for decoding.
 */
package com.newland.me.security.auth;

import com.newland.me.security.codec.ByteArrayCodec;
import com.newland.me.security.codec.ByteCodec;
import com.newland.me.security.codec.IntCodec;
import com.newland.me.security.codec.StringCodec;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceType;
import com.newland.mtype.common.Const;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtypex.command.AbsConsumeCommandResponse;
import com.newland.mtypex.command.CommandCode;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.InstructionField;
import com.newland.mtypex.request.AbsConsumeCommandRequest;
import com.newland.mtypex.serializer.DirectCodec;

import java.util.Arrays;

@CommandCode(code = { 0x11, 0x01 }, respCls = DeviceInfoRequest.DeviceInfoResponse.class)
public class DeviceInfoRequest extends AbsConsumeCommandRequest {
	private static DeviceLogger logger = DeviceLoggerFactory.getLogger(DeviceInfoRequest.class);
	@InstructionField(desc = "预留", order = 0, maxLen = 1, fixLen = 1, codec = ByteArrayCodec.class)
	byte[] reserved;

	public DeviceInfoRequest(byte[] reserved) {
		this.reserved = reserved;
	}

	// decode compares the whole src array, regardless of offset and len, against each known
	// product ID in turn. It returns the first match, or DeviceType.UNKNOWN when src equals none
	// of them. encode always throws.
	public static class DeviceTypeCodec implements DirectCodec {
		@Override
		public Object decode(byte[] src, int offset, int len) {
			if (Arrays.equals(Const.PidLists.ME30, src)) {
				return DeviceType.ME30;
			} else if (Arrays.equals(Const.PidLists.ME31, src)) {
				return DeviceType.ME31;
			} else if (Arrays.equals(Const.PidLists.ME11, src)) {
				return DeviceType.ME11;
			} else if (Arrays.equals(Const.PidLists.IM81, src)) {
				return DeviceType.IM81;
			} else if (Arrays.equals(Const.PidLists.ME30C, src)) {
				return DeviceType.ME30C;
			} else if (Arrays.equals(Const.PidLists.ME30S, src)) {
				return DeviceType.ME30S;
			} else if (Arrays.equals(Const.PidLists.ME31_NEW, src)) {
				return DeviceType.ME31_NEW;
			} else {
				return DeviceType.UNKNOWN;
			}
		}

		@Override
		public byte[] encode(Object src) {
			throw new UnsupportedOperationException("not support this method!");
		}
	}

	@CommandResponse
	public static class DeviceInfoResponse extends AbsConsumeCommandResponse {
		@InstructionField(desc = "设备个人化状态", order = 0, maxLen = 1, fixLen = 1, codec = ByteCodec.class)
		byte personalizationState;
		@InstructionField(desc = "应用版本", order = 1, maxLen = 1, fixLen = 1, codec = ByteCodec.class)
		byte appVersion;
		@InstructionField(desc = "设备状态", order = 2, maxLen = 1, fixLen = 1, codec = IntCodec.class)
		private Integer deviceState;
		@InstructionField(desc = "客户序列号（CSN）", order = 3, maxLen = 24, codec = StringCodec.class)
		String csn;
		@InstructionField(desc = "密钥序列号（KSN）", order = 4, maxLen = 40, codec = StringCodec.class)
		String ksn;
		@InstructionField(desc = "产品ID", order = 5, maxLen = 2, fixLen = 2, codec = ByteArrayCodec.class)
		byte[] pid;
		@InstructionField(desc = "附加信息域", order = 6, maxLen = 40, codec = ByteArrayCodec.class)
		private byte[] extInfo;
		final DeviceTypeCodec deviceTypeSerializer = new DeviceTypeCodec();

		/**
		 * 状态信息位是否有效
		 */
		final boolean isStateBitSet(int index) {
			// When no state value is present, the method throws instead of returning false.
			if (this.deviceState == null) {
				throw new UnsupportedOperationException("hardware not support this method yet!");
			}
			// Index counts from the top of the state byte. Index 1 shifts right by 7 and tests bit
			// 7, and index 8 shifts by 0 and tests bit 0. For a state of 0x80, index 1 gives true
			// and index 2 gives false.
			return ((this.deviceState >> (8 - index)) & 0x1) == 1;
		}

		/**
		 * Each call creates a new DeviceInfoImpl wrapping this response.
		 */
		public DeviceInfo getDeviceInfo() {
			return new DeviceInfoImpl(this);
		}
	}
}
