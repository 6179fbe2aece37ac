package com.renritec.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Joins the JHL stand-in reader to the SPP socket that Robolectric hands out for a remote device,
 * so that whatever connects to that address talks to the reader.
 */
public final class JHLReaderSocket {

    /**
     * Only the static plugIn is used.
     */
    private JHLReaderSocket() {
    }

    public static JHLReader plugIn(JHLReader reader, String address) throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadow = Shadows.shadowOf(socket);
        // The reader takes what the app writes from the output sink and answers through the input
        // feeder of the same socket.
        reader.start(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        return reader;
    }
}
