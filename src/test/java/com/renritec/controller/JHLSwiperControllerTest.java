/*
 * Tests JHLSwiperController against a JHLReader plugged in at ADDRESS through JHLReaderSocket,
 * under Robolectric. The listener is a dynamic Proxy that records each callback's name and
 * arguments in calls, and last reads the latest one back. await polls a condition, idling the main
 * looper between checks so work queued there runs while the test waits. exchange sends one command
 * and returns the reader's reply once the controller has taken it, checking that the reply starts
 * with the expected command code. tearDown disconnects, releases the controller and stops the
 * reader after every test.
 */
package com.renritec.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.jf.template.impl.CSwiperStateChangedListener;
import com.renritec.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.renritec.standin.JHLReader;
import com.renritec.standin.JHLReaderSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class JHLSwiperControllerTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * A list that tolerates additions while last iterates over it.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
    private Application app;
    private JHLReader reader;
    private JHLSwiperController controller;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        reader = JHLReaderSocket.plugIn(new JHLReader("JHL-0001", "12345678", "P0001", 80), ADDRESS);
        controller = JHLSwiperController.getInstance(app);
        controller.setCSwiperStateChangedListener((CSwiperStateChangedListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CSwiperStateChangedListener.class},
                (proxy, method, args) -> calls.add(new Object[]{method.getName(), args == null ? new Object[0] : args})));
    }

    @After
    public void tearDown() {
        controller.disconnectBT();
        controller.release();
        reader.stop();
    }

    @Test
    public void scanHandsTheNamedReadersFoundToTheListener() {
        controller.scanBTDevice(1);
        // Only this device gets a name, so the unnamed one found next must be left out.
        BluetoothDevice named = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(named).setName("JHL-M60");
        for (BluetoothDevice found : Arrays.asList(named,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77"))) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // The devices are reported once, as one list.
        await(() -> last("onDeviceFound") != null);

        @SuppressWarnings("unchecked")
        List<BluetoothIBridgeDevice> devices = (List<BluetoothIBridgeDevice>) last("onDeviceFound")[0];
        assertEquals(1, devices.size());
        assertEquals("00:11:22:33:44:66", devices.get(0).getDeviceAddress());
        assertEquals("JHL-M60", devices.get(0).getDeviceName());
    }

    @Test
    public void connectsThenDisconnects() {
        connect();
        // Bounding is the first callback a connect makes.
        assertEquals("onBluetoothBounding", calls.get(0)[0]);
        assertTrue(controller.isDevicePresent());

        controller.disconnectBT();
        assertFalse(controller.isDevicePresent());
        assertFalse(BluetoothIBridgeDevice.createBluetoothIBridgeDevice(ADDRESS,
                BluetoothIBridgeDevice.DEVICE_TYPE_CLASSIC).isConnected());
        // With no link the version query answers -1.
        assertEquals(-1, controller.GetSnVersion());
        // a second release finds the link already let go
        controller.release();
        controller.release();
    }

    @Test
    public void failedConnectReportsTimeout() throws IOException {
        // A closed socket is one that Robolectric refuses to connect.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(null).close();
        controller.onConnectBluetooth(30000, ADDRESS);
        await(() -> last("onConnectTimeout") != null);
        assertFalse(controller.isDevicePresent());
    }

    @Test
    public void getKsnAsksTheReaderAndReportsWhatTheBlankedFormatLeaves() {
        connect();
        controller.onGetKsn();
        await(() -> last("onGetKsnCompleted") != null);

        // The KSN request reaches the reader as the single byte 0x40.
        assertArrayEquals(new byte[]{0x40}, reader.received.get(0));
        // Every field of the reply is turned to text through the blanked String.format(""), so the
        // terminal id and PSAM number the reader sent come out empty.
        assertEquals("", last("onGetKsnCompleted")[0]);
        // the parameter request carries its command code
        exchange(0x50, controller::GainParameter);
    }

    @Test
    public void loadsKeysThenEncryptsPinAndComputesMac() {
        connect();
        byte[] mainKey = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] block = new byte[60];
        // Each work key takes 20 bytes: 16 bytes of the key encrypted under the main key, then the
        // first 4 bytes of the key's encryption of eight zero bytes; for i = 1 the key is sixteen
        // 0x22 bytes at offsets 20 to 35, with its 4 bytes at 36 to 39.
        for (int i = 0; i < 3; i++) {
            byte[] key = new byte[16];
            Arrays.fill(key, (byte) (0x11 * (i + 1)));
            System.arraycopy(JHLReader.des3(mainKey, key, Cipher.ENCRYPT_MODE), 0, block, i * 20, 16);
            System.arraycopy(JHLReader.des3(key, new byte[8], Cipher.ENCRYPT_MODE), 0, block, i * 20 + 16, 4);
        }

        assertEquals(JHLReader.OK, exchange(0x34, () -> controller.WriteMainKey(mainKey))[1]);
        assertEquals(JHLReader.OK, exchange(0x38, () -> controller.WriteWorkKey(block))[1]);
        byte[] pin = exchange(0x19, () -> JHLSwiperController.InputPassword("123456", 6));
        assertEquals(JHLReader.OK, pin[1]);
        // A PIN reply is 10 bytes: the command code, the status, then the 8-byte encrypted block.
        assertEquals(10, pin.length);
        byte[] pinKey = new byte[16];
        // The PIN is encrypted under the first work key, the one filled with 0x11.
        Arrays.fill(pinKey, (byte) 0x11);
        // The decrypted block starts with the PIN length 06, then the six digits, then F padding
        // to 8 bytes.
        assertArrayEquals(hex("06123456FFFFFFFF"), JHLReader.des3(pinKey, Arrays.copyOfRange(pin, 2, 10), Cipher.DECRYPT_MODE));
        byte[] mac = exchange(0x37, () -> controller.GetMac("0200 payload".getBytes()));
        assertEquals(JHLReader.OK, mac[1]);
        // A MAC reply has the same 10-byte shape: code, status and 8 bytes.
        assertEquals(10, mac.length);
    }

    @Test
    public void loadsEmvParameters() {
        connect();
        byte[] aid = hex("9F0607A0000003330101");
        byte[] capk = hex("9F0605A0000003339F220101");
        // Each store is cleared before it is written, so the single entry checked afterwards is
        // the one written here.
        exchange(0x3a, controller::ClearEmvAidParm);
        exchange(0x33, () -> controller.WriteEmvAidParm(aid.length, aid));
        exchange(0x39, controller::ClearCapkParm);
        exchange(0x32, () -> controller.WriteEmvCapkParm(capk.length, capk));

        assertEquals(1, reader.aids.size());
        assertArrayEquals(aid, reader.aids.get(0));
        assertArrayEquals(capk, reader.capks.get(0));
    }

    @Test
    public void chipCardIsDetectedAndExchangesApdus() throws IOException {
        connect();
        List<byte[]> apdus = new ArrayList<byte[]>();
        // The reader answers every APDU with 9000 and keeps each one it is sent, so the test can
        // check what reached the card.
        reader.insertCard("6222600000000000001", hex("3B6900"), apdu -> {
            apdus.add(apdu);
            return hex("9000");
        });
        await(() -> last("onDetectIC") != null);

        // With a card inserted, byte 2 of the status reply is 1.
        assertEquals(1, exchange(0x13, controller::IC_GetStatus)[2]);
        assertEquals(JHLReader.OK, exchange(0x14, controller::IC_Open)[1]);
        byte[] select = hex("00A404000E315041592E5359532E4444463031");
        // The reply carries its command code, then 0 and 2, then the 90 00 the card answered.
        assertArrayEquals(new byte[]{0x16, 0, 2, (byte) 0x90, 0}, exchange(0x16, () -> controller.IC_WriteApdu(select)));
        // The APDU reached the card unchanged.
        assertArrayEquals(select, apdus.get(0));
        exchange(0x15, controller::IC_Close);
        assertEquals(JHLReader.OK, exchange(0x12, controller::getCardNumber)[1]);
    }

    @Test
    public void swipeAndOnlineResultStopAtTheBlankedFormats() {
        connect();
        // The amount field is built with Formatter.format("", ...), which yields no bytes to copy.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> controller.onStartCSwiper(0, "1a".getBytes(), "0000000000000000".getBytes(), 45000));
        // The issuer data is turned to hex with the blanked String.format(""), leaving nothing to parse.
        assertThrows(StringIndexOutOfBoundsException.class,
                () -> controller.ProofIcData(4, hex("91020000")));
        // Neither call got as far as sending anything to the reader.
        assertTrue(reader.received.isEmpty());
    }

    private void connect() {
        controller.onConnectBluetooth(30000, ADDRESS);
        // Connecting is complete once onBluetoothBounded is recorded.
        await(() -> last("onBluetoothBounded") != null);
    }

    /** Runs a command and waits until the reader has answered it and the controller has taken the reply. */
    private byte[] exchange(int cmd, Runnable command) {
        int before = reader.sent.size();
        command.run();
        // Waiting only for the reader's send is not enough; mExchangeTimer must also be null
        // before the controller counts as having taken the reply.
        await(() -> reader.sent.size() > before && JHLSwiperController.mExchangeTimer == null);
        byte[] reply = reader.sent.get(reader.sent.size() - 1);
        assertEquals(cmd, reply[0] & 0xff);
        return reply;
    }

    private Object[] last(String callback) {
        Object[] found = null;
        for (Object[] call : calls) {
            if (call[0].equals(callback)) {
                // The loop runs through every call, so a later call with the same name replaces an
                // earlier one; null means none was recorded.
                found = (Object[]) call[1];
            }
        }
        return found;
    }

    private static void await(BooleanSupplier done) {
        // Each wait fails with "timed out" after five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs what is queued on the main looper, and the short sleep gives the
            // reader's thread time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static byte[] hex(String s) {
        // Two hex digits make each byte, so "9000" gives {0x90, 0x00}; a trailing odd digit is
        // dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
