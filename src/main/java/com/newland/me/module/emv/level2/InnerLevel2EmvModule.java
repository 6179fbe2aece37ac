/*
 * Connects a native EMV level-2 kernel, reached through EmvJNIService, to the EmvModule interface.
 * initEmvModule opens the AID/CAPK asset and runs loadOnce a single time. loadOnce prepares a
 * working directory, creates the core operator and initialises the kernel with it, fills the
 * terminal parameters (building defaults when the kernel reports an error), and then loads every
 * AID and CA public key from the asset. Configuration methods pack a typed object into TLV, copy
 * the tag values into an emvparam or capk struct, and pass it to jniemvOperAID or jniemvOperCAPK
 * with an integer mode; on success they rebuild the core operator. runTransaction and
 * runSecondIssuance turn an EmvTransProperty into kernel options, start the contact or contactless
 * flow, reduce the kernel return code to a small set, and copy the TAG_SET tags into the caller's
 * EmvTransInfo. initEmvModule must run first, because coreOperator and context stay null until
 * then.
 */
package com.newland.me.module.emv.level2;

import android.content.Context;

import com.newland.emv.jni.service.EmvJNIService;
import com.newland.emv.jni.type.capk;
import com.newland.emv.jni.type.emv_opt;
import com.newland.emv.jni.type.emvparam;
import com.newland.me.module.emv.AbstractEmvModule;
import com.newland.me.module.emv.EmvTransConfig;
import com.newland.me.module.emv.EmvTransProperty;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.AbstractBitSetting;
import com.newland.mtype.module.common.emv.AbstractEmvPackage;
import com.newland.mtype.module.common.emv.AdditionalTerminalCapability;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.EmvTransferException;
import com.newland.mtype.module.common.emv.ICS;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.emv.TerminalCapability;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtype.module.common.emv.TransferProperty;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.BaseDevice;
import com.newland.mtypex.module.common.emv.EmvPackager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every kernel call goes through the single jniService instance, and the volatile initialized flag
 * together with the synchronized loadOnce limits the set-up sequence to one successful run per
 * instance.
 */
public class InnerLevel2EmvModule extends AbstractEmvModule implements EmvModule {

    //外设模块名称
    public static final String EX_MODULE_TYPE = "EMV_INNERLEVEL2";
    /**
     * Prefixed to hex dumps in log calls so that the concatenation produces a String.
     */
    public static final String EMPTY = "";
    /**
     * Replaced by initCoreOperator after every successful configuration change, so a controller
     * registered on an earlier operator is not carried over to the new one. It stays null until
     * loadOnce runs, and the controller factories dereference it.
     */
    private EmvCoreOperator coreOperator;

    /**
     * Absolute path of the app's external files directory, with a trailing slash added;
     * jniemvInitialize receives it on every initCoreOperator call.
     */
    private String dirPath;

    /**
     * Assigned in initEmvModule just before loadOnce; ensureWorkDir and the controller factories
     * read it.
     */
    private Context context;

    EmvJNIService jniService = new EmvJNIService();

    /**
     * Shared packager that converts typed config and property objects into TLV bytes and back; the
     * fetch methods create their own instead.
     */
    private EmvPackager packager = ISOUtils.newEmvPackager();

    private DeviceLogger logger = DeviceLoggerFactory.getLogger(InnerLevel2EmvModule.class);

    /**
     * Module-level terminal parameter struct that initTerminalParams fills. addAID, setTrmnlParams
     * and other methods declare a local variable with the same name, so they never touch this
     * field.
     */
    private final emvparam params = new emvparam();

    /**
     * Set only at the end of loadOnce, so an exception in any set-up step leaves it false and a
     * later initEmvModule call retries the whole sequence.
     */
    private volatile boolean initialized = false;

    /**
     * Stays at -1 until loadAidAndCapks has read the asset, then holds the version the reader
     * reports.
     */
    private int loadedVersion = -1;

    /**
     * Sends the whole array as the value; data must not be null because its length is read, so
     * callers check the tag value before calling.
     */
    private void setEmvData(int tag, byte[] data) {
        jniService.jniemvsetdata(tag, data, data.length);
    }

    /**
     * Tag identifiers, written as decimal ints, that saveTransInfo requests from the kernel after
     * a transaction. Adding a number here adds that tag to every saved result. Order does not
     * matter and duplicates collapse.
     */
    private static Set<Integer> TAG_SET = new HashSet<Integer>();


    static {
        TAG_SET.add(40710);
        TAG_SET.add(40742);
        TAG_SET.add(40743);
        TAG_SET.add(40720);
        TAG_SET.add(40759);
        TAG_SET.add(40758);
        TAG_SET.add(149);
        TAG_SET.add(154);
        TAG_SET.add(156);
        TAG_SET.add(40706);
        TAG_SET.add(24362);
        TAG_SET.add(130);
        TAG_SET.add(40730);
        TAG_SET.add(40707);
        TAG_SET.add(40755);
        TAG_SET.add(40820);
        TAG_SET.add(40756);
        TAG_SET.add(40757);
        TAG_SET.add(40734);
        TAG_SET.add(132);
        TAG_SET.add(40713);
        TAG_SET.add(40769);
        TAG_SET.add(40803);
        TAG_SET.add(24372);
        TAG_SET.add(90);
        TAG_SET.add(87);
        TAG_SET.add(24356);
        TAG_SET.add(57143);
        TAG_SET.add(40823);
        TAG_SET.add(40824);
        TAG_SET.add(40825);
        TAG_SET.add(57137);
        TAG_SET.add(40797);
        TAG_SET.add(79);
        TAG_SET.add(40737);
        TAG_SET.add(40761);
        TAG_SET.add(40768);
    }

    /**
     * Leaves the module uninitialised; no kernel call happens until initEmvModule.
     */
    public InnerLevel2EmvModule(BaseDevice owner) {
        super(owner);
        initialized = false;
    }


    /**
     * Copies every field of the module-level params into preParams. Arrays are duplicated with
     * Arrays.copyOf, so later edits to params do not change the copy. Every array in params must
     * be non-null, because copyOf reads its length.
     */
    private void copyParams(emvparam preParams) {
        preParams._acq_id = Arrays.copyOf(params._acq_id, params._acq_id.length);
        preParams._add_cap = Arrays.copyOf(params._add_cap, params._add_cap.length);
        preParams._aid = Arrays.copyOf(params._aid, params._aid.length);
        preParams._aid_len = params._aid_len;
        preParams._app_sel_indicator = params._app_sel_indicator;
        preParams._app_ver = Arrays.copyOf(params._app_ver, params._app_ver.length);
        preParams._appid = params._appid;
        preParams._cap = Arrays.copyOf(params._cap, params._cap.length);

        preParams._cl_limit = Arrays.copyOf(params._cl_limit, params._cl_limit.length);
        preParams._cl_offline_limit = Arrays.copyOf(params._cl_offline_limit, params._cl_offline_limit.length);
        preParams._cvm_limit = Arrays.copyOf(params._cvm_limit, params._cvm_limit.length);
        preParams._default_ddol = Arrays.copyOf(params._default_ddol, params._default_ddol.length);
        preParams._default_ddol_len = params._default_ddol_len;
        preParams._default_tdol = Arrays.copyOf(params._default_tdol, params._default_tdol.length);
        preParams._default_tdol_len = params._default_tdol_len;
        preParams._ec_indicator = params._ec_indicator;
        preParams._ec_limit = Arrays.copyOf(params._ec_limit, params._ec_limit.length);
        preParams._fallback_posentry = params._fallback_posentry;
        preParams._floorlimit = Arrays.copyOf(params._floorlimit, params._floorlimit.length);
        preParams._ics = Arrays.copyOf(params._ics, params._ics.length);
        preParams._ifd_serial_num = Arrays.copyOf(params._ifd_serial_num, params._ifd_serial_num.length);
        preParams._limit_exist = params._limit_exist;
        preParams._max_target_percent = params._max_target_percent;
        preParams._mer_category_code = Arrays.copyOf(params._mer_category_code, params._mer_category_code.length);
        preParams._merchant_id = Arrays.copyOf(params._merchant_id, params._merchant_id.length);
        preParams._merchant_name = Arrays.copyOf(params._merchant_name, params._merchant_name.length);
        preParams._pos_entry = params._pos_entry;
        preParams._resv = Arrays.copyOf(params._resv, params._resv.length);
        preParams._script_dev_limit = params._script_dev_limit;
        preParams._status = params._status;

        preParams._status_check = params._status_check;
        preParams._tac_default = Arrays.copyOf(params._tac_default, params._tac_default.length);
        preParams._tac_denial = Arrays.copyOf(params._tac_denial, params._tac_denial.length);
        preParams._tac_online = Arrays.copyOf(params._tac_online, params._tac_online.length);
        preParams._target_percent = params._target_percent;
        preParams._term_country_code = Arrays.copyOf(params._term_country_code, params._term_country_code.length);
        preParams._terminal_id = Arrays.copyOf(params._terminal_id, params._terminal_id.length);
        preParams._threshold_value = Arrays.copyOf(params._threshold_value, params._threshold_value.length);

        preParams._trans_curr_code = Arrays.copyOf(params._trans_curr_code, params._trans_curr_code.length);
        preParams._trans_curr_exp = params._trans_curr_exp;
        preParams._trans_prop = Arrays.copyOf(params._trans_prop, params._trans_prop.length);
        preParams._trans_ref_conv = Arrays.copyOf(params._trans_ref_conv, params._trans_ref_conv.length);
        preParams._trans_ref_curr_code = Arrays.copyOf(params._trans_ref_curr_code, params._trans_ref_curr_code.length);
        preParams._trans_ref_curr_exp = params._trans_ref_curr_exp;
        preParams._type = params._type;
    }

