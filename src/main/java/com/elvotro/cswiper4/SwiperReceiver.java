/*
 * Broadcast receiver whose onReceive has an empty body, so any intent it receives has no effect.
 */
package com.elvotro.cswiper4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SwiperReceiver extends BroadcastReceiver{

	SwiperReceiver(){
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
      
    }
      
}
