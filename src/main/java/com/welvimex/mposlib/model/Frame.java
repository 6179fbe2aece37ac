/*
 * Describes one device frame: command, address, control byte and optional data are set through
 * setters, then buildFrame lays them out between a start and an end byte, with a length field and
 * an XOR check byte.
 */
package com.welvimex.mposlib.model;

import com.welvimex.mposlib.util.ByteUtil;

import java.util.Locale;

public class Frame {
    // 控制字节
    private byte control = (byte) 0x2F;
    // 命令字节
    public byte command;
    // 地址
    private byte[] address;
    // data数据
    private byte[] data;
    /**
     * Filled on the first getHexAddress call after address is set, then returned as is, even if
     * setAddress is called later.
     */
    private String hexCache;
    // text字符串
    private String text;

    /**
     * @return 返回它的address十六进制字符串形式
     */
    public String getHexAddress() {
        if (address != null && hexCache == null) {
            hexCache = ByteUtil.bytesToHexString(address);
        }
        return hexCache;
    }

    public void setControl(byte control) {
        this.control = control;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    /**
     * 设置命令
     *
     * @param command 命令数据包
     */
    public void setCommand(byte command) {
        this.command = command;
    }

    /**
     * 设置数据
     *
     * @param data 数据包
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * 控制字节的 0x40 位是否置位
     */
    public boolean isChained() {
        return (control & 0x40) == 0x40;
    }

    /**
     * 控制字节的 0x10 位是否置位
     */
    public boolean isAcknowledged() {
        // With the default control 0x2F, both flag tests are false, since 0x2F has neither bit
        // 0x40 nor bit 0x10 set.
        return ((control >> 4) & 0x01) == 0x01;
    }

    /**
     * 获取text
     */
    public String getText() {
        return text;
    }

    /**
     * 获取command
     *
     * @return 数据
     */
    public byte getCommand() {
        return command;
    }

    /**
     * 获取数据
     *
     * @return 数据
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return 返回它的完整的字节数组形式
     */
    public byte[] buildFrame() {
        int dataLength = (data != null && data.length > 0 ? data.length : 0);
        // Nine framing bytes surround the data, so 3 data bytes make a 12-byte frame.
        byte[] bytes = new byte[4 + 5 + dataLength];
        bytes[0] = 0x02;
        // The count 4 + n is written as four decimal digits packed two per byte, so 10 data bytes
        // give 14, stored as 0x00 0x14.
        byte[] len = ByteUtil.hexStringToBytes(String.format(Locale.US, "%04d", (4 + dataLength)));
        bytes[1] = len[0];
        bytes[2] = len[1];
        bytes[3] = address[0];
        bytes[4] = address[1];
        bytes[5] = control;
        bytes[6] = command;
        int pos = 7;
        if (dataLength > 0) {
            System.arraycopy(data, 0, bytes, pos, dataLength);
            pos += dataLength;
        }
        bytes[pos++] = 0x03;
        // The XOR runs from the length field through the end byte, leaving out the start byte and
        // the check byte itself.
        bytes[pos] = ByteUtil.calcLrc(bytes, 1, bytes.length - 1);
        return bytes;
    }

}