    /**
     * Passes the value of tags[0] to the kernel, under tags[1] if given.
     */
    private void applyTlvTag(TLVPackage tlvp, int... tags) {
        // Any tag beyond tags[1] is ignored, at least one tag must be passed, and an absent source
        // tag leaves the kernel unchanged. For example, (p, 40706, 57214) stores the value of
        // 40706 under 57214.
        byte[] tmpData = tlvp.getValue(tags[0]);
        if(tmpData == null) {
            return;
        }
        if(tags.length <= 1) {
            jniService.jniemvsetdata(tags[0], tmpData, tmpData.length);
        } else {
            jniService.jniemvsetdata(tags[1], tmpData, tmpData.length);
        }
    }

    /**
     * Converts the kernel struct into an AIDConfig. Single-byte fields are masked with 0xFF so
     * they arrive as 0..255; a stored byte of 0xC8 becomes 200 instead of -56. Array fields are
     * handed to the setters straight from the struct.
     */
    private AIDConfig toAidConfig(emvparam preParams) {
        AIDConfig aidConfig = new AIDConfig();
        aidConfig.setAcquirerIdentifier(preParams._acq_id == null ? null : ISOUtils.hexString(preParams._acq_id));
        aidConfig.setAdditionalTerminalCapabilities(preParams._add_cap);
        aidConfig.setAid(preParams._aid);
        aidConfig.setAidLength(preParams._aid_len & 0xFF);
        aidConfig.setAppSelectIndicator(preParams._app_sel_indicator & 0xff);
        aidConfig.setAppVersionNumberTerminal(preParams._app_ver);
        aidConfig.setDdolLength(preParams._default_ddol_len & 0xff);
        aidConfig.setDefaultDDOL(preParams._default_ddol);
        aidConfig.setEcTransLimit(preParams._ec_limit);
        aidConfig.setMaxTargetPercentageForBiasedRandomSelection(preParams._max_target_percent & 0xff);
        aidConfig.setMerchantCategryCode(ISOUtils.hexString(preParams._mer_category_code));
        aidConfig.setRfStatusCheck(preParams._status_check);
        aidConfig.setTacDefault(preParams._tac_default);
        aidConfig.setTacOnLine(preParams._tac_online);
        aidConfig.setTacDenial(preParams._tac_denial);
        aidConfig.setTargetPercentageForRandomSelection(preParams._target_percent & 0xff);
        aidConfig.setTdol(preParams._default_tdol);
        aidConfig.setTdolLength(preParams._default_tdol_len & 0xff);
        aidConfig.setTerminalCapabilities(preParams._cap);
        aidConfig.setTerminalCountryCode(preParams._term_country_code);
        aidConfig.setTerminalFloorLimit(preParams._floorlimit);
        aidConfig.setTerminalTransProp(preParams._trans_prop);
        aidConfig.setTerminalType(preParams._type & 0xff);
        aidConfig.setTransactionCurrencyCode(preParams._trans_curr_code == null ? null : ISOUtils.hexString(preParams._trans_curr_code));
        // String.valueOf on a byte gives signed decimal text, so an exponent byte of 2 becomes
        // "2".
        aidConfig.setTransactionCurrencyExp(String.valueOf(preParams._trans_curr_exp));

        return aidConfig;
    }

    /**
     * 这个是整个模块的初始化方法
     */
    private synchronized void loadOnce(InputStream is) {
        logger.debug("" + initialized);
        // The order follows the dependencies. ensureWorkDir sets the dirPath that initCoreOperator
        // passes to jniemvInitialize, and initTerminalParams then issues kernel calls and loads
        // the asset stream.
        if (!initialized) {
            ensureWorkDir();
            initCoreOperator();
            initTerminalParams(is);
            initialized = true;
        }
    }

    /**
     * Parses the asset with EmvConfigReader and feeds each AID to addAID and each key to
     * addCAPublicKey. Each of those rebuilds the core operator when it succeeds, so the kernel is
     * re-initialised once per stored entry. Their boolean results are not checked, so a rejected
     * entry only shows up in their log output.
     */
    private void loadAidAndCapks(InputStream is) {
        EmvConfigReader reader = new EmvConfigReader();
        reader.load(is);
        loadedVersion = reader.getVersion();
        List<AIDConfig> aidList = reader.getAidConfigs();
        logger.debug("" + aidList.size());
        for (AIDConfig aidConfig : aidList) {
            logger.debug("" + ISOUtils.hexString(aidConfig.getAid()));
            this.addAID(aidConfig);
        }

        List<CAPublicKey> caPublicKeys = reader.getCAPublicKeys();
        logger.debug("-----CAPublicKey size-------" + caPublicKeys.size());
        for (CAPublicKey caPublicKey : caPublicKeys) {
            logger.debug("-----CAPublicKey-------" + ISOUtils.hexString(caPublicKey.getRid()));
            // Passes the key's own RID; if that is null, addCAPublicKey falls back to the RID tag
            // inside the key.
            this.addCAPublicKey(caPublicKey.getRid(), caPublicKey);
        }
        System.out.println("initAIDCAPK.................ok");

    }

    /**
     * Creates a new operator for the owner device and re-initialises the kernel with it and the
     * working directory. Callers that already hold a controller must register it again through the
     * controller factories.
     */
    private void initCoreOperator() {
        coreOperator = new EmvCoreOperator(this.getOwner());
        jniService.jniemvInitialize(dirPath, coreOperator);
    }

    private void ensureWorkDir() {
        // Needs context to be set; the empty type argument selects the root external files
        // directory.
        dirPath = context.getExternalFilesDir("").getAbsolutePath() + "/";
        File path = new File(dirPath);
        // mkdirs is followed by a second exists check, so a directory that cannot be created
        // raises DeviceRTException with code -100 instead of failing later inside the kernel.
        if (!path.exists()) {
            path.mkdirs();
            if (!path.exists()) {
                throw new DeviceRTException(-100,
                        "could not makeup dir!");
            }
        }
        System.out.println(dirPath);
    }

    /**
     * Each run builds a fresh options struct, so fields set by an earlier run cannot leak into the
     * next one.
     */
    private emv_opt newEmvOpt() {
        return new emv_opt();
    }

