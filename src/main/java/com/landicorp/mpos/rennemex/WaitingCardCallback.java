/*
 * Waits on the reader for a card after the random code step. Progress messages that match the card
 * prompts raise onWaitingForCardSwipe. On success it branches by card kind to the controller's IC,
 * magnetic or contactless process method. Errors map to cancel, interrupt, timeout or plain error
 * events, and the captured byte arrays and index are passed through unchanged.
 */
package com.landicorp.mpos.rennemex;

import com.landicorp.mpos.readerBase.BasicReaderListeners;

class WaitingCardCallback implements BasicReaderListeners.WaitingCardListener {
    final RandomCodeCallback outer;
    private final byte[] randomCode;
    private final int index;
    private final byte[] sessionData;

    WaitingCardCallback(RandomCodeCallback randomCodeCallback, byte[] bArr, byte[] bArr2, int i) {
        this.outer = randomCodeCallback;
        this.randomCode = bArr;
        this.sessionData = bArr2;
        this.index = i;
    }

    @Override
    public void onError(int i, String str) {
        // 36369: cancelled, 36370: interrupted, 36368: timed out
        if (i == 36369) {
            this.outer.controller.swiperStateChangedListener.onTradeCancel();
        } else if (i == 36370) {
            this.outer.controller.swiperStateChangedListener.onInterrupted();
        } else if (i == 36368) {
            this.outer.controller.swiperStateChangedListener.onSwipeCardTimeout();
        } else {
            this.outer.controller.swiperStateChangedListener.onError(i, str);
        }
    }

    @Override
    public void onProgressMsg(String str) {
        // Only these four exact prompt texts, compared ignoring case, raise the event; any other
        // progress text is dropped.
        if (str.equalsIgnoreCase("请刷卡或插入IC卡") || str.equalsIgnoreCase("请插入IC卡") || str.equalsIgnoreCase("请重刷") || str.equalsIgnoreCase("请刷卡或插入IC卡,设备电量低,请及时充电!")) {
            this.outer.controller.swiperStateChangedListener.onWaitingForCardSwipe();
        }
    }

    @Override
    public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
        // Each card kind starts a different callback chain; an unlisted kind is reported as error
        // -1.
        if (cardType == BasicReaderListeners.CardType.IC_CARD) {
            this.outer.controller.processIcCard(this.randomCode, this.sessionData, this.index);
        } else if (cardType == BasicReaderListeners.CardType.MAGNETIC_CARD) {
            this.outer.controller.processMagCard(this.randomCode, this.sessionData, this.index);
        } else if (cardType == BasicReaderListeners.CardType.RF_CARD) {
            this.outer.controller.processRFCard(this.randomCode, this.sessionData, this.index);
        } else {
            this.outer.controller.swiperStateChangedListener.onError(-1, "unknow card type!");
        }
    }
}
