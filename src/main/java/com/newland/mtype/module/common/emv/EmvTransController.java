package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Runs one EMV transaction; its listener hears the steps that need an answer, the online request
 * and the end.
 */
public interface EmvTransController {

    void startEmv(BigDecimal amount, BigDecimal cashback, boolean issuerAuthFlag);

    void startEmv(int channel, int showRLPaySign, BigDecimal payTotal, boolean isOnline);

    /**
     * selectApplication, transferConfirm and sendPinInputResult answer the listener's matching
     * onRequest calls.
     */
    void selectApplication(byte[] selectData);

    void transferConfirm(boolean isConfirmed);

    void sendPinInputResult(int pinInputStatus, byte[] pin);

    /**
     * Sends the issuer's answer to the card, after the online request.
     */
    EmvTransInfo secondIssuance(SecondIssuanceRequest request);

    /**
     * The same for the ME11, with no check of the step the transaction is at.
     */
    void secondIssuanceMe11(SecondIssuanceRequest request);

    void cancelEmv();

    void cancelEmv(boolean auto);

    void doEmvFinish(boolean success);

    /**
     * tags chooses the data objects read. getRelativeTags gives a package kind's full set.
     */
    EmvCardInfo getCardInfo(Set<Integer> tags);

    EmvTransInfo getTransferInfo(Set<Integer> tags);
}
