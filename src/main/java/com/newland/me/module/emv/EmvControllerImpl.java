package com.newland.me.module.emv;

import com.newland.mtype.module.common.emv.EmvTransController;

import java.math.BigDecimal;

/**
 * The controller a reader's own EMV module hands out; it starts with the caller's data for the
 * encryption of the card's block.
 */
public interface EmvControllerImpl extends EmvTransController {

    void startEmvWithData(BigDecimal amount, BigDecimal cashback, boolean issuerAuthFlag, byte[] data);
}
