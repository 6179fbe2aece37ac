/*
 * Holds device details read back; model keeps its fixed default unless the reader overwrites it.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadPosInfoResult extends CommResult {
	public byte btype;
	public String sn;
	public String model = "MP60";
	public String posVer;
	public String dataVer;
	public String customInfo;
	public CommEnum.POSSTATUS initStatus;
}
