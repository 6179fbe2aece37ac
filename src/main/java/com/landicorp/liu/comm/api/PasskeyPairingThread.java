package com.landicorp.liu.comm.api;

/**
 * Shows the passkey a pairing request carries under the pairing key extra (the fallback path) to
 * the caller's PasskeyCallback, as PasskeyConfirmThread does for the passkey extra.
 */
class PasskeyPairingThread extends PasskeyConfirmThread {
    /**
     * Its run is PasskeyConfirmThread's, unchanged.
     */
    PasskeyPairingThread(PairingReceiver receiver) {
        super(receiver);
    }
}
