/*
 * Declares the callback contracts and value enums through which asynchronous reader operations
 * report back. Each operation pairs with a nested listener interface whose method receives the
 * operation's result as a String, byte array, boxed number, enum constant or result object. Most
 * listeners extend OnErrorListener and add one success method, so an implementation supplies that
 * method plus whatever OnErrorListener declares. Five listeners extend nothing: the open, send,
 * destroy and close listeners, and the JSON-based CilpRetrunListener. The enums hold no logic, and
 * their declaration order fixes each constant's ordinal; nothing here keeps state or requires a
 * call order.
 */
package com.landicorp.mpos.readerBase;

import com.landicorp.mpos.commonClass.MPosCapability;
import com.landicorp.mpos.commonClass.MPosDeviceInfo;
import com.landicorp.mpos.commonClass.MPosEMVCompleteResult;
import com.landicorp.mpos.commonClass.MPosEMVContinueTradeResult;
import com.landicorp.mpos.commonClass.MPosEMVProcessResult;
import com.landicorp.mpos.commonClass.MPosKeyBoardData;
import com.landicorp.mpos.commonClass.MPosQpbocReadFlowResult;
import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.commonClass.MPosTusnInfo;
import com.landicorp.mpos.commonClass.MposTrackData;
import com.landicorp.mpos.commonClass.UserData;
import com.landicorp.mpos.readerBase.basicCommand.MPosTerminalInfo;

import org.json.JSONObject;

/**
 * Every member type is nested in an interface, so the language makes each one implicitly public
 * and static. Implementers write BasicReaderListeners.Name or import the nested type, and never
 * need an instance of the outer interface.
 */
public interface BasicReaderListeners {

    /**
     * 连接设备
     *
     */
    interface OpenDeviceListener{
        /**
         * 连接设备成功
         */
        void openSucc();

        /**
         * 连接设备失败
         */
        void openFail();
    }

    /**
     * 发送命令Listener
     *
     */
    interface SendListener {
        /**
         * 发送命令成功
         */
        void sendSucc();

        /**
         * 发送命令失败
         *
         * @param errorCode 错误码
         */
        void sendFail(int errorCode);
    }

    /**
     * 断开设备
     *
     */
    interface DestroyDeviceListener {
        /**
         * 断开设备成功
         */
        void destroySucc();
    }

    /**
     * 关闭设备
     *
     */
    interface CloseDeviceListener {
        /**
         * 关闭设备成功
         */
        void closeSucc();
    }

    /**
     * 加载密钥监听
     *
     */
    interface LoadKeyListener extends OnErrorListener {
        /**
         * 加载密钥成功
         */
        void onLoadKeySucc();
    }

    /**
     * 获取随机数
     *
     */
    interface GetRandomCodeListener extends OnErrorListener {
        /**
         * 获取随机数成功
         *
         * @param randomCode
         */
        void onGetRandomCodeSucc(String randomCode);
    }

    /**
     * 发送自定义命令
     *
     */
    interface SendCommandListnener extends OnErrorListener {
        /**
         * 发送命令成功
         *
         * @param result
         */
        void onSendCommandSucc(String result);
    }

    /**
     * 读取卡号参数
     *
     */
    interface GetPANListener extends OnErrorListener {
        /**
         * 获取卡号成功
         *
         * @param PAN
         *            卡号
         */
        void onGetPANSucc(String PAN);
    }

    /**
     * 等待输入数据参数
     *
     */
    interface WaitForInputDataListener extends OnErrorListener {
        /**
         * 获取输入数据成功
         *
         * @param inputData
         */
        void onWaitForInputDataSucc(String inputData);
    }

