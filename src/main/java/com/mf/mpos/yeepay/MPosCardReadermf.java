/*
 * Implements MPosCardReader on top of Controler calls to the terminal. readCard resets the
 * terminal, opens the reader for swipe or insert, then either reads magnetic tracks or runs an EMV
 * sale and extracts chip tags, filling a fresh MposCardInfo and ending with one of
 * readCardSuccess, failReadCard or cancelReadCard. emvSecondIssuance passes the host response back
 * into the EMV session and closes it. Prompt strings set through the setters are used by every
 * later card read.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;
import com.yeepay.mpos.support.MPosCardReader;
import com.yeepay.mpos.support.MposCardInfo;
import com.yeepay.mpos.support.MposCardListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MPosCardReadermf  implements MPosCardReader {
	public static String TAG = "MPosCardReadermf";
	/**
	 * PIN prompt and card-read prompt passed to Controler.OpenCardReader; they keep their values
	 * across reads until a setter changes them.
	 */
	String pinmsg = "";
	String readcardmsg="消费";
	/**
	 * Replaced at the start of each readCard; the same object is handed to readCardSuccess.
	 */
	MposCardInfo cardInfo = null;

	@Override
	public void setInputPinMsg(String pinmsg) {
		this.pinmsg = pinmsg;
	}

	@Override
	public void setReadCardMsg(String msg) {
		this.readcardmsg=msg;
	}

	@Override
	public void cancel() {
		Controler.CancelComm();
	}

	OpenCardReaderResult OpenCardReader(long timeOutMs, int amount) {
		OpenCardReaderResult result = null;
		while (result == null) {
			// The timeout becomes whole seconds by integer division: 1500 ms becomes 1, and
			// anything under 1000 ms becomes 0.
			result = Controler.OpenCardReader(readcardmsg, amount, (int) (timeOutMs / 1000), CommEnum.OPENCARDTYPE.COMBINED, pinmsg);
			if (result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				// A card check error with good communication clears result and opens the reader
				// again with the same timeout, repeating as long as CHECKERR comes back; any other
				// outcome leaves the loop.
				if (result.cardType.equals(CommEnum.SWIPECARDTYPE.CHECKERR)) {// 坏卡，继续
					Log.w(TAG, "OpenCardReader + CommEnum.SWIPECARDTYPE.CHECKERR");
					result = null;
					continue;
				}
			}
			break;
		}
		return result;
	}

	byte[] catdtrack(String t) {
		// Turns the track separator D into =, so "…D2512…" becomes "…=2512…", then encodes with
		// the platform default charset.
		return t.replace("D", "=").getBytes();
	}

	@Override
	public void readCard(long timeOutMs, int amount, MposCardListener mposCardListener) {
		Controler.ResetPos();
		mposCardListener.notifyReadCard();
		cardInfo = new MposCardInfo();
		OpenCardReaderResult result = OpenCardReader(timeOutMs, amount);
		// A communication failure ends the read with failReadCard before any card type is
		// examined.
		if (!result.commResult.equals(CommEnum.COMMRET.NOERROR)) {
			mposCardListener.failReadCard();
			return;
		}

		if (result.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {
			// Tracks are read unmasked; if this read fails, control falls through to the shared
			// failReadCard at the end.
			ReadMagcardResult result2 = Controler.ReadMagcard(CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK);
			cardInfo.setICCard(false);
			if (result2.commResult.equals(CommEnum.COMMRET.NOERROR)) {
				cardInfo.setAccount(result2.sPan);
				cardInfo.setTrack2Data(catdtrack(result2.sTrack2));
				cardInfo.setTrack3Data(catdtrack(result2.sTrack3));
				mposCardListener.readCardSuccess(cardInfo);
				return;
			}
		} else if (result.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
			// The sale amount is passed to the EMV start, and online processing is forced; REJECT and
			// FAIL results fall through to failReadCard.
			StartEmvResult result3 = Controler.StartEmv(amount, 0, CommEnum.TRANSTYPE.FUNC_SALE, CommEnum.ECASHPERMIT.FORBIT,
					CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
			cardInfo.setICCard(true);
			if (result3.commResult.equals(CommEnum.COMMRET.NOERROR)
					&& !result3.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)/* 不接受 */
					&& !result3.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)/* 失败 */
			) {
				// 读IC数据域
				List tagList = new ArrayList();
				tagList.add(EmvTagDef.EMV_TAG_9F26_IC_AC);
				tagList.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
				tagList.add(EmvTagDef.EMV_TAG_95_TM_TVR);
				tagList.add(EmvTagDef.EMV_TAG_4F_IC_AID);
				tagList.add(EmvTagDef.EMV_TAG_9B_TM_TSI);
				tagList.add(EmvTagDef.EMV_TAG_50_IC_APPLABEL);
				tagList.add(EmvTagDef.EMV_TAG_9F12_IC_APNAME);
				tagList.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
				tagList.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
				tagList.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
				tagList.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);
				tagList.add(EmvTagDef.EMV_TAG_9F37_TM_UNPNUM);
				tagList.add(EmvTagDef.EMV_TAG_9F36_IC_ATC);
				tagList.add(EmvTagDef.EMV_TAG_95_TM_TVR);
				tagList.add(EmvTagDef.EMV_TAG_9F27_IC_CID);
				tagList.add(EmvTagDef.EMV_TAG_9F10_IC_ISSAPPDATA);
				tagList.add(EmvTagDef.EMV_TAG_9A_TM_TRANSDATE);
				tagList.add(EmvTagDef.EMV_TAG_9C_TM_TRANSTYPE);
				tagList.add(EmvTagDef.EMV_TAG_9F02_TM_AUTHAMNTN);
				tagList.add(EmvTagDef.EMV_TAG_5F2A_TM_CURCODE);
				tagList.add(EmvTagDef.EMV_TAG_82_IC_AIP);
				tagList.add(EmvTagDef.EMV_TAG_9F1A_TM_CNTRYCODE);
				tagList.add(EmvTagDef.EMV_TAG_9F03_TM_OTHERAMNTN);
				tagList.add(EmvTagDef.EMV_TAG_9F33_TM_CAP);
				tagList.add(EmvTagDef.EMV_TAG_9F34_TM_CVMRESULT);
				tagList.add(EmvTagDef.EMV_TAG_9F35_TM_TERMTYPE);
				tagList.add(EmvTagDef.EMV_TAG_84_IC_DFNAME);
				tagList.add(EmvTagDef.EMV_TAG_9F09_TM_APPVERNO);
				tagList.add(EmvTagDef.EMV_TAG_9F1E_TM_IFDSN);
				tagList.add(EmvTagDef.EMV_TAG_9F63_TM_BIN);
				tagList.add(EmvTagDef.EMV_TAG_9F41_TM_TRSEQCNTR);

				// The raw TLV reply is kept whole as the field 55 data, and selected tags are also
				// unpacked into separate cardInfo fields.
				GetEmvDataResult result4 = Controler.GetEmvData(tagList);
				if (result4.commResult == CommEnum.COMMRET.NOERROR) {
					// 解压IC数据域
					Vector<EmvTlvData> userData = new Vector<EmvTlvData>();
					Misc.unPackTlv(userData, result4.tlvData, result4.tlvData.length);
					cardInfo.setIcTag55Data(result4.tlvData);
					for (EmvTlvData tlvData : userData) {
						if (tlvData.isTag(EmvTagDef.EMV_TAG_5A_IC_PAN))
							cardInfo.setAccount(tlvData.datahex2asc());
						else if (tlvData.isTag(EmvTagDef.EMV_TAG_4F_IC_AID))
							cardInfo.setIcAID(tlvData.data);
						else if (tlvData.isTag(EmvTagDef.EMV_TAG_50_IC_APPLABEL))
							cardInfo.setIcAPPLAB(tlvData.data2asc());
						else if (tlvData.isTag(EmvTagDef.EMV_TAG_9F12_IC_APNAME))
							cardInfo.setIcAPPNM(tlvData.data2asc());
						else if (tlvData.isTag(EmvTagDef.EMV_TAG_9F36_IC_ATC))
							cardInfo.setIcATC(tlvData.data);
						else if (tlvData.isTag(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE)) {
							cardInfo.setIcCardExpDate(tlvData.datahex2asc());
						} else if (tlvData.isTag(EmvTagDef.EMV_TAG_5F34_IC_PANSN)) {
							cardInfo.setIcCardSeqNumber(tlvData.datahex2asc());
						} else if (tlvData.isTag(EmvTagDef.EMV_TAG_95_TM_TVR)) {
							cardInfo.setIcTVR(tlvData.data);
						} else if (tlvData.isTag(EmvTagDef.EMV_TAG_9B_TM_TSI)) {
							cardInfo.setIcTSI(tlvData.data);
						} else if (tlvData.isTag(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA)) {
							// Track 2 equivalent data is converted from hex and its D separator
							// turned into =, as for the magnetic track.
							cardInfo.setTrack2Data(catdtrack(tlvData.datahex2asc(true)));
						} else if (tlvData.isTag(EmvTagDef.EMV_TAG_9F26_IC_AC)) {
							cardInfo.setIcTC(tlvData.data);
						}
					}
					
					mposCardListener.readCardSuccess(cardInfo);
				} else {
					mposCardListener.failReadCard();
				}
				// EndEmv runs whether or not the tag read succeeded, on this accepted path.
				Controler.EndEmv();
				return;
			}
		} else if (result.cardType == CommEnum.SWIPECARDTYPE.USERCACEL) {
			// A user cancel is reported as cancelReadCard instead of a failure.
			mposCardListener.cancelReadCard();
			return;
		} else {
			// Any other card type is logged and reported as a failure below.
			Log.w(TAG, result.cardType.name());
		}
		mposCardListener.failReadCard();
	}

	@Override
	public void emvSecondIssuance(String respCode, byte[] issuerScript71, byte[] issuerScript72, byte[] issuerAuthData) {
		// 组包发送给Pos
		byte[] tlvData = new byte[1024];
		// Running write offset: each packTlv call returns the bytes it wrote, so the next tag
		// starts right after the previous one; all three arrays must be non-null because their
		// lengths are read, and the packed total must fit in 1024 bytes.
		int TlvDataLen = 0;
		TlvDataLen += Misc.packTlv(tlvData, TlvDataLen, EmvTagDef.EMV_TAG_71_ISS_RMTF,
				EmvTagDef.EMV_TAG_71_ISS_RMTF.length, issuerScript71, issuerScript71.length);
		TlvDataLen += Misc.packTlv(tlvData, TlvDataLen, EmvTagDef.EMV_TAG_72_ISS_RMTF,
				EmvTagDef.EMV_TAG_72_ISS_RMTF.length, issuerScript72, issuerScript72.length);
		TlvDataLen += Misc.packTlv(tlvData, TlvDataLen, EmvTagDef.EMV_TAG_91_TM_ISSAUTHDT,
				EmvTagDef.EMV_TAG_91_TM_ISSAUTHDT.length, issuerAuthData, issuerAuthData.length);

		// Only response code "00" counts as approved; the packed scripts and authentication data
		// go with that flag, then the EMV session is closed.
		Controler.EmvDealOnlineRsp(respCode.equals("00"), tlvData, TlvDataLen);
		Controler.EndEmv();
	}
}