    /**
     * Asks the kernel for the log record of the given type in a 256-byte buffer. A non-positive
     * length returns null; otherwise the buffer is trimmed to the returned length (a 40-byte
     * record gives a 40-byte array) and parsed with the supplied format.
     */
    PbocTransLog readPbocLog(int type, PbocLogFormat logFormat) {
        byte[] readPbocLog = new byte[256];
        int len = jniService.jniemvGetPBOCLog(type, readPbocLog, readPbocLog.length);
        if (len <= 0) {
            logger.info("read pboc log failed!");
            return null;
        }
        byte[] data = new byte[len];
        System.arraycopy(readPbocLog, 0, data, 0, len);
        return new PbocTransLog(data, logFormat);
    }

    /**
     * 戳逐个字段获取数据
     */
    <T extends AbstractEmvPackage> T fetchPackage(Class<T> type, T origin) {
        // Collects the tags that origin declares relevant, asks the kernel to write their TLV into
        // a 9 KB (9216-byte) buffer, trims it to the returned byte count and unpacks it into
        // origin. The count must lie between 0 and the buffer size for the trimming copy to work.
        EmvPackager emvPackager = ISOUtils.newEmvPackager();

        Set<Integer> set = origin.getRelativeTags();
        int tags2[] = new int[set.size()];

        int i = 0;
        // The request lists tags in the set's iteration order.
        for (Integer iterator : set) {
            tags2[i++] = iterator;
        }

        byte[] dataArr = new byte[9 * 1024];
        int dataGet = jniService.jniemvFetchData(tags2, tags2.length, dataArr, dataArr.length);
        byte[] realData = new byte[dataGet];
        System.arraycopy(dataArr, 0, realData, 0, dataGet);
        logger.debug("get emv trans info:" + Dump.getHexDump(realData));
        return emvPackager.unpack(realData, type, origin);

    }

    <T extends AbstractEmvPackage> T fetchPackageByTags(Class<T> type, T origin, Set<Integer> tags) {
        // Same as fetchPackage, except the caller chooses the tag set instead of origin.
        EmvPackager emvPackager = ISOUtils.newEmvPackager();
        int tags2[] = new int[tags.size()];

        int i = 0;
        for (int iterator : tags) {
            tags2[i++] = iterator;
        }

        byte[] dataArr = new byte[9 * 1024];
        int dataGet = jniService.jniemvFetchData(tags2, tags2.length, dataArr, dataArr.length);
        byte[] realData = new byte[dataGet];
        System.arraycopy(dataArr, 0, realData, 0, dataGet);
        logger.debug("get emv trans info:" + Dump.getHexDump(realData));
        return emvPackager.unpack(realData, type, origin);
    }

    /**
     * Uses the default EmvTransConfig, marks the helper as a contact IC card module, and registers
     * the controller with the current core operator so that kernel callbacks reach it.
     * coreOperator must exist, so initEmvModule must have run.
     */
    @Override
    protected EmvTransController createTransController(EmvControllerListener listener) {
        InnerTransController emvTransController = new InnerTransController(getOwner(), listener, EmvTransConfig.getDefault());
        emvTransController.transHelper.attach(emvTransController, context);
        emvTransController.transHelper.setModuleType(ModuleType.COMMON_ICCARD);
        coreOperator.setTransferController(emvTransController);
        return emvTransController;
    }

    /**
     * Packs the property into TLV and reads it back to look values up by tag, copies selected
     * values into kernel data, builds the options, and starts the flow for the media type. It then
     * maps the kernel code to 0, 1, 2, 3, 4, 254 or 255 and records it on the same transInfo
     * object it returns.
     */
    EmvTransInfo runTransaction(EmvTransProperty termTransProp, EmvTransInfo transInfo) {
        System.out.println("");
        EmvTransInfo userRslt = transInfo;
        TLVPackage tlvPackage = ISOUtils.newTlvPackage();
        tlvPackage.unpack(packager.pack(termTransProp));

        // The starting value is always overwritten by a start call, because every other path
        // throws first.
        int retcode = 2;
        emv_opt opt = newEmvOpt();

        //################# step 1: equip tags
        applyTlvTag(tlvPackage, 40706, 57214);
        applyTlvTag(tlvPackage, 40707, 57215);

        // Tag 156 is stored under its own number, and only when it is present.
        byte[] tmpData = tlvPackage.getValue(156);
        if(tmpData != null) {
            setEmvData(156, tmpData);
        }

        //################# step 2: equip opt
        tmpData = tlvPackage.getValue(57201);
        // The first byte of tag 57201 becomes the sequence option, and the tag is mandatory. A
        // missing value throws before any start call, although the tags set above have already
        // reached the kernel.
        if (tmpData != null && tmpData.length > 0) {
            opt._seq_to = tmpData[0];
        } else {
            throw new EmvTransferException("pboc trans step should not be null!");
        }

        //################# step 3: set force online
        tmpData = tlvPackage.getValue(57202);
        // When tag 57202 is absent or empty, a single byte 1 is used, and the same byte goes to
        // both the option and the kernel data.
        if (tmpData == null || tmpData.length <= 0) {
            tmpData = new byte[]{1};
        }
        opt._force_online_enable = tmpData[0];
        setEmvData(57202, tmpData);

        tmpData = tlvPackage.getValue(57212);
        if (tmpData != null && tmpData.length > 0) {
            // The inner transaction type is mandatory, and only its first byte is used.
            opt._trans_type = tmpData[0];
        } else {
            throw new EmvTransferException("inner transaction type should not be null!");
        }

        //account select
        tmpData = tlvPackage.getValue(57203);
        if (tmpData != null && tmpData.length > 0) {
            // The account-selection flag is mandatory, and only its first byte is used.
            opt._account_type_enable = tmpData[0];
        } else {
            throw new EmvTransferException("acctselected indicator should not be null!");
        }

        // Always 1, whatever the property holds.
        opt._request_amt = 1;

        //################# step 3: run transaction
        if (termTransProp.getMediaType() == 0) {
            //pboc start
            retcode = jniService.jniemvStart(opt);
        } else if (termTransProp.getMediaType() == 1) {
            //rf start
            long amt = Long.valueOf(termTransProp.getAmount());
            // The amount is parsed from getAmount as a long, so a non-numeric string raises
            // NumberFormatException before the kernel is called.
            retcode = jniService.jniemvrfstart(opt, amt);
            // 18: the rf start is run once more
            if (retcode == 18) {
                // The result of the second attempt is used as it is; if it is 18 again, it falls
                // to the default branch and becomes 255.
                retcode = jniService.jniemvrfstart(opt, amt);
            }
        } else {
            // Only media types 0 (contact start) and 1 (contactless start) are accepted.
            throw new EmvTransferException("unknown mediatype:" + termTransProp.getMediaType());
        }

        //################# step 4: after transaction process
        switch (retcode) {
            // These kernel codes all collapse to 0 after the tag data is fetched. For example, a
            // kernel return of 12 triggers saveTransInfo and then sets the result to 0.
            case 0:
            case 9:
            case 10:
            case 12:
            case 17:
                saveTransInfo(userRslt);
                retcode = 0;
                break;
            // Codes 1 and 13 become 1 and also save the tag data.
            case 1:
            case 13:
                saveTransInfo(userRslt);
                retcode = 1;
                break;
            // Codes 2 and 14 become 2 without fetching any data, so transInfo keeps the values it
            // arrived with.
            case 2:
            case 14:
                retcode = 2;
                break;
            // Codes 3, 15 and 16 become 3 after the tag data is saved.
            case 3:
            case 15:
            case 16:
                saveTransInfo(userRslt);
                retcode = 3;
                break;
            // Code 4 is passed through without saving data.
            case 4:
                retcode = 4;
                break;
            // The kernel's -2 is reported as 254, and every code not listed above becomes 255.
            case -2:
                retcode = 254;
                break;
            default:
                retcode = 255;
        }
        // userRslt is the caller's transInfo object, so the caller sees the result and the saved
        // tags even without using the return value.
        userRslt.setExecuteRslt(retcode);
        return userRslt;
    }

