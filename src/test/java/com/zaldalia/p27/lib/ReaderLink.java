/*
 * Shared fixtures for the SDK tests: one reader identity (address, DSN, KSN and PAN) and four
 * keys. Both sides of each exchange use these, so the tests can decrypt and recompute what the SDK
 * returns. app() prepares the Robolectric application, reader() builds the LkReader with those
 * keys, plugIn serves it on a daemon thread, and await polls a condition while running the main
 * looper.
 */
package com.zaldalia.p27.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zaldalia.p27.reader.LkReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Puts an LkReader at the far end of Robolectric's RFCOMM socket, and waits on the main looper. */
public final class ReaderLink {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String DSN = "P27000001";
    public static final String KSN = "KSN0000000000042";
    public static final String PAN = "6222021234567890123";
    public static final byte[] MAIN_KEY = LkReader.hex("0123456789ABCDEFFEDCBA9876543210");
    public static final byte[] PIN_KEY = LkReader.hex("11111111111111112222222222222222");
    public static final byte[] MAC_KEY = LkReader.hex("33333333333333334444444444444444");
    public static final byte[] TRACK_KEY = LkReader.hex("55555555555555556666666666666666");

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both Bluetooth runtime permissions and enables the shadow adapter, so connecting
        // and scanning start from an enabled adapter with permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    public static LkReader reader() {
        // The reader's prefix characters L and K are the same ones the BLE test frames its request
        // with.
        LkReader reader = new LkReader('L', 'K', DSN, KSN);
        reader.setKeys(MAIN_KEY, PIN_KEY, MAC_KEY, TRACK_KEY);
        return reader;
    }

    /** Serves reader on the socket the SDK gets for ADDRESS; interrupt the thread to unplug it. */
    public static Thread plugIn(LkReader reader) throws Exception {
        ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The reader reads what the SDK writes from the output-stream sink and answers through the
        // input-stream feeder.
        Thread thread = new Thread(() -> reader.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder()));
        // As a daemon, the thread cannot keep the JVM alive if the reader stays blocked on the
        // socket.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds of wall-clock time. Idling the main looper on each pass lets
        // callbacks posted there run, and the 5 ms sleep gives the reader thread time to answer.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    private ReaderLink() {
    }
}
