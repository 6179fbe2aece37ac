package com.landicorp.mpos.readerBase;

/**
 * 指令单元接口
 *
 */

public interface CommandCellInterface {

    /**
     * 添加数据域
     *
     * @param tag
     * @param value
     */
    void addDataCell(String tag, String value);

    /**
     * 将存在的数据域转成指令的Byte数组
     *
     * @return 指令的Byte数组表示
     */
    byte[] toBytes();

    /**
     * 接收到数据,将数据填充到指令对象中
     *
     * @param receiveData 接收到的数据
     */
    void setReceiveData(byte[] receiveData);

    /**
     * 根据填充的接收数据进行数据解析
     *
     */
    void executeParseReceiveData();

    /**
     * 设置错误监听
     *
     * @param onErrorListener
     */
    void setOnErrorListener(OnErrorListener onErrorListener);

    /**
     * 设置进度监听
     *
     * @param onProgressMsgListener
     */
    void setOnProgressMsgListener(OnProgressMsgListener onProgressMsgListener);

    /**
     * 超时处理
     */
    void processOnTimeOut();

    /***
     * 处理错误
     *
     * @param erroCode
     */
    void processOnError(int erroCode, String errorMsg);

    /**
     * 发送成功
     */
    void processOnSendOk();

    /**
     * 处理取消操作
     */
    void processOnCancel();

    /**
     * 处理进度显示
     */
    void processOnProgress(byte[] progressMsg);

    /**
     * 超时时间
     *
     * @return
     */
    int getCommandTimeOut();

    /**
     * 设置超时时间
     *
     * @param commandTimeOut
     */
    void setCommandTimeOut(int commandTimeOut);

}
