/*
 * Forwards ReadCard progress steps to the controller's listener. Step 1 becomes
 * onWaitingForCardSwipe and step 2 becomes onDetectIcc; other step values are ignored.
 */
package com.mf.mpos.swiper;

import com.mf.mpos.pub.param.ReadCardParam;

class CardStepListener   implements ReadCardParam.onStepListener {


    final CMFSwiperController controller;

    CardStepListener(CMFSwiperController controller) {
        this.controller = controller;

    }

    @Override
    public void onStep(byte b) {
        switch(b){
            case 1:
                controller.listener.onWaitingForCardSwipe();

                break;
            case 2:

                controller.listener.onDetectIcc();
                break;
        }
    }
}
