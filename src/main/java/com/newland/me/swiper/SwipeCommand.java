/*
 * Defines the device command that starts a card read, along with the response it returns. The
 * constructor builds the whole request: requested module types become a one-byte read-mode mask,
 * the model name selects an encryption algorithm from a static table, and the working key supplies
 * the key index and, for an outer key, its key bytes, while the other arguments are stored as
 * given. Annotated fields, numbered by index, describe the request and response fields for the
 * library's codecs. SwipeResponse holds the decoded reply and turns its mode byte, validity string
 * and account into module types, a result, an expiry date and a service code, and BcdFieldCodec
 * decodes the masked account.
 */
package com.newland.me.swiper;

import com.newland.me.command.DefaultResponseHandler;
import com.newland.me.command.codec.ByteArrayCodec;
import com.newland.me.command.codec.ByteCodec;
import com.newland.me.command.codec.IntCodec;
import com.newland.me.command.codec.StringCodec;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.Account;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.base.AbstractCommand;
import com.newland.mtypex.codec.FieldCodec;
import com.newland.mtypex.protocol.CommandEntity;
import com.newland.mtypex.protocol.CommandResponse;
import com.newland.mtypex.protocol.InstructionField;
import com.newland.mtypex.protocol.ResponseEntity;
import com.newland.mtypex.protocol.ResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@CommandEntity(code = { 0x11, 0x02 }, responseClass = SwipeCommand.SwipeResponse.class)
public class SwipeCommand extends AbstractCommand {
    // Bits of the read-mode mask byte: the constructor ORs them together, and getModuleTypes tests
    // them on the reply.
    private static final int MASK_SWIPER = 0x01;
    private static final int MASK_ICCARD = 0x02;
    private static final int MASK_NC_ICCARD = 0x04;
    private static final int MASK_FIRSTTRACK = 0x01;
    private static final int MASK_SECONDTRACK = 0x2;
    private static final int MASK_IC_SECONDTRACK = 0x12;
    private static final int MASK_THIRDTRACK = 0x04;
    private static final int DATA_WITHOUT_PADDING = 0;
    private static final int DATA_WITH_PADDING = 1;
    // Maps a model name given to the constructor to its algorithm spec; the static block fills it
    // once, and afterwards it is only read.
    private static final Map<String, AlgorithmSpec> algorithmMapping = new HashMap<String, AlgorithmSpec>();

    /**
     * 算法规范
     */
    private static class AlgorithmSpec {
        /**
         * 支持掩码
         */
        private int supportMask;

        /**
         * 加密算法
         */
        private int encryptAlgorithm;

        /**
         * 算法类型
         */
        private int algorithmType = 0;

        /**
         * 算法规范
         * @param supportMask      支持掩码
         * @param encryptAlgorithm 加密算法
         */
        public AlgorithmSpec(int supportMask, int encryptAlgorithm) {
            super();
            this.supportMask = supportMask;
            this.encryptAlgorithm = encryptAlgorithm;
        }
    }

    /**
     * 刷卡响应
     */
    @ResponseEntity
    public static final class SwipeResponse extends CommandResponse {
        private static final long serialVersionUID = 7980345612313197152L;
        /**
         * Index 0 of the reply is the mode byte the device reports, checked against the same MASK_
         * bits as the request.
         */
        @InstructionField(name = "开启的读卡模式", index = 0, maxLength = 1, minLength = 1, codec = ByteCodec.class)
        private byte modelMask;
        /**
         * The account is at most 10 bytes, which BcdFieldCodec unpacks into up to 20 characters.
         */
        @InstructionField(name = "主账号", index = 1, maxLength = 10, codec = BcdFieldCodec.class)
        private String account;
        @InstructionField(name = "1磁道", index = 2, maxLength = 256, codec = ByteArrayCodec.class)
        private byte[] firstTrackData;
        @InstructionField(name = "2磁道", index = 3, maxLength = 256, codec = ByteArrayCodec.class)
        private byte[] secondTrackData;
        @InstructionField(name = "3磁道", index = 4, maxLength = 256, codec = ByteArrayCodec.class)
        private byte[] thirdTrackData;
        /**
         * Expected to be exactly 7 characters, 4 of expiry followed by 3 of service code, as the
         * getters below split them.
         */
        @InstructionField(name = "二磁的有效期+服务代码", index = 5, maxLength = 7, codec = StringCodec.class)
        private String validService;
        @InstructionField(name = "ksn", index = 6, maxLength = 10, codec = ByteArrayCodec.class)
        private byte[] ksn;
        @InstructionField(name = "附加信息", index = 7, maxLength = 256, codec = ByteArrayCodec.class)
        private byte[] extInfo;

