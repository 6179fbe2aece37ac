/*
 * Carries the result of one update step and turns it into a completion test and a status message.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class UpdatePosResult extends CommResult {
	public CommEnum.UPDATERESCODE rescode;
	public CommEnum.UPDATESTATUS resstatus;
	public boolean bUpdateSucc;
	public byte[] info;

	/**
	 * Complete only with no communication error, a SUCC code, END status and bUpdateSucc set.
	 */
	public boolean isComplete() {
		if (commResult == CommEnum.COMMRET.NOERROR && rescode == CommEnum.UPDATERESCODE.SUCC
				&& resstatus == CommEnum.UPDATESTATUS.END && bUpdateSucc)
			return true;
		return false;
	}

	/**
	 * A communication failure is reported first. At SUCC plus END, bUpdateSucc picks success or
	 * check-error text; otherwise both display names are joined.
	 */
	public String getErrorMsg() {
		String strRet = "";
		if (commResult != CommEnum.COMMRET.NOERROR) {
			strRet = "通讯失败:" + commResult.toDisplayName();
		} else if (rescode == CommEnum.UPDATERESCODE.SUCC
				&& resstatus == CommEnum.UPDATESTATUS.END) {
			if (bUpdateSucc)
				strRet = "升级成功";
			else
				strRet = "校验错误";
		} else {
			strRet = rescode.toDisplayName() + " " + resstatus.toDisplayName();
		}

		return strRet;
	}
}
