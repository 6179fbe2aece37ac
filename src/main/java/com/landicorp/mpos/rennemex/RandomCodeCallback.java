/*
 * Second step of a read started by startCSwiper: once the reader returns the random code, it
 * starts waiting for a magnetic, IC or contactless card with the controller's current amount and
 * description.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.readerBase.BasicReader;
import com.landicorp.mpos.readerBase.BasicReaderListeners;

class RandomCodeCallback implements BasicReaderListeners.GetRandomCodeListener {
    final CLDSwiperController controller;
    private final int index;
    private final byte[] bytes1;
    private final byte[] bytes2;

    RandomCodeCallback(CLDSwiperController controller, int index, byte[] bytes1, byte[] bytes2) {
        super();
        this.controller = controller;
        this.index = index;
        this.bytes1 = bytes1;
        this.bytes2 = bytes2;
    }

    @Override
    public void onError(int errorCode, String message) {
        this.controller.swiperStateChangedListener.onError(errorCode, message);
    }

    @Override
    public void onGetRandomCodeSucc(String randomCode) {
        BasicReader reader = CLDSwiperController.mBasicReader;
        BasicReaderListeners.WaitCardType waitCardType = BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD;
        // Formats authAmount as 12 zero-padded digits, e.g. 250 becomes "000000000250"; the index
        // goes to waitingCard and to the next callback.
        String amount = String.format("%012d", this.controller.authAmount);
        int waitIndex = this.index;
        reader.waitingCard(waitCardType, amount, this.controller.amountDescribe, waitIndex, new WaitingCardCallback(this, this.bytes1, this.bytes2, waitIndex));
    }
}
