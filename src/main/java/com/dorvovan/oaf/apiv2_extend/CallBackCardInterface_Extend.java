package com.dorvovan.oaf.apiv2_extend;

import com.dorvovan.oaf.card.ICCardInfo;
import com.dorvovan.oaf.card.SecondAuthResult;

/**
 * The app's side of the card requests: one method a reply, given the reply's data as the mPOS
 * sent it, and onReceiveError for a reply that answers no known request.
 */
public interface CallBackCardInterface_Extend {
    void onReceiveCheckCard(byte[] cardInfo);

    void onReceiveCloseCheckCard(byte[] data);

    void onReceiveIcTrack(byte[] track);

    void onReceiveIccState(byte[] state);

    void onReceivePowerOnIcc(byte[] atr);

    void onReceivePowerOffIcc(byte[] data);

    void onReceiveSendApdu(byte[] response);

    /**
     * Both PBOC start replies arrive as ICCardInfo, wrapped around the reply's TLV.
     */
    void onReceivePbocStartOption(ICCardInfo info);

    void onReceivePbocStartQPBOCOption(ICCardInfo info);

    void onReceivePbocSecondAuthorize(SecondAuthResult result);

    void onReceivePbocEndOption(byte[] data);

    /**
     * result is the reply's first byte, sign-extended, so a byte above 0x7F comes in negative.
     */
    void onReceiveSetPosTerminal(int result);

    void onReceiveCalculationMAC(byte[] mac);

    void onReceiveReset(byte[] data);

    /**
     * cmd holds the unknown reply's command bytes, not its data.
     */
    void onReceiveError(byte[] cmd);
}