        /**
         * Returns at most one type even when several bits are set, testing swiper, then IC card,
         * then contactless in that order; for example mask 0x03 yields only COMMON_SWIPER, and a
         * mask with none of these bits yields an empty array.
         */
        public ModuleType[] getModuleTypes() {
            List<ModuleType> types = new ArrayList<ModuleType>();
            if ((modelMask & MASK_SWIPER) != 0) {
                types.add(ModuleType.COMMON_SWIPER);
            } else if ((modelMask & MASK_ICCARD) != 0) {
                types.add(ModuleType.COMMON_ICCARD);
            } else if ((modelMask & MASK_NC_ICCARD) != 0) {
                types.add(ModuleType.COMMON_RFCARD);
            }
            return types.toArray(new ModuleType[types.size()]);
        }

        public SwipResultType getSwipResult() {
        	// Only a mode byte of exactly 0x11 counts as a failed read; any other value, including
        	// 0, is reported as success.
        	if (modelMask == 0x11) {
			 return SwipResultType.SWIP_FAILED;
			 }
			 
			 return SwipResultType.SUCCESS;
        }

        public Account getAccount() {
            // Builds a new Account on each call, with an empty string as its second argument.
            return new Account(this.account, "");
        }

        /**
         * Returns the decoded array itself, so callers share it with this response; the other
         * array getters do the same.
         */
        public byte[] getSecondTrackData() {
            return secondTrackData;
        }

        public byte[] getFirstTrackData() {
            return firstTrackData;
        }

        public byte[] getThirdTrackData() {
            return thirdTrackData;
        }

        public String getExpiryDate() {
            // Any length other than 7 yields an empty string, so a malformed field never throws
            // here; for example "2512201" gives "2512".
            if (validService == null || validService.equals("") || !(validService.length() == 7)) {
                return "";
            }
            return validService.substring(0, 4);
        }

        public String getServiceCode() {
            if (validService == null || validService.equals("") || !(validService.length() == 7)) {
                return "";
            }
            // Same length rule as the expiry date; for "2512201" this gives "201".
            return validService.substring(4);
        }

        public byte[] getKsn() {
            return ksn;
        }

        public byte[] getExtInfo() {
            return extInfo;
        }
    }

    /**
     * 超时时间
     */
    @InstructionField(name = "超时时间", index = 1, maxLength = 1, minLength = 1, codec = IntCodec.class)
    private int timeout;
    /**
     * 读卡模式掩码
     */
    @InstructionField(name = "读卡模式", index = 0, maxLength = 1, minLength = 1, codec = ByteCodec.class)
    private byte modelMask = 0;

    /**
     * 阅读模型
     */
    @InstructionField(name = "模式", index = 2, maxLength = 1, minLength = 1, codec = ByteCodec.class)
    private byte readModel = 0x07;

    /**
     * 帐户掩码
     */
    @InstructionField(name = "主账号屏蔽掩码", index = 3, maxLength = 1, minLength = 1, codec = ByteCodec.class)
    private byte acctMask = (byte) 0xFF;

    /**
     * 加密算法
     */
    @InstructionField(name = "加密算法标识", index = 4, maxLength = 1, minLength = 1, codec = IntCodec.class)
    private int encryptAlgorithm;