    /**
     * 获取设备信息
     *
     */
    interface GetDeviceInfoListener extends OnErrorListener {
        /**
         * 获取设备信息成功
         *
         * @param mPosDeviceInfo
         */
        void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo);
    }

    /**
     * 电量等级
     *
     */
    enum DeviceElectricity {
        /**
         * 电池损坏
         */
        BAD_BATTERY,
        /**
         * 请充电
         */
        NEED_CHARGE,
        /**
         * 低电量
         */
        LOW_BATTERY,
        /**
         * 正常电量
         */
        NORMAL_BATTERY,
        /**
         * 高电量
         */
        HIGH_BATTERY,
        /**
         * 满电量
         */
        FULL_BATTERY
    }

    /**
     * 获取设备电量
     *
     */
    interface GetDeviceElectricityListener extends OnErrorListener {
        /**
         * 获取设备电量成功
         * @param deviceElectricity
         */
        void onGetDeviceElectricitySucc(DeviceElectricity deviceElectricity);
    }

    /**
     * Setting and reading the date-time use two separate listener types. One object can implement
     * both and serve the write and the later read.
     */
    interface SetDateTimeListener extends OnErrorListener {
        /**
         * Carries no value; the call itself is the whole success result.
         */
        void onSetDateTimeSucc();
    }

    /**
     * The date-time arrives as an unparsed String. Any format rule belongs to the code that parses
     * it.
     */
    interface GetDateTimeListener extends OnErrorListener {
        void onGetDateTimeSucc(String dateTime);
    }

    /**
     * User data comes back here as a plain String. GetTaximeterDataListener, by contrast, hands
     * back a UserData object.
     */
    interface GetUserDataListener extends OnErrorListener {
        void onGetUserDataSucc(String userData);
    }

    /**
     * Pairs with GetUserDataListener; the write reports success without echoing the stored value.
     */
    interface SetUserDataListener extends OnErrorListener {
        void onSetUserDataSucc();
    }

    /**
     * Success carries no payload, so a completed link test and an unchanged device look the same
     * to the receiver.
     */
    interface TestCommunicationLinkListener extends OnErrorListener {
        void onTestCommunicationLinkSucc();
    }

    /**
     * A no-argument success callback; any state the receiver held about the device is left for it
     * to refresh.
     */
    interface ResetDeviceListener extends OnErrorListener {
        void onResetDeviceSucc();
    }

    /**
     * 修改主密钥接口
     */
    interface UpdateMasterKey extends OnErrorListener {
        /**
         * The method lacks the Succ suffix that UpdateMasterKeyListener.onUpdateMasterKeySucc
         * uses. A class implementing both interfaces therefore needs both methods.
         */
        void onUpdateMasterKey();
    }


    /**
     * This interface and CalcMacListener both declare onCalcMacSucc, differing only by the
     * trailing randomCode String. Because the parameter lists differ, one class can implement
     * both, and Java treats the two methods as overloads.
     */
    interface CalcMacRandomCodeListener extends OnErrorListener {
        /**
         * 计算Mac成功(包含随机数)
         *
         * @param mac 计算出来的MAC值
         * @param randomCode 用于计算MAC的随机数
         */
        void onCalcMacSucc(byte[] mac, String randomCode);
    }



    /**
     * Receives only the MAC bytes. CalcMacRandomCodeListener is the variant that also returns the
     * random value used in the calculation.
     */
    interface CalcMacListener extends OnErrorListener {
        /**
         * 计算Mac成功
         *
         * @param mac 计算出来的MAC值
         */
        void onCalcMacSucc(byte[] mac);
    }

    /**
     * 加密数据并存储参数
     *
     */
    interface PackAndEncDataListener extends OnErrorListener {
        /**
         * 加密数据并存储成功
         *
         * @param retData
         */
        void onPackAndEncData(byte[] retData);
    }

    /**
     * 秘钥类型
     *
     */
    enum KeyType {
        /**
         * 主密钥
         */
        MASTER_KEY,
        /**
         * PIN密钥
         */
        PIN_KEY,
        /**
         * MAC密钥
         */
        MAC_KEY,
        /**
         * TDK密钥
         */
        TDK_KEY,
        /**
         * 主密钥加密的工作密钥
         */
        Session_KEY
    }

    /**
     * 加密PIN参数
     *
     */
    interface EncryptPinDataListener extends OnErrorListener {
        /**
         * 加密pin数据成功
         *
         * @param encPIN
         */
        void onEncryptPinSucc(String encPIN);
    }

    /**
     * 加载PIN密钥参数
     *
     */
    interface LoadPinKeyListener extends OnErrorListener {
        /**
         * 加载PIN密钥成功
         */
        void onLoadPinKeySucc();
    }

    /**
     * 加载MAC密钥参数
     *
     */
    interface LoadMacKeyListener extends OnErrorListener {
        /**
         * 加载MAC密钥成功
         */
        void onLoadMacKeySucc();
    }

    /**
     * 加载TRACK密钥参数
     *
     */
    interface LoadTrackKeyListener extends OnErrorListener {
        /**
         * 加载TRACK密钥成功
         */
        void onLoadTrackKeySucc();
    }

    /**
     * 加载会话密钥参数
     *
     */
    interface LoadSessionKeyListener extends OnErrorListener {
        /**
         * 加载会话密钥成功
         */
        void onLoadSessionKeySucc();
    }

    /**
     * 加载二维码公钥参数
     *
     */
    interface LoadQrCodePublicKeyListener extends OnErrorListener {
        /**
         * 加载二维码公钥成功
         */
        void onLoadQrCodePublicKeySucc();
    }

    /**
     * 获取刷卡swipeCard参数
     */
    enum CardType {
        /**
         * 磁条卡
         */
        MAGNETIC_CARD,
        /**
         * IC卡
         */
        IC_CARD,
        /**
         * 非接触卡
         */
        RF_CARD
    }

    /**
     * 等待开启刷卡功能参数
     *
     */
    interface WaitingCardListener extends OnErrorListener {
        /**
         * 显示进度回调
         *
         * @param progressMsg
         */
        void onProgressMsg(String progressMsg);

        /**
         * 获取卡片类型成功
         *
         * @param cardType
         */
        void onWaitingCardSucc(CardType cardType);
    }

    /**
     * 等待拔卡参数
     *
     */
    interface WaitingCardUnplugListener extends OnErrorListener {
        /**
         * 卡片已拔出
         */
        void onWaitingCardUnplugSucc();
    }

    /**
     * third module get reader terminal info
     *
     */
    interface GetTerminalInfoListener extends  OnErrorListener{
        /**
         * MPosTerminalInfo is imported from the basicCommand subpackage, while the other result
         * objects come from commonClass.
         */
        void onGetTerminalInfoSucc(MPosTerminalInfo terminalInfo);
    }


    /**
     * 内核类型
     *
     */
    enum KernType{
        /**
         * 无效内核
         */
        RESERVE,
        /**
         * 保留
         */
        RESERVE1,
        /**
         * 万事达内核
         */
        MASTERCARD,
        /**
         * VISA内核
         */
        VISA,
        /**
         * AMERICAN EXPRESS(AME)内核
         */
        AME,
        /**
         * JCB内核
         */
        JCB,
        /**
         *  Discover和Diners内核
         */
        DISCOVER,
        /**
         *  PBOC内核
         */
        UNIONPAY
    }


    /**
     * 获取卡片内核类型参数
     *
     */
    interface GetCardKernTypeListener extends OnErrorListener {

        /**
         * Receives a KernType constant. By declaration order the ordinals run from RESERVE at 0 to
         * UNIONPAY at 7; for example, KernType.values()[3] is VISA.
         */
        void onGetCardKernType(KernType kernType);
    }

    /**
     * 停止等待刷卡参数
     *
     */
    interface EMVStopListener extends OnErrorListener {
        /**
         * 成功停止刷卡流程
         */
        void onEMVStopSucc();
    }

    /**
     * 金额参数
     *
     */
    interface ReadAmountListener extends OnErrorListener {
        /**
         * The amount arrives as a String, so the receiver decides how to read its digits and any
         * decimal placement.
         */
        void onReadAmount(String amount);
    }

    /**
     * 获取磁条卡数据
     *
     */
    interface GetTrackDataListener extends OnErrorListener {


        /**
         * Delivers all tracks in one MposTrackData object. GetTrackDataPlainListener and
         * GetTrackDataCipherListener instead spread the tracks across separate String parameters.
         */
        void onGetTrackDataSucc(MposTrackData trackData);
    }

    /**
     * 磁道数据密文参数
     *
     */
    interface GetTrackDataCipherListener extends OnErrorListener {
        /**
         * 获取磁道数据密文成功
         *
         */
        void onGetTrackDataCipherSucc(String track1Cipher, String track2Cipher, String track3Cipher, String expireDate);
    }

    /**
     * 磁道数据密文参数（包含随机数）
     *
     */
    interface GetTrackDataCipherRandomCodeListener extends OnErrorListener {
        /**
         * 获取磁道数据密文成功
         *
         */
        void onGetTrackDataCipherSucc(String panCipher, String track1Cipher, String track2Cipher, String track3Cipher, String randomCode);
    }

    /**
     * 磁道数据明文参数
     *
     */
    interface GetTrackDataPlainListener extends OnErrorListener {
        /**
         * 获取磁道数据明文成功
         *
         * @param track1
         * @param track2
         * @param track3
         */
        void onGetTrackDataPlainSucc(String track1, String track2, String track3);

    }


    /**
     * 获取主账号密文数据
     *
     */
    interface GetPANCipherListener extends OnErrorListener {
        /**
         * 获取主账号密文数据成功
         *
         * @param panCipher
         */
        void onGetPANCipherSucc(String panCipher);
    }

    /**
     * 获取密文数据
     *
     */
    interface GetCipherDataListener extends OnErrorListener {
        /**
         * The cipher arrives as raw bytes; any hex or text form must be produced by the receiver.
         */
        void onGetCipherData(byte[] cipherData);
    }



    /**
     * Forms a set with ClearAidsListener and DeleteAidListener; all three report success with no
     * data.
     */
    interface AddAidListener extends OnErrorListener {
        /**
         * No argument, so a caller tracking several AID adds must keep its own count of
         * confirmations.
         */
        void onAddAidSucc();
    }

    /**
     * Seven constants, with ordinals 0 for PRINT_NORMAL through 6 for NO_BATTERY. LOW_BATTERY here
     * is unrelated to DeviceElectricity.LOW_BATTERY: the enums are distinct types, so
     * PrintState.LOW_BATTERY.equals(DeviceElectricity.LOW_BATTERY) is false.
     */
    enum PrintState {
        /**
         * 打印正常
         */
        PRINT_NORMAL,
        /**
         * 打印机缺纸
         */
        OUT_OF_PAPER,
        /**
         * 打印机忙碌
         */
        PRINT_BUSY,
        /**
         * 打印无反应
         */
        NOT_RESPONSE,
        /**
         * 打印故障
         */
        PRINT_ERROR,

        /**
         * 打印电量低
         */
        LOW_BATTERY,
        /**
         * 打印无电池
         */
        NO_BATTERY
    }

    /**
     * Pairs with ClearPubKeysListener and DeletePubKeyListener. AddPubKeyCipherListener, unlike
     * these, returns bytes on success.
     */
    interface AddPubKeyListener extends OnErrorListener {
        void onAddPubKeySucc();
    }

    /**
     * 清除所有AID参数
     *
     */
    interface ClearAidsListener extends OnErrorListener {
        /**
         * Clearing reports only success, not how many AIDs were removed.
         */
        void onClearAidsSucc();
    }

    /**
     * Success returns no image data, unlike GetSignImageListener, which returns the image bytes.
     */
    interface CreateQrCodeImageListener extends OnErrorListener {

        void onCreateQrCodeImageSucc();
    }
    /**
     * 清除所有公钥参数
     *
     */
    interface ClearPubKeysListener extends OnErrorListener {
        /**
         * Like ClearAidsListener, it reports completion without a count.
         */
        void onClearPubKeysSucc();
    }

    /**
     * The three Strings come in the fixed order info05, info06, info07. All three share one type,
     * so arguments swapped at a call site would still compile.
     */
    interface ActiveM1CardListener extends OnErrorListener {

        /**
         * 激活成功回调
         *
         * @param info05
         *            厂商信息 16进制字符串形式表示
         * @param info06
         *            列表信息，16进制字符串形式表示
         * @param info07
         *            厂商信息 16进制字符串形式表示
         */
        void onActiveM1CardSucc(String info05, String info06, String info07);

    }

    /**
     * Returns card data as a String, while SecureReadM1CardDataListener returns a byte array.
     */
    interface ReadM1CardDataListener extends OnErrorListener {

        /**
         * M1卡读取成功回调
         *
         * @param m1Data
         *            数据内容
         */
        void onReadM1CardDataSucc(String m1Data);
    }

    /**
     * The unsecured write counterpart of SecureWriteM1CardDataListener; both report success with
     * no data.
     */
    interface WriteM1CardDataListener extends OnErrorListener {

        /**
         * 写M1卡数据成功回调
         */
        void onWriteM1CardDataSucc();
    }

    /**
     * Carries no result, so the receiver learns only that authentication completed.
     */
    interface AuthM1CardListener extends OnErrorListener {
        void onAuthM1CardSucc();
    }


    /**
     * The byte-array counterpart of ReadM1CardDataListener.
     */
    interface SecureReadM1CardDataListener extends OnErrorListener {
        /**
         * M1卡读取成功回调
         *
         * @param m1Data
         *            数据内容
         */
        void onSecureReadM1CardDataSucc(byte[] m1Data);
    }

    /**
     * Reports success only; the written bytes are not echoed back.
     */
    interface SecureWriteM1CardDataListener extends OnErrorListener {
        /**
         * 写M1卡数据成功回调
         */
        void onSecureWriteM1CardDataSucc();
    }

    /**
     *  获取签名图片
     *
     */
    interface GetSignImageListener extends OnErrorListener {
        /**
         * 获取图片成功
         * @param img
         */
        void onGetSignImageSucc(byte[] img);
    }


    /**
     * A no-argument success callback for setting TLV data.
     */
    interface SetTLVListener extends OnErrorListener {
        void onSetTLVSucc();
    }


    /**
     * Receives a UserData object from the commonClass package.
     */
    interface GetTaximeterDataListener extends OnErrorListener {
        /**
         * The parameter is named customUserData; its contents are defined by UserData, not here.
         */
        void onGetTaximeterDataSucc(UserData customUserData);
    }

    /**
     * Deletion pairs with AddAidListener and reports no data.
     */
    interface DeleteAidListener extends OnErrorListener {
        void onDeleteAidSucc();
    }

    /**
     * The public-key counterpart of DeleteAidListener.
     */
    interface DeletePubKeyListener extends OnErrorListener {
        void onDeletePubKeySucc();
    }


    /**
     * 底座升级固件
     *
     */
    interface UpdateFirmwareListener extends OnErrorListener {

        /**
         * An implementation must provide both this method and onDownloadProgress. The interface
         * itself does not fix how often either one is called.
         */
        void onDownloadComplete();

        /**
         * Both arguments are raw ints with no range check at this level. Any ratio computed from
         * them must guard against total being 0, because integer division by zero throws
         * ArithmeticException.
         */
        void onDownloadProgress(int free, int total);

    }

    /**
     * 修改主密钥参数
     *
     */
    interface UpdateMasterKeyListener extends OnErrorListener {
        /**
         * 修改主密钥成功
         */
        void onUpdateMasterKeySucc();
    }

    /**
     * One of three M1 value listeners, with CopyDataFromM1CardListener and
     * AddDataToM1CardListener; each reports success with no data.
     */
    interface SubDataFromM1CardListener extends OnErrorListener {
        void onSubDataFromM1CardSucc();
    }

    /**
     * Reports completion only; the copied value is not returned.
     */
    interface CopyDataFromM1CardListener extends OnErrorListener {
        void onCopyDataFromM1CardSucc();
    }

    /**
     * As with the subtract listener, no resulting value comes back.
     */
    interface AddDataToM1CardListener extends OnErrorListener {

        void onAddDataToM1CardSucc();

    }

    /**
     * A single no-argument success callback.
     */
    interface BeepListener extends OnErrorListener {
        void onBeepSucc();
    }

    /**
     * Adds combined choices that CardType lacks, so a WaitCardType cannot always be expressed as
     * one CardType. Mapping between the two enums must go by name, not ordinal: RF_CARD is ordinal
     * 2 in CardType but 3 here.
     */
    enum WaitCardType {
        /**
         * 磁条卡
         */
        MAGNETIC_CARD,
        /**
         * IC卡
         */
        IC_CARD,
        /**
         * 磁条卡+IC卡
         */
        MAGNETIC_IC_CARD,
        /**
         * RF卡
         */
        RF_CARD,
        /**
         * 磁条卡+IC卡+RF卡
         */
        MAGNETIC_IC_CARD_RFCARD
    }

    /**
     * Takes the same first seven parameters, in the same order, as
     * QpbocStartListener.onQpbocStartSucc, plus randomCode at the end. A shared handler can serve
     * both by ignoring the last argument.
     */
    interface QpbocStartRandomCodeListener extends OnErrorListener {

        /**
         *
         * @param startTrade
         * @param icData
         * @param PAN
         * @param trk2
         * @param cardSequenceNumber
         * @param expiredDate
         * @param trk2Cipher
         * @param randomCode
         */
        void onQpbocStartSucc(QpbocStartTrade startTrade, String icData, String PAN, String trk2, String cardSequenceNumber, String expiredDate, String trk2Cipher, String randomCode);
    }

    /**
     * QPOC交易返回值
     *
     */
    enum QpbocStartTrade {
        /**
         * 脱机批准
         */
        OFFLINE_APPROVE,
        /**
         * 脱机拒绝
         */
        OFFLINE_REFUSE,
        /**
         * 需要联机处理
         */
        TURN_ONLINE,
        /**
         * 停止交易
         */
        TURN_PAYOFF,
        /**
         * 交易失败
         */
        FAILURE
    }

    /**
     * QPOC流程参数
     *
     */
    interface QpbocStartListener extends OnErrorListener {
        /**
         * 初始化或交易流程成功
         * @param startTrade
         * @param icData
         * @param PAN
         * @param trk2
         * @param cardSequenceNumber
         * @param expiredDate
         * @param trk2Cipher
         */
        void onQpbocStartSucc(QpbocStartTrade startTrade, String icData, String PAN, String trk2, String cardSequenceNumber, String expiredDate, String trk2Cipher);
    }

    /**
     * 生成密钥对参数
     *
     */
    interface CreateKeyPairListtener extends OnErrorListener {
        /**
         * The single String parameter is named selectJnl. Implementers must match the interface
         * and method names exactly as spelled.
         */
        void onCreateKeyPairListtener(String selectJnl);
    }

    /**
     * 打印参数
     *
     */
    interface PrintListener extends OnErrorListener {
        /**
         * 打印成功
         */
        void onPrintSucc();
    }

    /**
     * 取消交易参数
     *
     */
    interface CancelTradeListener extends OnErrorListener {
        /**
         * 取消交易成功
         */
        void onCancelTradeSucc();
    }

    /**
     * 添加PUBKEY 密文参数
     *
     */
    interface AddPubKeyCipherListener extends OnErrorListener {
        /**
         * 添加PUBKEY 密文成功
         *
         */
        void onAddPubKeyCipherSucc(byte[] pubKeyCipher);
    }

    /**
     * 加载主密钥参数
     *
     */
    interface LoadMasterKeyListener extends OnErrorListener {
        /**
         * 加载主密钥成功
         */
        void onLoadMasterKeySucc();
    }

    /**
     * 计算PIN Block 参数
     *
     */
    interface InputPinListener extends OnErrorListener {
        /**
         * 操作结果
         * @param pinBlock
         */
        void onInputPinSucc(byte[] pinBlock);
    }

    /**
     * 计算PIN Block 参数
     *
     */
    interface YJ_InputPinListener extends OnErrorListener {
        /**
         * 操作结果
         * @param pinBlock
         */
        void onInputPinSucc(byte[] pinBlock, byte[] cardNo);
    }



    /**
     * 查询主密钥参数
     *
     */
    interface QuerryKeyInfoListener extends OnErrorListener {
        /**
         * 查询主密钥成功
         * @param result
         * @param keyIndex
         */
        void onQuerryKeyInfoSucc(QuerryMasterKeyResult result, Byte keyIndex);
    }

    /**
     * 计算PIN Block 参数
     *
     */
    interface InputPinLengthListener extends OnErrorListener {
        /**
         * 操作结果
         * @param pinBlock
         */
        void onInputPinSucc(byte[] pinBlock, int PINLength);
    }

    /**
     * 计算PIN Block 参数
     *
     */
    interface RequestRSAPinListener extends OnErrorListener {
        /**
         * 操作结果
         * @param pinBlock
         */
        void onRequestRSAPinSucc(byte[] pinBlock, int PINLength);
    }




    /**
     * 查询主密钥参数
     *
     */
    enum QuerryMasterKeyResult {
        /**
         * Ordinal 0. With NO_MASTERKEY at ordinal 1, these are the only results
         * QuerryKeyInfoListener can deliver. That listener also passes a boxed Byte keyIndex,
         * which as a wrapper type may be null.
         */
        HAS_MATERKEY,
        /**
         * Ordinal 1, the negative outcome of the query.
         */
        NO_MASTERKEY
    }

    /**
     * 开启闪灯功能
     *
     */
    interface LightOnListener extends OnErrorListener {
        /**
         * Pairs with LightOffListener; both report success with no data.
         */
        void onLightOnSucc();
    }

    /**
     *  关闭闪灯功能
     *
     */
    interface LightOffListener extends OnErrorListener {
        /**
         * The off counterpart of LightOnListener.
         */
        void onLightOffSucc();
    }

    /**
     *  用密钥加密数据
     *
     */
    interface EnctyprDataByMposListener extends OnErrorListener {
        /**
         * The interface is spelled EnctyprDataByMposListener while its method is
         * onEncryptDataByMposSucc. Implementers must use each spelling as written.
         */
        void onEncryptDataByMposSucc(byte[] data);
    }

    /**
     *  加载X509证书参数
     *
     */
    interface LoadX509CrtListener extends OnErrorListener {
        /**
         * Loading reports success only; ReadX509CrtListener is how the certificate bytes come
         * back.
         */
        void onLoadX509CrtSucc();
    }

    /**
     *  读取X509证书参数
     *
     */
    interface ReadX509CrtListener extends OnErrorListener {
        /**
         * Returns the certificate as raw bytes.
         */
        void onReadX509CrtSucc(byte[] data);
    }

    /**
     * 用密钥解密数据参数
     *
     */
    interface DecryptDataByMposListener extends OnErrorListener {
        /**
         * The decrypt counterpart of EnctyprDataByMposListener; both return the transformed data
         * as a byte array.
         */
        void onDecryptDataByMposSucc(byte[] data);
    }

    /**
     * 获取密钥下载请求数据
     *
     */
    interface AcquireKeyLoadRequestDataListener extends OnErrorListener {
        /**
         * One of three key-load listeners. Request data and terminal authentication data come back
         * as bytes, while dispatching server authentication data returns nothing.
         */
        void onAcquireKeyLoadRequestDataSucc(byte[] data);
    }
    /**
     * 下发服务器认证数据
     *
     */
    interface DispatchServerAuthenDataListener extends OnErrorListener {
        /**
         * Success carries no payload; only the outgoing step of the exchange is confirmed.
         */
        void onDispatchServerAuthenDataSucc();
    }
    /**
     * 获取终端认证数据
     *
     */
    interface AcquireTerminalAuthenDataListener extends OnErrorListener {
        /**
         * Returns the terminal's authentication data as raw bytes.
         */
        void onAcquireTerminalAuthenDataSucc(byte[] data);
    }

    /**
     * key类型
     *
     */
    enum CryptType{
        /**
         * A
         */
        CRYPT_A,
        /**
         * B
         */
        CRYPT_B
    }

    /**
     * 读取签名数据
     *
     */
    interface GetSignatureDataListener extends OnErrorListener {
        /**
         * Signature data arrives as a String here, whereas GetSignImageListener receives image
         * bytes.
         */
        void onGetSignatureData(String signatureData);
    }




    /**
     * 读最后一条交易状态参数
     *
     */
    interface ReadOfflineFlowListener extends OnErrorListener {
        /**
         * 读最后一条交易结果成功
         */
        void onReadOfflineFlowSucc(MPosQpbocReadFlowResult readResult);
    }

    /**
     * The count arrives as a plain int, so 0 is a valid result meaning no offline records.
     */
    interface GetOfflineFlowNumListener extends OnErrorListener {
        /**
         * 离线流水条数
         */
        void onGetOfflineFlowNum(int num);
    }

    /**
     * 删除离线流水
     *
     */
    interface DeleteOfflineFlowListener extends OnErrorListener {
        /**
         * Deleting one record reports no data; GetOfflineFlowNumListener can re-read the remaining
         * count.
         */
        void onDeleteOfflineFlow();
    }

    /**
     * 删除所有离线流水
     *
     */
    interface DeleteAllOfflineFlowListener extends OnErrorListener {
        /**
         * Clears every record and reports success with no count.
         */
        void onDeleteAllOfflineFlow();
    }

    /**
     * Forms a set with ReadReversalListener and ClearReversalListener covering writing, reading
     * and clearing reversal data.
     */
    interface WriteReversalListener extends OnErrorListener {

        /**
         * 写冲正成功回调
         */
        void onWriteReversalSucc();

    }

    /**
     * The read returns reversal data as raw bytes.
     */
    interface ReadReversalListener extends OnErrorListener {

        /**
         * 冲正数据读取成功
         *
         * @param reversalData
         */
        void onReadReversalSucc(byte[] reversalData);

    }


    /**
     * A no-argument success callback.
     */
    interface ClearReversalListener extends OnErrorListener {

        /**
         * 清除冲正数据成功
         *
         */
        void onClearReversalSucc();

    }


    /**
     * Pairs with BackLightOffListener.
     */
    interface BackLightOnListener extends OnErrorListener {

        /**
         * 开启背光成功
         */
        void onBackLightOnSucc();

    }


    /**
     * The off counterpart of BackLightOnListener.
     */
    interface BackLightOffListener extends OnErrorListener {

        /**
         * 关闭背光成功
         */
        void onBackLightOffSucc();

    }


    /**
     * Clears the screen only. ClearScreenAndBackLightOffListener covers the combined action.
     */
    interface ClearScreenListener extends OnErrorListener {
        /**
         * Carries no value.
         */
        void onClearScreenSucc();
    }

    /**
     * A separate type from ClearScreenListener, so one object can implement both methods.
     */
    interface ClearScreenAndBackLightOffListener extends OnErrorListener {
        /**
         * Carries no value.
         */
        void onClearScreenAndBackLightOffSucc();
    }

    /**
     * 显示多行文字
     *
     */
    interface DisplayLinesListener extends OnErrorListener {
        /**
         * Reports success only; the displayed lines are not echoed.
         */
        void onDisplayLinesSucc();
    }

    /**
     * Carries the card's reply to a single command.
     */
    interface SendAPDUListener extends OnErrorListener {

        /**
         * The response is raw bytes; the receiver must interpret any status bytes.
         */
        void onSendAPDUSucc(byte[] response);
    }

    /**
     * IC卡上电
     *
     */
    interface PowerUpICCardListener extends OnErrorListener {
        /**
         * The ATR arrives as a String rather than bytes.
         */
        void onPowerUpICCardSucc(String atr);
    }

    /**
     * IC卡下电
     *
     */
    interface PowerDownICCardListener extends OnErrorListener {
        /**
         * The counterpart of PowerUpICCardListener, reporting with no data.
         */
        void onPowerDownICCardSucc();
    }

    /**
     * Returns an MPosTusnInfo object from commonClass.
     */
    interface GetTusnInfoListener extends OnErrorListener {
        /**
         * 获取TUSN数据成功
         *
         * @param tusnInfo
         */
        void onGetTusnInfoSucc(MPosTusnInfo tusnInfo);
    }


    /**
     * Receives a PrintState, so implementations can switch over its seven constants.
     */
    interface GetPrintStateListener extends OnErrorListener {
        /**
         * The parameter is always a PrintState, never a DeviceElectricity, even though both enums
         * define LOW_BATTERY.
         */
        void onGetPrintStateSucc(PrintState printState);
    }

    /**
     * The boolean true means a card is present and false means none; no third state can be
     * expressed.
     */
    interface CheckICCardOnListener extends OnErrorListener {
        /**
         * 检测是否有卡插入回调
         *
         * @param isICCardOn
         */
        void onCheckICCardOnSucc(boolean isICCardOn);
    }


    /**
     * Configuring the DOL reports success only; GetDolDataListener returns the data afterwards.
     */
    interface ConfigDolListener extends OnErrorListener {
        /**
         * Carries no value.
         */
        void onConfigDolSucc();
    }

    /**
     * Returns DOL data as raw bytes.
     */
    interface GetDolDataListener extends OnErrorListener {
        /**
         * 获取DOL数据成功
         *
         *
         */
        void onGetDolDataSucc(byte[] dolData);

    }

    /**
     * A no-argument success callback.
     */
    interface PowerOffW1CardListener extends OnErrorListener {
        void onPowerOffW1CardSucc();
    }

    /**
     * Receives the same MPosSelectApplicationResult type as StartEmvTradeListener, so one result
     * handler can serve both.
     */
    interface FinalSelectListener extends OnErrorListener {
        /**
         * The parameter name eMpos_selectApplicationResult is kept exactly as declared.
         */
        void onFinalSelectSucc(MPosSelectApplicationResult eMpos_selectApplicationResult);
    }

    /**
     * Pairs with SetPubKeyVersionListener; each reports success with no data.
     */
    interface SetAidVersionListener extends OnErrorListener {
        void onSetAidVersionSucc();
    }

    /**
     * The public-key counterpart of SetAidVersionListener.
     */
    interface SetPubKeyVersionListener extends OnErrorListener {
        void onSetPubKeyVersionSucc();
    }

    /**
     * 初始化音频接口
     *
     */
    interface AudioAdapterListener extends OnErrorListener {

        /**
         * 显示初始化进度
         *
         * @param text
         *            显示的带百分比进度的初始化进度
         */
        void onAudioAdapterProgress(String text);

        /**
         * 初始化成功
         *
         */
        void onAduioAdapterSucc();
    }

    /**
     * 初始化或开始交易参数
     *
     */
    interface StartEmvTradeListener extends OnErrorListener {
        /**
         * 初始化或开始交易流程参数
         * @param result
         */
        void onStartEmvTradeSucc(MPosSelectApplicationResult result);
    }

    /**
     * EMV流程参数
     *
     */
    interface EMVProcessListener extends OnErrorListener {
        /**
         * emv处理流程成功
         * @param emvProcessResult
         */
        void onEMVProcessSucc(MPosEMVProcessResult emvProcessResult);
    }

    /**
     * EMV交易流程参数
     *
     */
    interface EMVContinueTradeListener extends OnErrorListener {
        /**
         * emv连续交易流程成功
         * @param emvContinueTradeResult
         */
        void onEMVContinueTradeSucc(MPosEMVContinueTradeResult emvContinueTradeResult);
    }

    /**
     * EMV完成
     *
     */
    interface EMVCompleteListener extends OnErrorListener {
        /**
         * EMV完成成功
         * @param resultData
         */
        void onEMVCompleteSucc(MPosEMVCompleteResult resultData);
    }

    /**
     * 支付流程异步结果回调接口
     *
     */
    interface CilpRetrunListener {
        /**
         * This listener does not extend OnErrorListener, so failures also arrive through this
         * interface. Implementers must handle both onSuccess and onFailure, each of which receives
         * an org.json JSONObject.
         */
        void onSuccess(JSONObject sucessData);

        /**
         * Failure details come as a JSONObject, so the receiver reads them by key rather than
         * through an error-code parameter.
         */
        void onFailure(JSONObject faileData);
    }


    /**
     * A no-argument success callback; the level that was set is not echoed.
     */
    interface SetBackLightLevelListener extends OnErrorListener {
        void onSetBackLightLevelSucc();
    }
    /**
     * Returns an MPosCapability object from commonClass.
     */
    interface GetDeviceCapabilityListener extends OnErrorListener {
        /**
         * Receives the whole capability object in one call.
         */
        void onGetDeviceCapabilitySucc(MPosCapability mPosCapability);
    }

    /**
     * start paypass emvProcess
     *
     */
    interface PayPassStartListener extends OnErrorListener {

        /**
         * initialization<br/>
         * and end processing
         * @param startTrade
         * @param icData
         * @param PAN
         * @param trk2
         * @param cardSequenceNumber
         * @param expiredDate
         * @param trk2Cipher
         * @param paypassMode
         */
        void onPayPassStartSucc(QpbocStartTrade startTrade, String icData, String PAN, String trk2, String cardSequenceNumber, String expiredDate, String trk2Cipher, PaypassMode paypassMode);
    }

    /**
     * paypass emvProcess mode type
     *
     */
    enum PaypassMode {
        /**
         * magnetic stripe mode
         */
        MAG_STRIPE_MODE,

        /**
         * emv mode
         */
        EMV_MODE
    }

    /**
     * enter firmware upgrade mode
     *
     */
    interface EnterFirmwareUpdateModeListener extends OnErrorListener {
        /**
         * the action callback
         */
        void onEnterFirmwareUpdateModeSucc();
    }

    /**
     * Setting terminal info reports success only; GetTerminalInfoListener returns an
     * MPosTerminalInfo.
     */
    interface SetTerminalInfoListener extends OnErrorListener {
        /**
         * Carries no value.
         */
        void onSetTerminalInfoSucc();
    }

    /**
     * get device keyboard data
     *
     */
    interface GetDeviceKeyBoardListener extends OnErrorListener {
        /**
         * keyboard data received
         * @param kbData
         */
        void onGetDeviceKeyBoardSucc(MPosKeyBoardData kbData);
    }
}
