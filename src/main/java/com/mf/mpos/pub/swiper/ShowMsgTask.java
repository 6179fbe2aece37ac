/*
 * Shows one progress message on the main thread, to the swiper's receiver when one is set and
 * otherwise as a short toast.
 */
package com.mf.mpos.pub.swiper;

import android.annotation.SuppressLint;
import android.widget.Toast;

import com.mf.mpos.message.MessageComm;

class ShowMsgTask implements Runnable{
	final BaseSwiper swiper;
	final String msg;
	ShowMsgTask(BaseSwiper swiper,String msg){
		this.swiper =swiper;
		this.msg = msg;
	}
	@Override
	@SuppressLint("ShowToast")
	public void run() {
		if(swiper.imsg!=null){
			swiper.imsg.onShowMsg(msg);
		} else {
			Toast.makeText(MessageComm.s_appcontext, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
}
