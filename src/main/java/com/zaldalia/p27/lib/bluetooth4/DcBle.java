/*
 * A serializable result record holding an action code, a status, a message and a business payload,
 * each read and written through plain getters and setters; the constants name the integer codes 0
 * to 10.
 */
package com.zaldalia.p27.lib.bluetooth4;

import java.io.Serializable;

/**
 *<br/><font color="red">传递的业务数据对象必须序列化</font></br>
 */
public class DcBle implements Serializable{
	private static final long serialVersionUID = -6169690901799080326L;
	/**
	 * The codes are all distinct and cover 0 to 10 with no gaps, but BleServiceOk is 8 even though
	 * it is declared first.
	 */
	public static  final int BleServiceOk=8;
	public static  final int AddOk=0;
	public static  final int ConnectOk=1;
	public static  final int ReadOk=2;
	public static  final int WriteOk=3;
	public static  final int DataChange=4;
	public static  final int DisConnect=5;
	public static  final int InitOk=6;
	public static  final int RssiOk=7;
	public static  final int StopScan=9;
	public static  final int Error=10;
	
	/**
	 * 业务返回数据
	 */
	private Object biz;
	/**
	 * 接口执行错误描述
	 */
	private String msg="系统内部错误，请稍后重试！";
	/**
	 * 接口执行情况
	 */
	private int status=-1;
	/**
	 * 操作类型
	 */
	private int action=0;
	
	/**
	 * A fresh instance has status -1, action 0 (the same value as AddOk), a null payload and the
	 * default error message.
	 */
	public DcBle(){ }
	
	public int getAction() {
		return action;
	}
	
	public Object getBiz() {
		return biz;
	}
	
	public String getMsg() {
		return msg;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setAction(int action) {
		this.action = action;
	}
	
	public void setBiz(Object biz) {
		this.biz = biz;
	}
	
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

}
