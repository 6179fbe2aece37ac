/*
 * Runs one card-read session on a POS reader through the static Controler calls and gathers the
 * outcome in a SwiperInfo. StartCSwiper resets the reader and waits for a card. A swiped card is
 * read as tracks, and a chip or contactless card runs an EMV flow and reads its card tags. An EMV
 * fallback or a forced-chip result also ends in a track read. When the EMV tag data reads without
 * error, the EMV session is left open, and EmvDealOnlineRsp later closes it in every case; the
 * locale picks English or Chinese text for all prompts and transaction names.
 */
package com.mf.mpos.pub.swiper;

import android.os.Handler;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.EmvTagDef;
import com.mf.mpos.pub.EmvTlvData;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetEmvDataResult;
import com.mf.mpos.pub.result.GetEmvICDataResult;
import com.mf.mpos.pub.result.OpenCardReaderResult;
import com.mf.mpos.pub.result.ReadMagcardResult;
import com.mf.mpos.pub.result.StartEmvResult;
import com.mf.mpos.util.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class BaseSwiper implements ISwiper {
	String TAG = "BaseSwiper";
	
	/**
	 * Receiver for progress text; when it is null, ShowMsgTask shows a toast instead.
	 */
	ISwiperMsg imsg = null;
	/**
	 * Display name for each transaction type, passed to OpenCardReader; a type not put here gives
	 * null.
	 */
	HashMap<CommEnum.TRANSTYPE, String> transnames = new HashMap<CommEnum.TRANSTYPE,String>();
	
	public BaseSwiper(ISwiperMsg imsg) {
		// The locale is read once here, so the names keep the language in effect when the object
		// was built.
		if(Controler.locale.equals(Locale.ENGLISH)){
    		transnames.put(CommEnum.TRANSTYPE.FUNC_BALANCE, "Balance");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_SALE, "Sale");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_PREAUTH, "Preauth");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_AUTHSALE, "AuthSale");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_REFUND, "Refund");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_SALE, "VoidSale");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_PREAUTH, "VoidPreauth");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_AUTHSALE, "VoidAuthSale");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_REFUND, "VoidRefund");
    	}else{
    		transnames.put(CommEnum.TRANSTYPE.FUNC_BALANCE, "余额查询");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_SALE, "消费");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_PREAUTH, "预授权");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_AUTHSALE, "预授权完成");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_REFUND, "退货");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_SALE, "消费撤销");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_PREAUTH, "预授权撤销");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_AUTHSALE, "预授权完成撤销");
        	transnames.put(CommEnum.TRANSTYPE.FUNC_VOID_REFUND, "撤销退货");
    	}
		this.imsg = imsg;
	}

	/**
	 * Returns true only when the reader takes the host response with no comm error and a SUCC auth
	 * result; an empty array skips the call and returns false. EndEmv runs either way, closing the
	 * session that StartCSwiper left open.
	 */
	@Override
	public boolean EmvDealOnlineRsp(boolean result, byte[] datas) {
		boolean flag = false;
		if (datas.length>0) {
			EmvDealOnlineRspResult rs = Controler.EmvDealOnlineRsp(
					result, datas, datas.length);
			if (rs.commResult.equals(CommEnum.COMMRET.NOERROR)
					&& rs.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC)) {
				flag = true;
			}
		}
		Controler.EndEmv();
		return flag;
	}

	/**
	 * 读磁条卡
	 *
	 */
	void ReadMagcardproc(boolean trackencry, SwiperInfo info) {
		ShowMsg(Controler.locale.equals(Locale.ENGLISH)?"Reading magnetic stripe card information..":"正在读取磁条卡信息..");
		// Encrypted tracks are read as COMBINED and plain ones as COMBINED_N; the PAN is not
		// masked.
		ReadMagcardResult readMagstate = Controler.ReadMagcard(
				(trackencry) ? CommEnum.READCARDTRACK.COMBINED
						: CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK);
        // The result always takes the read's comm status, but the card fields are filled only on
        // NOERROR; on error they keep their earlier values.
        info.result =  Error.COMMRET(readMagstate.commResult);
        if (readMagstate.commResult.equals(CommEnum.COMMRET.NOERROR)) {
			info.isIcCard = false;
			
			info.sPan = readMagstate.sPan;
			info.sExpData = readMagstate.sExpData;
			info.serviceCode = Misc.BytesToStr(readMagstate.serviceCode);
			info.sTrack2 = readMagstate.sTrack2;
			info.sTrack3 = readMagstate.sTrack3;
			info.track2Len = readMagstate.track2Len;
			info.track3Len = readMagstate.track3Len;
			info.randomdata = readMagstate.randomdata;
		}
	}
	
	/**
	 * Posts to the main looper, so the display runs on the UI thread whatever thread calls this;
	 * with no app context the message is dropped.
	 */
	public void ShowMsg(String msg){
		if(MessageComm.s_appcontext!=null){
			new Handler(MessageComm.s_appcontext.getMainLooper()).post(new ShowMsgTask(this, msg));
		}
	}

	@Override
	public SwiperInfo StartCSwiper(long lAmount, CommEnum.TRANSTYPE mTransType,
			int TimeOut, boolean trackencry) {
		StartCSwiperParam param = new StartCSwiperParam();
		param.setAmount(lAmount);
		param.setTransType(mTransType);
		param.setTimeout(TimeOut);
		param.setTrackencry(trackencry);
		param.setTags(null);//所有emv数据
		//厂商ID为9时要获取MAC并加密磁道
		if (Controler.s_nManufacturerID == 9) {		
			param.setGetmac(true);
			param.setTrackencry(true);
		}
		return StartCSwiper(param);
	}
	
	@Override
	public SwiperInfo StartCSwiper(StartCSwiperParam param) {
		long lAmount = param.getAmount();
		CommEnum.TRANSTYPE mTransType = param.getTransType();
		int TimeOut=param.getTimeout();
		boolean trackencry=param.isTrackencry();
		//运行刷卡流程
		Log.w(TAG, "StartCSwiper " + Controler.s_nManufacturerID);
        
		SwiperInfo info = new SwiperInfo();

		ShowMsg(Controler.locale.equals(Locale.ENGLISH)?"Resetting the card reader..":"正在重置读卡器..");
		Controler.ResetPos();

		OpenCardReaderResult openCardReaderRs;
		//检卡出错时重新检测
		do {
			ShowMsg(Controler.locale.equals(Locale.ENGLISH)?"Please insert card or credit card..":"请插卡或刷卡..");
        	openCardReaderRs = Controler.OpenCardReader(transnames.get(mTransType),
        			lAmount, TimeOut, CommEnum.OPENCARDTYPE.MAG_IC_RFID, "");
		} while (openCardReaderRs.commResult.equals(CommEnum.COMMRET.NOERROR) &&
				openCardReaderRs.cardType.equals(CommEnum.SWIPECARDTYPE.CHECKERR));
		
		// Timing starts after a card is found, so the logged time leaves out the wait for the
		// user.
		long st = System.currentTimeMillis();
		
        // On a comm error, info carries only this result and no card flags are set.
        info.result = Error.COMMRET(openCardReaderRs.commResult);
		if (openCardReaderRs.commResult.equals(CommEnum.COMMRET.NOERROR)) {
        	info.result = Error.SWIPECARDTYPE(info.result, openCardReaderRs.cardType);
			if (openCardReaderRs.cardType.equals(CommEnum.SWIPECARDTYPE.MAGCARD)) {
				info.isIcCard = false;
				info.isMag = true;
				info.isRfid = false;

				ReadMagcardproc(trackencry, info);
			} else if (openCardReaderRs.cardType.equals(CommEnum.SWIPECARDTYPE.ICCARD)
				 || openCardReaderRs.cardType.equals(CommEnum.SWIPECARDTYPE.RFID)) {
				
				ShowMsg(Controler.locale.equals(Locale.ENGLISH)?"Reading card, please don't pull out the card..":"正在读卡，请勿拔卡..");
				// Runs the full EMV flow with electronic cash forbidden and online processing
				// forced.
				StartEmvResult emvProcState  = Controler.StartEmv(
						lAmount, 0,
						mTransType, CommEnum.ECASHPERMIT.FORBIT,
						CommEnum.EMVEXECTYPE.FULL, CommEnum.FORCEONLINE.YES);
				info.result = Error.COMMRET(openCardReaderRs.commResult);
				if (emvProcState.commResult.equals(CommEnum.COMMRET.NOERROR)) {
					//读取EMV数据成功时不结束EMV，留待联机响应处理
					boolean EndEmvFlag = true;
					//如果openEmv成功或有线上交易后
					if (emvProcState.execResult.equals(CommEnum.STARTEMVRESULT.SUCC)
							|| emvProcState.execResult.equals(CommEnum.STARTEMVRESULT.ONLINE)
							|| emvProcState.execResult.equals(CommEnum.STARTEMVRESULT.ACCEPT))
					{
						// A contactless card sets only isRfid, and a contact chip sets only
						// isIcCard.
						if (openCardReaderRs.cardType.equals(CommEnum.SWIPECARDTYPE.RFID)) {
							info.isIcCard = false;
							info.isMag = false;
							info.isRfid = true;
						} else {
							info.isIcCard = true;
							info.isMag = false;
							info.isRfid = false;
						}
						
						info.isFallBack = false;
						ShowMsg(Controler.locale.equals(Locale.ENGLISH)?"Reading EMV data...":"正在读取EMV数据..");
						//读取TAG信息
						GetEmvDataResult getEmvDataRs ;
						// A null or empty tag list falls back to the full data set for the
						// transaction type.
						if(param.getTags()!=null&&param.getTags().size()!=0){
							//查询指定的TAG数据
							getEmvDataRs = Controler.GetEmvData(param.getTags(), false);
						}else{
							//返回所有emv数据
							getEmvDataRs = Controler.GetEmvData(mTransType, false);
						}
						
						// These fields are copied before the status check, so on error they hold
						// whatever the reader returned.
						info.tlvData = getEmvDataRs.tlvData;
						info.nDatalen = getEmvDataRs.nDatalen;
						info.randomdata = getEmvDataRs.randomdata;
				        info.result = Error.COMMRET(getEmvDataRs.commResult);
						if (getEmvDataRs.commResult.equals(CommEnum.COMMRET.NOERROR)) {
							
							
							// Without track encryption, the PAN, sequence number, expiry and
							// track-2 equivalent are read as tags and unpacked. With it,
							// GetEmvICData returns the same four values in their own fields.
							if (!trackencry) {
								List tags = new ArrayList();
								tags.add(EmvTagDef.EMV_TAG_5F34_IC_PANSN);
								tags.add(EmvTagDef.EMV_TAG_5A_IC_PAN);
								tags.add(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA);
								tags.add(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE);
								GetEmvDataResult rs = Controler.GetEmvData(tags);
								// The card-reader result object is reused to hold this call's
								// status; info.result is not updated from it.
								openCardReaderRs.commResult = rs.commResult;
								if (openCardReaderRs.commResult == CommEnum.COMMRET.NOERROR) {
									Vector<EmvTlvData> tlvs  = new Vector<EmvTlvData>();
									Misc.unPackTlv(tlvs, rs.tlvData, rs.nDatalen);
									try {
										// Tags are matched in any order, and a tag missing from
										// the response leaves its info field unchanged.
										for(EmvTlvData data:tlvs){
											if (data.isTag(EmvTagDef.EMV_TAG_5F34_IC_PANSN)) {
												info.pansn = data.datahex2asc();
											} else if (data.isTag(EmvTagDef.EMV_TAG_5A_IC_PAN)) {
												info.sPan = data.datahex2asc();
											} else if (data.isTag(EmvTagDef.EMV_TAG_5F24_IC_APPEXPIREDATE)) {
												info.sExpData = data.datahex2asc();
											} else if (data.isTag(EmvTagDef.EMV_TAG_57_IC_TRACK2EQUDATA)) {
												info.sTrack2 = data.datahex2asc();
												
												// track2Len is the length of the converted string,
												// not of the raw tag bytes.
												info.track2Len = info.sTrack2.length();
											} 
										}
										
									} catch (Exception e) {
										
									}
									{
										// The expiry is derived again from both the tag value and
										// track 2, replacing what the loop set.
										info.sExpData = Controler.Track2Expiredate(info.sExpData, info.sTrack2);
									}
								}
							} else {
								//加密EMV
								ShowMsg(Controler.locale.equals(Locale.ENGLISH)?"Reading IC card data..":"正在读取IC卡数据..");
								GetEmvICDataResult icDataRs= Controler.GetEmvICData();
								openCardReaderRs.commResult = icDataRs.commResult;
								if (openCardReaderRs.commResult == CommEnum.COMMRET.NOERROR) {
									// The length argument is two per byte, e.g. 10 PAN bytes ask
									// for 20 characters; the expiry passes false as its last flag,
									// unlike the other three.
									info.pansn = Misc.hex2asc(icDataRs.PANSN_5F34, icDataRs.PANSN_5F34.length * 2, 0, true);
									info.sPan = Misc.hex2asc(icDataRs.PAN_5A, icDataRs.PAN_5A.length * 2, 0, true);
									info.sExpData = Misc.hex2asc(icDataRs.APPEXPIREDATE_5F24, icDataRs.APPEXPIREDATE_5F24.length * 2, 0, false);
									info.sTrack2 =  Misc.hex2asc(icDataRs.TRACK2EQUDATA_57, icDataRs.TRACK2EQUDATA_57.length * 2, 0, true);
									
									info.track2Len = info.sTrack2.length();
								}
							}
							// Cleared once the tag data has read without a comm error, even if the
							// follow-up card-data read then failed. This keeps EndEmv from running
							// below.
							EndEmvFlag = false;
						} 
					}  
					
					// REJECT and FAIL replace any earlier result with Error.FAIL. FALLBACK sets
					// isFallBack and reads the stripe into the same info, so the stripe result
					// replaces info.result.
					if(emvProcState.execResult.equals(CommEnum.STARTEMVRESULT.REJECT)
							|| emvProcState.execResult.equals(CommEnum.STARTEMVRESULT.FAIL)){
						info.result = Error.FAIL;
					}else if (emvProcState.execResult.equals(CommEnum.STARTEMVRESULT.FALLBACK)) 
					{
	                    info.isFallBack = true;
	                    ReadMagcardproc(trackencry, info);
					}
					
					//结束EMV操作
					if (EndEmvFlag) {
						Controler.EndEmv();
					}
				}
			} else if (openCardReaderRs.cardType.equals(CommEnum.SWIPECARDTYPE.FORCEIC)) {
				// isForceic is set before the stripe read, and that read's status then becomes
				// info.result.
				info.isForceic = true;
				
              //运行读取磁卡流程
                ReadMagcardproc(trackencry, info);
			}
		}
    	
        // Logs the time from card detection to the end of the read.
        Log.w("MessageComm", String.format("StartCSwiper t=%d ", System.currentTimeMillis() - st));
        return info;
	}
		
}