    /**
     * Resumes the kernel after an online response. The response code is taken from the issuance
     * request, mapped to an online-result option, and the packed request is passed as field 55
     * data.
     */
    EmvTransInfo runSecondIssuance(EmvTransProperty termTransProp, SecondIssuanceRequest secondIssuanceRequest, EmvTransInfo userRslt) {
        emv_opt opt = newEmvOpt();
        int retcode = 0;
        TLVPackage tlvPackage = ISOUtils.newTlvPackage();
        tlvPackage.unpack(packager.pack(termTransProp));
        // The transaction type is mandatory here as well, and only its first byte is used.
        byte[] tmpData = tlvPackage.getValue(57212);
        if (tmpData != null && tmpData.length > 0) {
            opt._trans_type = tmpData[0];
        } else {
            throw new EmvTransferException("inner transaction type should not be null!");
        }

        // The entire packed request becomes _field55, not just selected tags.
        byte[] packData = packager.pack(secondIssuanceRequest);

        tlvPackage = ISOUtils.newTlvPackage();
        tlvPackage.unpack(packager.pack(secondIssuanceRequest));
        // Tag 138 is preferred; otherwise the last two bytes of tag 145 are used. A 10-byte 145
        // value gives bytes 8 and 9. A 145 value shorter than two bytes makes copyOfRange throw.
        tmpData = tlvPackage.getValue(138);
        if (tmpData == null) {
            tmpData = tlvPackage.getValue(145);
            if (tmpData == null) {
                throw new EmvTransferException("authcode not exists!");
            }
            tmpData = Arrays.copyOfRange(tmpData, tmpData.length - 2, tmpData.length);
        }
        // Decodes the first two bytes with the platform charset; a value shorter than two bytes
        // throws IndexOutOfBoundsException.
        String s = new String(tmpData, 0, 2);
        opt._auth_resp_code = s.getBytes();

        // "00" maps to online result 6, "01" maps to 8, and anything else, such as "05", maps to
        // 7.
        if ("00".equals(s)) {
            opt._online_result = 6;
        } else if ("01".equals(s)) {
            opt._online_result = 8;
        } else {
            opt._online_result = 7;
        }

        // Fixed at 8 here, whereas runTransaction takes the sequence option from the caller.
        opt._seq_to = 8;

        opt._field55 = packData;
        opt._field55_len = packData.length;

        // Unlike runTransaction, the contactless start is not repeated when it returns 18.
        if (termTransProp.getMediaType() == 0) {
            retcode = jniService.jniemvStart(opt);
        } else if (termTransProp.getMediaType() == 1) {
            long amt = Long.valueOf(termTransProp.getAmount());
            retcode = jniService.jniemvrfstart(opt, amt);
        } else {
            throw new EmvTransferException("unknown mediatype:" + termTransProp.getMediaType());
        }

        // This mapping is narrower than runTransaction's. A kernel return of 9 or 13 becomes 255
        // here, although runTransaction turns them into 0 and 1.
        switch (retcode) {
            case 0:
                saveTransInfo(userRslt);
                retcode = 0;
                break;
            case 1:
                saveTransInfo(userRslt);
                retcode = 1;
                break;
            case 2:
                retcode = 2;
                break;
            case 3:
                saveTransInfo(userRslt);
                retcode = 3;
                break;
            case 4:
                retcode = 4;
                break;
            case -2:
                retcode = 254;
                break;
            default:
                retcode = 255;
        }
        userRslt.setExecuteRslt(retcode);
        return userRslt;

    }

    /**
     * Passes 0 to the suspend call when sc is true and 1 when it is false, choosing the contact or
     * contactless call by media type; other media types throw.
     */
    void suspendTransaction(EmvTransProperty termTransProp, boolean sc) {
        if (sc) {
            if (termTransProp.getMediaType() == 0) {
                jniService.jniemvSuspend(0);
            } else if (termTransProp.getMediaType() == 1) {
                jniService.jniemvrfsuspend(0);
            } else {
                throw new EmvTransferException("unknown mediatype:" + termTransProp.getMediaType());
            }
        } else {
            if (termTransProp.getMediaType() == 0) {
                jniService.jniemvSuspend(1);
            } else if (termTransProp.getMediaType() == 1) {
                jniService.jniemvrfsuspend(1);
            } else {
                throw new EmvTransferException("unknown mediatype:" + termTransProp.getMediaType());
            }
        }
    }

    /**
     * The unpacked object returned by fetchPackageByTags is discarded, so the method's effect
     * comes only through the transInfo passed as origin.
     */
    void saveTransInfo(EmvTransInfo transInfo) {
        this.fetchPackageByTags(EmvTransInfo.class, transInfo, TAG_SET);
    }