    /**
     * 密钥索引
     */
    @InstructionField(name = "密钥索引", index = 5, maxLength = 1, minLength = 1, codec = IntCodec.class)
    private int keyIndex;

    /**
     * 算法类型
     */
    @InstructionField(name = "算法模式", index = 6, maxLength = 1, minLength = 1, codec = IntCodec.class)
    private int algorithmType;

    /**
     * 系统时间
     */
    @InstructionField(name = "系统时间", index = 7, maxLength = 6, minLength = 6, codec = ByteArrayCodec.class)
    private byte[] systemTime;

    /**
     * 密钥有效载荷
     */
    @InstructionField(name = "密钥", index = 8, maxLength = 24, codec = ByteArrayCodec.class)
    private byte[] keyPayload;

    /**
     * 随机
     */
    @InstructionField(name = "随机数(或金额)", index = 9, maxLength = 8, codec = ByteArrayCodec.class)
    private byte[] random;
    /**
     * 流程编号
     */
    @InstructionField(name = "平台流水号", index = 10, maxLength = 12, codec = ByteArrayCodec.class)
    private byte[] flowId;
    // Index 11 holds at most 44 characters of display text, encoded as a string.
    @InstructionField(name = "全屏信息", index = 11, maxLength = 44, codec = StringCodec.class)
    private String screenInfo;
    // Last request field, index 12, of up to 256 bytes.
    @InstructionField(name = "附加信息", index = 12, maxLength = 256, codec = ByteArrayCodec.class)
    private byte[] extInfo;

    static {
        // Each model name maps to an encryption algorithm id that is copied into the request as
        // given; most entries use support mask 0xFF, and a few use 0x01 or 0x02.
        algorithmMapping.put("BY_FULLTRACK_ENCRYPT_MODEL", new AlgorithmSpec(0xFF, 0));
        algorithmMapping.put("BY_FUIOU_MODEL", new AlgorithmSpec(0xFF, 0));
        algorithmMapping.put("BY_UNIONPAY_MODEL", new AlgorithmSpec(0xFF, 1));
        algorithmMapping.put("BY_MINIPAY_MODEL", new AlgorithmSpec(0xFF, 2));
        algorithmMapping.put("BY_ICARDPAY_MODEL", new AlgorithmSpec(0xFF, 3));
        algorithmMapping.put("BY_ALLINPAY_MODEL", new AlgorithmSpec(0xFF, 4));
        algorithmMapping.put("BY_QDONE_MODEL", new AlgorithmSpec(0xFF, 5));
        algorithmMapping.put("BY_99BILL_MODEL", new AlgorithmSpec(0x01, 6));
        algorithmMapping.put("BY_CHINAUMS_BOX_MODEL", new AlgorithmSpec(0xFF, 7));
        algorithmMapping.put("BY_HEFU_MODEL", new AlgorithmSpec(0xFF, 8));
        
        algorithmMapping.put("BY_HANDPAY_MODEL", new AlgorithmSpec(0x02, 9));
        algorithmMapping.put("BY_LAKALA_KAIDIANBAO_MODEL", new AlgorithmSpec(0x02, 10));
        algorithmMapping.put("BY_GUOTONGFY_MODEL", new AlgorithmSpec(0xFF, 11));
        algorithmMapping.put("BY_DIANYIN_MODEL", new AlgorithmSpec(0xFF, 12));
        algorithmMapping.put("BY_HANXIN_MODEL", new AlgorithmSpec(0xFF, 13));
        algorithmMapping.put("BY_YIFUBAO_MODEL", new AlgorithmSpec(0xFF, 14));

        // This entry and the one mapped just before share algorithm id 14 with different support
        // masks, so the id alone does not identify a model.
        algorithmMapping.put("BY_EPTOK_MODEL", new AlgorithmSpec(0x02, 14));

        algorithmMapping.put("BY_SHENGJU_MODEL", new AlgorithmSpec(0xFF, 15));

        algorithmMapping.put("BY_ZHONGFUTONG_MODEL", new AlgorithmSpec(0xFF, 16));
        algorithmMapping.put("BY_EPTOK_MODEL2", new AlgorithmSpec(0x02, 17));
    }

