package com.newland.me.module.emv.level2;

import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtypex.BaseDevice;

/**
 * What the level-2 kernel calls back while it runs a transaction: the card, through the reader
 * (the owner) and the controller running the transaction.
 */
public class EmvCoreOperator {
    private final BaseDevice owner;
    /**
     * The controller of the running transaction, or null when none runs.
     */
    private InnerTransController transferController;

    public EmvCoreOperator(BaseDevice owner) {
        this.owner = owner;
    }

    public void setTransferController(InnerTransController transferController) {
        this.transferController = transferController;
    }

    /**
     * Sends the kernel's APDU to the card; null when no transaction runs on this reader.
     */
    public byte[] transmit(byte[] apdu) {
        if (transferController == null) {
            return null;
        }
        // The APDU goes through the slot the controller's TransHelper names, which is the contact
        // slot unless it has been set otherwise.
        return ((ICCardModule) owner.getStandardModule(transferController.transHelper.moduleType)).call(apdu);
    }
}