    /**
     * Uses the mode 32 call to populate the module-level params. Only when that call reports an
     * error are defaults built and stored with mode 64. The asset's AIDs and keys are then loaded
     * in either case.
     */
    public void initTerminalParams(InputStream is) {
        int update = 0;
        int persist = 0;


        persist = jniService.jniemvOperAID(params, 32);
        if (persist != 0) {
            logger.error("failed to read trmnl config!" + persist);
            Arrays.fill(params._trans_ref_conv, (byte) 0);
            params._script_dev_limit = 0;
            //1.


            AbstractBitSetting settings = new ICS();
            // Builds the ICS bit string one flag at a time; only the bytes covered by
            // settings.getLength() are copied into _ics afterwards.
            settings.set(ICS.AS_Support_PSE);
            settings.set(ICS.AS_Support_CardHolder_Confirm);
            settings.set(ICS.AS_Support_Preferred_Order);
            settings.set(ICS.AS_Support_Partial_AID);
            settings.unset(ICS.AS_Support_Multi_Language);
            settings.set(ICS.AS_Support_Common_Charset);

            settings.set(ICS.DA_Support_IPKC_Revoc_Check);
            settings.set(ICS.DA_Support_Default_DDOL);
            settings.unset(ICS.DA_Support_CAPKLoad_Fail_Action);
            settings.unset(ICS.DA_Support_CAPK_Checksum);
            settings.set(ICS.CV_Support_Bypass_PIN);

            settings.set(ICS.CV_Support_PIN_Try_Counter);
            settings.set(ICS.CV_Support_Fail_CVM);
            settings.set(ICS.CV_Support_Amounts_before_CVM);
            settings.unset(ICS.CV_Support_Bypass_ALL_PIN);

            settings.set(ICS.TRM_Support_FloorLimit);
            settings.set(ICS.TRM_Support_RandomSelect);
            settings.set(ICS.TRM_Support_VelocityCheck);
            settings.set(ICS.TRM_Support_TransLog);

            settings.set(ICS.TRM_Support_ExceptionFile);
            settings.unset(ICS.TRM_Support_AIPBased);
            settings.unset(ICS.TRM_Use_EMV_LogPolicy);
            settings.set(ICS.TAA_Support_TAC);

            settings.unset(ICS.TAA_Support_DAC_before_1GenAC);
            settings.set(ICS.TAA_Support_DAC_after_1GenAC);
            settings.unset(ICS.TAA_Support_Skip_DAC_OnlineFail);
            settings.set(ICS.TAA_Support_DAC_OnlineFail);

            settings.set(ICS.TAA_Support_CDAFail_Detected);
            settings.set(ICS.TAA_Support_CDA_Always_in_ARQC);
            settings.set(ICS.TAA_Support_CDA_Alawys_in_2TC);
            settings.set(ICS.CP_Support_Force_Online);

            settings.unset(ICS.CP_Support_Force_Accept);
            settings.unset(ICS.CP_Support_Advices);
            settings.unset(ICS.CP_Support_Issuer_VoiceRef);
            settings.set(ICS.CP_Support_Batch_Data_Capture);

            settings.set(ICS.CP_Support_Online_Data_capture);
            settings.set(ICS.CP_Support_Default_TDOL);
            settings.unset(ICS.MISC_Support_Account_Select);
            settings.set(ICS.MISC_Support_ISDL_Greater_than_128);

            settings.set(ICS.MISC_Support_Internal_Date_Mana);
            settings.unset(ICS.DA_Support_CAPKLoad_Fail_Action);
            settings.unset(ICS.DA_Support_CAPK_Checksum);
            logger.debug(EMPTY + Dump.getHexDump(settings.toByteArray()));
            // _ics must be at least settings.getLength() bytes long, or the copy throws.
            System.arraycopy(settings.toByteArray(), 0, params._ics, 0, settings.getLength());

            //2.
            params._status = 0x02;

            //3.

            params._ec_indicator = (byte) 1;
            //4.
            params._type = 0x22;

            //5.
            settings = new TerminalCapability();
            // The terminal capability bits are copied into _cap the same way, covering getLength()
            // bytes.
            settings.set(TerminalCapability.TC_Manual_Key_Entry);
            settings.set(TerminalCapability.TC_Magnetic_Stripe);
            settings.set(TerminalCapability.TC_IC_With_Contacts);
            settings.set(TerminalCapability.TC_Plaintext_PIN);
            settings.set(TerminalCapability.TC_Enciphered_PIN_Online);
            settings.set(TerminalCapability.TC_Signature_Paper);
            settings.unset(TerminalCapability.TC_Enciphered_PIN_Offline);
            settings.set(TerminalCapability.TC_No_CVM_Required);
            settings.set(TerminalCapability.TC_Cardholder_Cert);
            settings.set(TerminalCapability.TC_SDA);
            settings.set(TerminalCapability.TC_DDA);
            settings.unset(TerminalCapability.TC_Card_Capture);
            settings.set(TerminalCapability.TC_CDA);
            logger.debug(EMPTY + Dump.getHexDump(settings.toByteArray()));

            System.arraycopy(settings.toByteArray(), 0, params._cap, 0, settings.getLength());


            //6.
            settings = new AdditionalTerminalCapability();
            // The additional terminal capability bits include code table 1 only, and they end up
            // in _add_cap.
            settings.set(AdditionalTerminalCapability.ATC_Cash);
            settings.set(AdditionalTerminalCapability.ATC_Goods);
            settings.set(AdditionalTerminalCapability.ATC_Services);
            settings.set(AdditionalTerminalCapability.ATC_Cashback);
            settings.set(AdditionalTerminalCapability.ATC_Inquiry);
            settings.set(AdditionalTerminalCapability.ATC_Transfer);
            settings.set(AdditionalTerminalCapability.ATC_Payment);
            settings.set(AdditionalTerminalCapability.ATC_Administrative);
            settings.set(AdditionalTerminalCapability.ATC_Cash_Deposit);
            settings.set(AdditionalTerminalCapability.ATC_Numeric_Keys);
            settings.set(AdditionalTerminalCapability.ATC_Alphabetic_Special_Keys);
            settings.set(AdditionalTerminalCapability.ATC_Command_Keys);
            settings.set(AdditionalTerminalCapability.ATC_Function_Keys);
            settings.set(AdditionalTerminalCapability.ATC_Print_Attendant);
            settings.unset(AdditionalTerminalCapability.ATC_Print_Cardholder);
            settings.set(AdditionalTerminalCapability.ATC_Display_Attendant);
            settings.set(AdditionalTerminalCapability.ATC_Display_Cardholder);
            settings.unset(AdditionalTerminalCapability.ATC_Code_Table_10);
            settings.unset(AdditionalTerminalCapability.ATC_Code_Table_9);
            settings.unset(AdditionalTerminalCapability.ATC_Code_Table_8);
            settings.unset(AdditionalTerminalCapability.ATC_Code_Table_7);
            settings.unset(AdditionalTerminalCapability.ATC_Code_Table_6);
            settings.unset(AdditionalTerminalCapability.ATC_Code_Table_5);
            settings.unset(AdditionalTerminalCapability.ATC_Code_Table_4);
            settings.unset(AdditionalTerminalCapability.ATC_Code_Table_3);
            settings.unset(AdditionalTerminalCapability.ATC_Code_Table_2);
            settings.set(AdditionalTerminalCapability.ATC_Code_Table_1);
            logger.debug(EMPTY + Dump.getHexDump(settings.toByteArray()));
            System.arraycopy(settings.toByteArray(), 0, params._add_cap, 0, settings.getLength());



            //7.
            params._pos_entry = (byte)0x80;

            //8.
            System.arraycopy(new byte[]{}, 0, params._acq_id, 0, 6);

            //9.
            System.arraycopy(new byte[]{}, 0, params._mer_category_code, 0, 2);

            //10.
            String pos_id = "123456789012345";
            // Writes the 15 ASCII bytes of the literal, so _merchant_id must be at least that
            // long; any bytes after them keep their previous value.
            System.arraycopy(pos_id.getBytes(), 0, params._merchant_id, 0, pos_id.getBytes().length);

            //11.
            System.arraycopy(new byte[]{}, 0, params._trans_curr_code, 0, 2);

            //12.
            params._trans_curr_exp = 0;

            //13.
            System.arraycopy(new byte[]{}, 0, params._trans_ref_curr_code, 0, 2);

            //14.
            params._trans_ref_curr_exp = 0;

            //15.

            System.arraycopy(new byte[]{}, 0, params._term_country_code, 0, 2);

            //16.
            String sn = "";
            System.arraycopy(sn.getBytes(), 0, params._ifd_serial_num, 0, 8);

            //17.
            String tmid = "12345678";
            // Writes 8 ASCII bytes into the start of _terminal_id.
            System.arraycopy(tmid.getBytes(), 0, params._terminal_id, 0, tmid.getBytes().length);


            //progress 1.
            params._fallback_posentry = 0;

            //progress 2.
            params._limit_exist = 0;

            //progress 3.
            System.arraycopy(new byte[]{}, 0, params._ec_limit, 0, 6);

            //progress 4.
            System.arraycopy(new byte[]{}, 0, params._cl_limit, 0, 6);

            //progress 5.
            System.arraycopy(new byte[]{}, 0, params._cl_offline_limit, 0, 6);

            //progress 6.
            System.arraycopy(new byte[]{}, 0, params._cvm_limit, 0, 6);

            //progress 7.
            Arrays.fill(params._trans_prop, (byte) 0);
            // _trans_prop has just been zero-filled, and every listed transfer-property bit is
            // unset, so the default leaves all of these features off.
            settings = new TransferProperty();
            settings.unset(TransferProperty.EMV_PROP_MSD);
            settings.unset(TransferProperty.EMV_PROP_PBOCCLSS);
            settings.unset(TransferProperty.EMV_PROP_QPBOC);
            settings.unset(TransferProperty.EMV_PROP_PBOC);

            settings.unset(TransferProperty.EMV_PROP_OFFLINE_ONLY);
            settings.unset(TransferProperty.EMV_PROP_ONLINEPIN);
            settings.unset(TransferProperty.EMV_PROP_SIGNATURE);
            logger.debug(EMPTY + Dump.getHexDump(settings.toByteArray()));
            System.arraycopy(settings.toByteArray(), 0, params._trans_prop, 0, settings.getLength());

            //progress 8.
            params._status_check = 0;

            //aid len
            params._aid_len = 16;


            // A failed store is only logged; loading of AIDs and keys still follows.
            update = jniService.jniemvOperAID(params, 64);
            if (update != 0) {
                logger.error("failed to init trmnl params!" + update);
            }

        }
        // Runs whether the kernel returned stored parameters or defaults were built, so the asset
        // is always applied on top.
        loadAidAndCapks(is);

    }