    public SwipeCommand(ModuleType[] moduleTypes, int timeout, String screenInfo, byte acctMask,
                        String model, WorkingKey workingKey, byte[] systemTime, byte[] random, byte[] flowId, byte[] extInfo) {
        // Each module type ORs in its bit, so COMMON_SWIPER plus COMMON_ICCARD gives 0x03; a
        // duplicate type changes nothing, an empty array leaves the mask at 0, and any other type
        // aborts construction.
        for (ModuleType moduleType : moduleTypes) {
            if (moduleType == ModuleType.COMMON_SWIPER) {
                this.modelMask |= MASK_SWIPER;
            } else if (moduleType == ModuleType.COMMON_ICCARD) {
                this.modelMask |= MASK_ICCARD;
            } else if (moduleType == ModuleType.COMMON_RFCARD) {
                this.modelMask |= MASK_NC_ICCARD;
            } else {
                throw new IllegalArgumentException("not supported operation!");
            }
        }

        // The timeout must fit the one-byte field: 255 passes and 256 throws; values below zero
        // are not checked here.
        if (timeout > 0xFF) {
            throw new IllegalArgumentException("not supported timeout!" + timeout);
        }
        this.timeout = timeout;

        this.acctMask = acctMask;

        // An unknown or null model name aborts construction, because the table holds no null key
        // and get then returns null.
        AlgorithmSpec algorithmSpec = algorithmMapping.get(model);
        if (algorithmSpec == null) {
            throw new IllegalArgumentException("NOT SUPPORT THIS ALGORITHM!" + model);
        }

        this.encryptAlgorithm = algorithmSpec.encryptAlgorithm;
        // No spec ever sets algorithmType, so it stays 0 and the request always sends 0 in its
        // algorithm-mode field.
        this.algorithmType = algorithmSpec.algorithmType;
        // Both branches send the working key's index; only an outer working key also sends its key
        // bytes, and otherwise field 8 carries an empty array.
        if (workingKey.isUsingOutWK()) {
            this.keyIndex = workingKey.getIndex();
            this.keyPayload = workingKey.getWk();
        } else {
            this.keyIndex = workingKey.getIndex();
            this.keyPayload = new byte[0];
        }

        // The remaining arguments are stored as given, with no check against the field length
        // limits.
        this.screenInfo = screenInfo;

        this.systemTime = systemTime;
        this.random = random;
        this.flowId = flowId;
        this.extInfo = extInfo;

    }

    @Override
    public ResponseHandler createResponse() {
        // Uses the library's DefaultResponseHandler; SwipeResponse is named separately, through
        // the CommandEntity annotation.
        return new DefaultResponseHandler();
    }

    /**
     * 主账号 BCD 解码, 'E' 显示为 '*', 截去 'F' 之后的填充
     */
    public static class BcdFieldCodec implements FieldCodec {
        @Override
        public Object decodeField(byte[] buf, int offset, int size) {
            // Unpacks size bytes into size*2 characters and turns each E into *; for example,
            // bytes 62 25 EE 12 3F give "6225**123F" here, then "6225**123" after the cut below.
            String account = ISOUtils.bcd2str(buf, offset, size * 2, false).replace('E', '*');
            int temp = account.indexOf('F');
            // Only an F after the first character is treated as padding, so an F at position 0 is
            // kept along with everything after it.
            if (temp > 0) {
                account = account.substring(0, temp);
            }
            return account;
        }

        @Override
        public byte[] encodeField(Object obj) {
            // This codec only decodes; any attempt to encode an account throws.
            throw new UnsupportedOperationException("not supported this method!");
        }
    }

}
