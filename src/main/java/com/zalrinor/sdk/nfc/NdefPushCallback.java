package com.zalrinor.sdk.nfc;

import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

/**
 * Push-complete hook; it holds the reader but reacts to no event.
 */
class NdefPushCallback implements NfcAdapter.OnNdefPushCompleteCallback {
    final NFCReader reader;

    NdefPushCallback(NFCReader reader) {
        this.reader = reader;
    }

    @Override
    public void onNdefPushComplete(NfcEvent event) {
        // Nothing to do once the push has completed.
    }
}