    /**
     * Works on a local emvparam. The mode 32 call fills it, the mode 16 call looks up this AID,
     * each tag present in the config then overwrites its field, and mode 2 stores the result. It
     * returns true only when the store returns 0, and only then rebuilds the core operator.
     */
    @Override
    public boolean addAID(AIDConfig aidConfig) {
        byte[] tmpData;
        emvparam params = new emvparam();
        TLVPackage tlvPackage = ISOUtils.newTlvPackage();
        tlvPackage.unpack(packager.pack(aidConfig));

        // The AID is read from tag 40710 and is the one mandatory value.
        byte[] aid = tlvPackage.getValue(40710);
        if(aid == null) {
            throw new EmvTransferException("aid should not be null!");
        }

        int update = 0;
        // A failure is only logged, so editing continues on a struct that still holds whatever the
        // call left in it.
        int persist = jniService.jniemvOperAID(params, 32);

        if (persist != 0) {
            logger.error("failed to read trmnl config!" + persist);
        }

        // The AID is copied at full length, so one longer than _aid throws; _aid_len is later
        // overwritten if tag 57127 is present.
        System.arraycopy(aid, 0, params._aid, 0, aid.length);
        params._aid_len = (byte) aid.length;
        // This is the same mode 16 call that fetchSpecifiedAID uses to look an AID up. For a new
        // AID it may fail, and that failure is only logged, so the fields keep the values from the
        // mode 32 call.
        update = jniService.jniemvOperAID(params, 16);
        if(update != 0) {
            logger.error("failed to read aid params![" + Dump.getHexDump(aid) + "]" + update);
        }

        //aid prefix system
        tmpData = tlvPackage.getValue(57089);
        // Only the presence of a non-empty value counts, not its contents: a one-byte value of 0
        // still sets the indicator to 1 and turns on the partial-AID bit in the ICS.
        if(tmpData != null && tmpData.length > 0) {
            params._app_sel_indicator = 1;
            //Modify ICS
            AbstractBitSetting ics = new ICS(params._ics);
            ics.set(ICS.AS_Support_Partial_AID);
            params._ics = ics.toByteArray();
        }

        //app version
        tmpData = tlvPackage.getValue(40713);
        if(tmpData != null) {
            // Each array copy takes at most the destination's length, so a longer value is
            // truncated and a shorter one leaves the trailing bytes from the earlier call in
            // place.
            System.arraycopy(tmpData, 0, params._app_ver, 0, Math.min(tmpData.length, params._app_ver.length));
        }

        //default tac
        tmpData = tlvPackage.getValue(57105);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._tac_default, 0, Math.min(tmpData.length, params._tac_default.length));
        }

        //online tac
        tmpData = tlvPackage.getValue(57106);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._tac_online, 0, Math.min(tmpData.length, params._tac_online.length));
        }

        //denial tac
        tmpData = tlvPackage.getValue(57107);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._tac_denial, 0, Math.min(tmpData.length, params._tac_denial.length));
        }

        //floor limit(check with trans amt)
        tmpData = tlvPackage.getValue(40731);
        if (tmpData != null) {
            //AID领域
            System.arraycopy(tmpData, 0, params._floorlimit, 0, Math.min(tmpData.length, params._floorlimit.length));
        }

        // threshold value for biased random selection
        tmpData = tlvPackage.getValue(57109);
        if (tmpData != null) {
            //AID领域
            System.arraycopy(tmpData, 0, params._threshold_value, 0, Math.min(tmpData.length, params._threshold_value.length));
        }

        //max target percentage for biased random selection
        tmpData = tlvPackage.getValue(57110);
        // Each percentage uses only the first byte of its tag.
        if (tmpData != null && tmpData.length > 0) {
            //AID领域
            params._max_target_percent = tmpData[0];
        }

        tmpData = tlvPackage.getValue(57111);
        if(tmpData != null && tmpData.length > 0) {
            //AID领域
            params._target_percent = tmpData[0];
        }

        tmpData = tlvPackage.getValue(57108);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._default_ddol, 0, Math.min(tmpData.length, params._default_ddol.length));
            // The DDOL length follows the number of bytes copied, but tag 57128 further down
            // overrides it when present.
            params._default_ddol_len = (byte) Math.min(tmpData.length, params._default_ddol.length);
        }

        // _limit_exist is rebuilt as a bit mask: 1 for the EC limit, 2 for the contactless limit,
        // 4 for the contactless offline limit and 8 for the CVM limit. When only the contactless
        // and CVM limits are present, the mask is 2 | 8 = 10.
        params._limit_exist = 0x00;

        //AID领域
        tmpData = tlvPackage.getValue(40827);
        {
            if(tmpData != null) {
                params._limit_exist |= 1;
                System.arraycopy(tmpData, 0, params._ec_limit, 0, Math.min(tmpData.length, params._ec_limit.length));
            }
        }

        //AID领域
        tmpData = tlvPackage.getValue(57120);
        {
            if(tmpData != null) {
                params._limit_exist |= 2;
                System.arraycopy(tmpData, 0, params._cl_limit, 0, Math.min(tmpData.length, params._cl_limit.length));
            }
        }

        //AID领域
        tmpData = tlvPackage.getValue(57113);
        {
            if(tmpData != null) {
                params._limit_exist |= 4;
                System.arraycopy(tmpData, 0, params._cl_offline_limit, 0, Math.min(tmpData.length, params._cl_offline_limit.length));
            }
        }
        //AID领域
        tmpData = tlvPackage.getValue(57121);
        {
            if(tmpData != null) {
                params._limit_exist |= 8;
                System.arraycopy(tmpData, 0, params._cvm_limit, 0, Math.min(tmpData.length, params._cvm_limit.length));
            }
        }

        tmpData = tlvPackage.getValue(57125);
        if(tmpData != null && tmpData.length > 0) {
            params._status = tmpData[0];
        }

        // An absent or empty value replaces _trans_prop with an empty array instead of leaving the
        // earlier value.
        tmpData = tlvPackage.getValue(40806);
        if(tmpData != null && tmpData.length > 0) {
            //AID领域
            System.arraycopy(tmpData, 0, params._trans_prop, 0, Math.min(tmpData.length, params._trans_prop.length));
        } else {
            params._trans_prop = new byte[]{};
        }

        //AID领域
        tmpData = tlvPackage.getValue(40725);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._mer_category_code, 0, Math.min(tmpData.length, params._mer_category_code.length));
        }
        //AID领域
        tmpData = tlvPackage.getValue(24362);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._trans_curr_code, 0, Math.min(tmpData.length, params._trans_curr_code.length));
        }
        //AID领域
        tmpData = tlvPackage.getValue(40730);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._term_country_code, 0, Math.min(tmpData.length, params._term_country_code.length));
        }
        //AID领域
        tmpData = tlvPackage.getValue(24374);
        if(tmpData != null && tmpData.length > 0) {
            params._trans_curr_exp = tmpData[0];
        }
        //AID领域
        tmpData = tlvPackage.getValue(40757);
        if(tmpData != null && tmpData.length > 0) {
            params._type = tmpData[0];
        }
        //AID领域
        tmpData = tlvPackage.getValue(40755);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._cap, 0, Math.min(tmpData.length, params._cap.length));
        }
        //AID领域
        tmpData = tlvPackage.getValue(40768);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._add_cap, 0, Math.min(tmpData.length, params._add_cap.length));
        }
        //AID领域
        tmpData = tlvPackage.getValue(57126);
        // This and the following length tags use their first byte without checking for an empty
        // value.
        if(tmpData != null) {
            params._status_check = tmpData[0];
        }
        //AID领域
        tmpData = tlvPackage.getValue(57127);
        // Overrides the _aid_len taken from the AID's length; a 7-byte AID sent with a 57127 value
        // of 5 is stored with length 5.
        if(tmpData != null) {
            params._aid_len = tmpData[0];
        }
        //AID领域
        tmpData = tlvPackage.getValue(57129);
        // The TDOL length comes only from tag 57129 here, because the TDOL copy below does not
        // update it, unlike in setTrmnlParams.
        if(tmpData != null) {
            params._default_tdol_len = tmpData[0];
        }
        //AID领域
        tmpData = tlvPackage.getValue(57128);
        if(tmpData != null) {
            params._default_ddol_len = tmpData[0];
        }
        //AID领域
        tmpData = tlvPackage.getValue(57157);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._default_tdol, 0, Math.min(tmpData.length, params._default_tdol.length));
        }
        //AID领域
        tmpData = tlvPackage.getValue(40705);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._acq_id, 0, Math.min(tmpData.length, params._acq_id.length));
        }
        // Mode 2 stores the edited struct; only a zero result counts as success and rebuilds the
        // core operator.
        update = jniService.jniemvOperAID(params, 2);
        if (update != 0) {
            logger.debug("failed to add aid![" + Dump.getHexDump(aid) + "]" + update);
        } else {
            initCoreOperator();
        }

        return update == 0;
    }


    /**
     * The byte form is unpacked into a new AIDConfig, with no origin object, and then goes through
     * addAID unchanged.
     */
    @Override
    public boolean addAIDWithDataSource(byte[] aidConfig) {
        return this.addAID(packager.unpack(aidConfig, AIDConfig.class, null));
    }


    /**
     * CA Public key
     *
     * @param rid
     * @param caPublicKey
     */
    @Override
    public boolean addCAPublicKey(byte[] rid, CAPublicKey caPublicKey) {
        // Fills a fresh capk from the key's TLV and stores it with mode 2; success rebuilds the
        // core operator. The return value is true only when the kernel returns 0.
        byte[] tmpData;
        TLVPackage tlvPackage = ISOUtils.newTlvPackage();
        tlvPackage.unpack(packager.pack(caPublicKey));
        capk param = new capk();
        int update = 0;
        //CAPublicKey


        if (rid != null) {
            // An explicit rid argument wins over tag 40710, and either one is truncated to the
            // size of _rid.
            System.arraycopy(rid, 0, param._rid, 0, Math.min(rid.length, param._rid.length));
        } else {
            rid = tlvPackage.getValue(40710);
            if(rid == null) {
                throw new EmvTransferException("rid should not be null!");
            }
            System.arraycopy(rid, 0, param._rid, 0, Math.min(rid.length, param._rid.length));
        }


        // The stored length is the tag's length, cast to byte; a 248-byte modulus is held as -8
        // and read back as 248 through the & 0xff in fetchSpecifiedCAPublicKey.
        tmpData = tlvPackage.getValue(57090);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, param.pk_modulus, 0, Math.min(tmpData.length, param.pk_modulus.length));
            param.pk_mod_len = (byte) tmpData.length;
        }
        //1. KEY
        tmpData = tlvPackage.getValue(57092);
        if(tmpData != null) {
            // The exponent is left-padded with zero bytes to three bytes, so a one-byte exponent
            // becomes two zero bytes followed by that byte.
            System.arraycopy(ISOUtils.padLeft(tmpData, 3, (byte) 0), 0, param.pk_exponent, 0, 3);
        }
        tmpData = tlvPackage.getValue(57091);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, param._hashvalue, 0, Math.min(tmpData.length, param._hashvalue.length));
        }
        tmpData = tlvPackage.getValue(57093);
        // Values shorter than three bytes are ignored; longer ones are left-padded with spaces to
        // four bytes before _expired_date.length bytes are copied.
        if(tmpData != null && tmpData.length >= 3) {
            System.arraycopy(ISOUtils.padLeft(tmpData, 4, (byte) ' '), 0, param._expired_date, 0, param._expired_date.length);

        }

        tmpData = tlvPackage.getValue(40738);
        if(tmpData != null && tmpData.length > 0) {
            // The index and both algorithm identifiers take only the first byte of their tags.
            param._index = tmpData[0];
        }
        tmpData = tlvPackage.getValue(57095);
        if(tmpData != null && tmpData.length > 0) {
            param._pk_algorithm = tmpData[0];
        }
        tmpData = tlvPackage.getValue(57094);
        if(tmpData != null && tmpData.length > 0) {
            param._hash_algorithm = tmpData[0];
        }

        update = jniService.jniemvOperCAPK(param, 2);



        if (update != 0) {
            logger.debug("failed to update capk!" + Dump.getHexDump(rid) + "," + update);
        } else {
            initCoreOperator();

        }


        return update == 0;
    }

    @Override
    public boolean addCAPublicKeyWithDataSource(byte[] caPublicKey) {
        // key.getRid may be null, in which case addCAPublicKey reads the RID from the key's own
        // TLV instead.
        CAPublicKey key = packager.unpack(caPublicKey, CAPublicKey.class, null);
        return this.addCAPublicKey(key.getRid(), key);
    }


    /**
     * @return -1 if no record can be read.
     */
    int getLastPbocLogLength() {
        // Queries the kernel with type -2 and returns the byte count the kernel reports, or -1
        // when that count is zero or negative.
        byte[] readPbocLog = new byte[256];
        int len = jniService.jniemvGetPBOCLog(-2, readPbocLog, readPbocLog.length);
        if (len <= 0) {
            logger.info("no pboc record found!");
            len = -1;
        }
        return len;
    }

    /**
     * Reads with type 0 and wraps the trimmed bytes as the format that readPbocLog needs to parse
     * records; it returns null when nothing is read.
     */
    PbocLogFormat readPbocLogFormat() {
        byte[] readPbocLog = new byte[256];
        int len = jniService.jniemvGetPBOCLog(0, readPbocLog, readPbocLog.length);
        if (len <= 0) {
            logger.info("read pboc log fmt failed!");
            return null;
        }
        byte[] data = new byte[len];
        System.arraycopy(readPbocLog, 0, data, 0, len);
        return new PbocLogFormat(data);
    }


    @Override
    public boolean clearAllAID() {
        // An empty struct with mode 128 is sent, so no AID field is involved; success rebuilds the
        // core operator.
        emvparam param = new emvparam();
        int update = jniService.jniemvOperAID(param, 128);

        if (update != 0) {
            logger.debug("failed to clear aids!" + update);
        } else {
            initCoreOperator();
        }
        return update == 0;
    }

    @Override
    public boolean clearAllCAPublicKey() {
        // For key calls, the code uses mode 32 to clear every key, while for AID calls it uses
        // mode 32 to fill the struct before editing.
        capk param = new capk();
        int update = jniService.jniemvOperCAPK(param, 32);
        if (update != 0) {
            logger.debug("failed to clear CAPublicKeys!" + update);
        } else {
            initCoreOperator();

        }
        return update == 0;
    }

    @Override
    public boolean clearAllCAPublicKey(byte[] rid) {
        // Passes rid straight to the kernel without the null check that clearCAPublicKeyByRid
        // performs; otherwise the two methods make the same call.
        int update = jniService.jniemvremoveCAPKByRID(rid);
        if (update != 0) {
            logger.debug("failed to clear allCAPublicKey!" + update);
        } else {
            initCoreOperator();
        }
        return update == 0;
    }

    @Override
    public boolean clearCAPublicKeyByRid(byte[] rid) {
        // A null RID returns false without calling the kernel.
        if (rid == null) {
            logger.debug("rid should not be null!");
            return false;
        }
        int update = jniService.jniemvremoveCAPKByRID(rid);

        if (update != 0) {
            logger.debug("failed to clear capks:" + Dump.getHexDump(rid) + "," + update);
        } else {
            initCoreOperator();

        }
        return update == 0;
    }


    @Override
    public boolean deleteAID(byte[] aid) {
        emvparam params = new emvparam();
        int update = 0;
        // A null AID throws here, whereas deleteCAPublicKey returns false for a null RID.
        if (aid == null) {
            throw new EmvTransferException("aid should not be null!");
        }
        //AID領域
        System.arraycopy(aid, 0, params._aid, 0, aid.length);

        params._aid_len = (byte) aid.length;

        // Mode 1 deletes by the AID bytes and length in the struct; an AID longer than _aid throws
        // during the copy before this call.
        update = jniService.jniemvOperAID(params, 1);

        if (update != 0) {
            logger.debug("failed to delete aid![" + Dump.getHexDump(aid) + "]" + update);
        } else {
            initCoreOperator();

        }
        return update == 0;
    }


    @Override
    public boolean deleteCAPublicKey(byte[] rid, int index) {
        if (rid == null) {
            logger.debug("rid should not be null!");
            return false;
        }
        capk param = new capk();

        System.arraycopy(rid, 0, param._rid, 0, rid.length);
        // The index keeps its low eight bits, so 0x105 is sent as 0x05.
        param._index = (byte) (index & 0xff);

        int update = jniService.jniemvOperCAPK(param, 1);
        if (update != 0) {
            logger.debug("failed to delete capk:" + Dump.getHexDump(rid) + "," + update);
        } else {
            initCoreOperator();

        }
        return update == 0;
    }

    @Override
    public List<AIDConfig> fetchAllAID() {
        return null;
    }

    @Override
    public byte[] fetchLastTradeInfo(byte[] objectFormatter) {
        return null;
    }


    @Override
    public AIDConfig fetchSpecifiedAID(byte[] aid) {
        int update;
        // Sets only the AID and its length, then fills the rest with the mode 16 lookup; on
        // failure it returns null.
        emvparam param = new emvparam();

        //AID領域
        System.arraycopy(aid, 0, param._aid, 0, aid.length);
        param._aid_len = (byte) (aid.length & 0xFF);


        update = jniService.jniemvOperAID(param, 16);


        if (update != 0) {
            logger.debug("get aid failed!" + Dump.getHexDump(aid) + ",," + update);
            return null;
        }

        return toAidConfig(param);
    }


    @Override
    public CAPublicKey fetchSpecifiedCAPublicKey(byte[] rid, int id) {
        int update;
        capk param = new capk();
        // The caller's array is placed directly into the struct, so its length is whatever the
        // caller passed.
        param._rid = rid;
        param._index = (byte) (id & 0xFF);


        update = jniService.jniemvOperCAPK(param, 16);

        if (update != 0) {
            logger.debug("get capk failed!" + Dump.getHexDump(rid) + "," + id + "," + update);
            return null;
        }

        // The modulus is trimmed to the stored length, read as unsigned so that lengths from 128
        // to 255 survive.
        byte[] pk_modulus = new byte[param.pk_mod_len & 0xff];
        byte[] expirationDateBuf = param._expired_date;

        // Each BCD byte yields two digits, so a 4-byte expiry field becomes an 8-character string.
        String dateStr = ISOUtils.bcd2str(expirationDateBuf, 0, expirationDateBuf.length * 2, true);
        SimpleDateFormat sdf = new SimpleDateFormat("");
        Date date;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            // A date that cannot be parsed becomes DeviceRTException with code -100 instead of a
            // null result.
            throw new DeviceRTException(-100,
                    "could not parse dateStr to yyyyMMdd!" + dateStr);
        }

        System.arraycopy(param.pk_modulus, 0, pk_modulus, 0, pk_modulus.length);

        // The exponent, hash and RID arrays come straight from the struct filled by the kernel.
        CAPublicKey publicKey = new CAPublicKey(param._index, param._hash_algorithm, param._pk_algorithm,
                pk_modulus, param.pk_exponent, param._hashvalue, date, param._rid);
        return publicKey;
    }

    @Override
    public String getDescription() {
        return EX_MODULE_TYPE;
    }

    @Override
    public EmvTransController getEmvTransController(EmvControllerListener controlListenr) {
        // Unlike createTransController, this uses the two-argument controller constructor and sets
        // no module type; it still registers the controller with the current core operator.
        InnerTransController emvTransController = new InnerTransController(getOwner(), controlListenr);
        emvTransController.transHelper.attach(emvTransController, context);
        coreOperator.setTransferController(emvTransController);
        return emvTransController;
    }

    @Override
    public String getExModuleType() {
        return EX_MODULE_TYPE;
    }

    /**
     * Together with isStandardModule returning false, this marks the module as nonstandard,
     * identified by EX_MODULE_TYPE.
     */
    @Override
    public ModuleType getStandardModuleType() {
        return null;
    }


    @Override
    public void initEmvModule(Context context) {
        logger.debug("initEmvModule!");
        InputStream is = null;
        try {
            is = context.getAssets().open("aid_capk.app");
        } catch (IOException e) {
            logger.error("open aid_capk.app failed!", e);
            // The IOException is logged, and an EmvTransferException carrying only a message is
            // thrown.
            throw new EmvTransferException("failed to init aid & capk");
        }
        // context must be stored before loadOnce because ensureWorkDir reads it. On a repeat call
        // the context is still replaced and the asset reopened, while loadOnce skips all set-up.
        this.context = context;
        loadOnce(is);
    }


    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public boolean setTrmnlParams(TerminalConfig terminalConfig) {
        byte[] tmpData;
        // A local struct is filled with the mode 32 call, each tag present in the config
        // overwrites its field, and mode 64 stores it, the same mode initTerminalParams uses for
        // its defaults.
        emvparam params = new emvparam();
        TLVPackage tlvPackage = ISOUtils.newTlvPackage();
        tlvPackage.unpack(packager.pack(terminalConfig));

        int update = 0;
        int persist = jniService.jniemvOperAID(params, 32);
        if (persist != 0) {
            logger.debug("failed to read trmnl params!" + persist);
        }

        //1. ICS
        tmpData = tlvPackage.getValue(57210);
        if(tmpData != null) {
            // The ICS value is copied over the current bytes up to the length of _ics, and the
            // remaining bytes stay as they were.
            System.arraycopy(tmpData, 0, params._ics, 0, Math.min(tmpData.length, params._ics.length));
        }
        //2.
        tmpData =tlvPackage.getValue(40757);
        if(tmpData != null && tmpData.length > 0) {
            params._type = tmpData[0];
        }
        //3.
        tmpData = tlvPackage.getValue(40755);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._cap, 0, Math.min(tmpData.length, params._cap.length));
        }
        //4.
        tmpData = tlvPackage.getValue(40768);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._add_cap, 0, Math.min(tmpData.length, params._add_cap.length));
        }
        //5.
        tmpData =tlvPackage.getValue(40761);
        if(tmpData != null && tmpData.length > 0) {
            params._pos_entry = tmpData[0];
        }
        //6.
        tmpData =tlvPackage.getValue(40705);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._acq_id, 0, Math.min(tmpData.length, params._acq_id.length));
        }

        //7.
        tmpData = tlvPackage.getValue(40725);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._mer_category_code, 0, Math.min(tmpData.length, params._mer_category_code.length));
        }

        //8.
        tmpData = tlvPackage.getValue(40726);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._merchant_id, 0, Math.min(tmpData.length, params._merchant_id.length));
        }

        //9.attention
        tmpData = tlvPackage.getValue(40782);
        // Always replaced with 20 zero bytes, so a config without tag 40782 clears the stored
        // merchant name and a longer name is cut to 20 bytes.
        params._merchant_name = new byte[20];
        if(tmpData != null)
        System.arraycopy(tmpData, 0, params._merchant_name, 0, Math.min(tmpData.length, params._merchant_name.length));

        //10.
        tmpData = tlvPackage.getValue(24362);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._trans_curr_code, 0, Math.min(tmpData.length, params._trans_curr_code.length));
        }
        //11.
        tmpData = tlvPackage.getValue(24374);
        if(tmpData != null && tmpData.length > 0) {
            params._trans_curr_exp = tmpData[0];
        }
        //12.
        tmpData = tlvPackage.getValue(40764);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._trans_ref_curr_code, 0, Math.min(tmpData.length, params._trans_ref_curr_code.length));
        }
        //13.
        tmpData =tlvPackage.getValue(40765);
        if(tmpData != null && tmpData.length > 0) {
            params._trans_ref_curr_exp = tmpData[0];
        }
        //14.
        tmpData =tlvPackage.getValue(40730);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._term_country_code, 0, Math.min(tmpData.length, params._term_country_code.length));
        }
        //15.
        tmpData =tlvPackage.getValue(40734);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._ifd_serial_num, 0, Math.min(tmpData.length, params._ifd_serial_num.length));
        }
        //16.
        tmpData =tlvPackage.getValue(40732);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._terminal_id, 0, Math.min(tmpData.length, params._terminal_id.length));
        }
        //17.
        tmpData =tlvPackage.getValue(57157);
        if(tmpData != null) {
            System.arraycopy(tmpData, 0, params._default_tdol, 0, Math.min(tmpData.length, params._default_tdol.length));
            // Here the TDOL length follows the copied byte count, which addAID does not do.
            params._default_tdol_len = (byte) Math.min(tmpData.length, params._default_tdol.length);
        }
        //18.
        tmpData =tlvPackage.getValue(57089);
        if(tmpData != null && tmpData.length > 0)
            params._app_sel_indicator = tmpData[0];
        //19.
        tmpData =tlvPackage.getValue(57152);
        if(tmpData != null && tmpData.length > 0)
            params._fallback_posentry = tmpData[0];

        // Always emptied, whatever the terminal config holds.
        params._trans_prop = new byte[]{};


        update = jniService.jniemvOperAID(params, 64);

        if (update != 0) {
            logger.error("failed to update trmnl params!" + update);
        } else {
            // Only a successful store rebuilds the core operator, so existing controllers must be
            // registered again afterwards.
            initCoreOperator();
        }
        return update == 0;
    }
}
