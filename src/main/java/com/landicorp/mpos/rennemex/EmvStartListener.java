/*
 * First stage of the EMV chain. A successful trade start runs EMV processing with null input and
 * chains into EmvProcessListener, passing along the slot index and the selected application.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.commonClass.MPosSelectApplicationResult;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class EmvStartListener implements BasicReaderListeners.StartEmvTradeListener {
    final CLDSwiperController controller;
    private final int slotIndex;

    EmvStartListener(CLDSwiperController controller, int slotIndex) {
        this.controller = controller;
        this.slotIndex = slotIndex;
    }

    @Override
    public void onError(int errorCode, String message) {
        // Three reader error codes map to dedicated callbacks: trade cancel, interruption and
        // swipe-card timeout. Every other code goes to the generic onError with its message.
        if (errorCode == 36369) {
            this.controller.swiperStateChangedListener.onTradeCancel();
        } else if (errorCode == 36370) {
            this.controller.swiperStateChangedListener.onInterrupted();
        } else if (errorCode == 36368) {
            this.controller.swiperStateChangedListener.onSwipeCardTimeout();
        } else {
            this.controller.swiperStateChangedListener.onError(errorCode, message);
        }
    }

    @Override
    public void onStartEmvTradeSucc(MPosSelectApplicationResult result) {
        CLDSwiperController.mBasicReader.EMVProcess(null, new EmvProcessListener(this, slotIndex, result));
    }
}
