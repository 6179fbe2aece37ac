/*
 * Declares the requests that drive a card transaction on the mPOS: finding and closing a card
 * check, powering the chip and sending it APDUs, the PBOC steps, a MAC and a reset, plus four
 * answers the app sends back during the flow.
 */
package com.dorvovan.oaf.apiv2_extend;

import com.dorvovan.oaf.card.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.card.StartPbocOptionAttribute;

/**
 * The card requests an app makes of the mPOS; replies come back through CallBackCardInterface_Extend.
 */
public interface RequestCardInterface_Extend {
    void onCardHolderInputPinResult(boolean error, boolean byPass);

    void onSetCertVerifyResponse(boolean error);

    void onSetConfirmCardNoResponse(boolean result);

    void onSetSelAppResponse(int selAppIdx);

    void requestCalculationMAC(int iDesMode, int iMacMode, int iDataMode, byte[] byData);

    /**
     * Overloaded by the next method, which takes the same four ints plus a byte array.
     */
    void requestCheckCard(int cardType, int timeout, int pattenBegin, int pattenEnd);

    void requestCheckCard(int cardType, int timeout, int pattenBegin, int pattenEnd, byte[] cardInfo);

    void requestCloseCheckCard(int cardType);

    void requestIccState();

    void requestPbocEndOption(int cardType);

    void requestPbocSecondAuthorize(byte[] tags);

    void requestPbocSetPosTerminal(byte[] tags);

    void requestPbocStartOption(StartPbocOptionAttribute option);

    void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute option);

    void requestPowerOffIcc(int cardType);

    void requestPowerOnIcc(int cardType, int voltage, int delay);

    void requestReset();

    void requestSendApdu(int cardType, byte[] apdu, int lenOfApdu);
}
