package com.landicorp.mpos.readerBase;

import android.content.Context;

import com.landicorp.liu.comm.api.GattLink;
import com.landicorp.liu.comm.api.SppLink;
import com.landicorp.mpos.reader.LandiMPos;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.util.StringUtil;
import com.landicorp.stub.LandiAudioJackReader;
import com.landicorp.stub.LandiBleReader;
import com.landicorp.stub.LandiCardReader;
import com.landicorp.stub.LandiSppReader;

import java.util.Arrays;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Joins a LandiCardReader to the project's BLE or SPP link, and makes the keys the reader loads. */
public final class LandiReaderLink {
    public static final String MAC = "00:11:22:33:44:55";
    public static final String KSN = "FFFF9876543210E00001";
    public static final String TUSN = "00000302Q3NL00012345";
    public static final byte[] TRANSPORT_KEY = StringUtil.hexStr2Bytes("00112233445566778899AABBCCDDEEFF");

    private LandiReaderLink() {
    }

    /** A reader with KSN, TUSN and TRANSPORT_KEY. */
    public static LandiCardReader newReader() {
        return new LandiCardReader(KSN, TUSN, TRANSPORT_KEY);
    }

    /** Bluetooth on, and no machine, reader or link left from an earlier test (all are singletons). */
    public static void reset(Context context) throws Exception {
        GattLink.setUp(context);
        SppLink.setUp();
        // Clearing the singletons comes after the links are set up, so the next getInstance binds
        // to this test's link.
        GattLink.clearSingletons(CommandMachine.class, LandiMPos.class, LandiAudioJackReader.class);
    }

    /** Resets, then has the reader answer a BLE connection to MAC; returns the DeviceInfo to open. */
    public static DeviceInfo attach(Context context, LandiCardReader reader) throws Exception {
        // Resetting first keeps an earlier test's machine or reader from answering this
        // connection.
        reset(context);
        LandiBleReader ble = new LandiBleReader(reader, true);
        // The reader's progress messages go out through the BLE stub, as answers on the same link.
        reader.setProgressOutput(ble::sendMessage);
        GattLink.attach(context, MAC, ble, false, false);
        DeviceInfo info = new DeviceInfo();
        info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH_LOW_ENERGY);
        info.setIdentifier(MAC);
        return info;
    }

    /**
     * Resets, then has the reader (a LandiCardReader, or a LandiFirmwareLoader wrapping one)
     * answer a classic Bluetooth connection to MAC; returns the DeviceInfo to open.
     */
    public static DeviceInfo attachSpp(Context context, Function<byte[], byte[]> reader) throws Exception {
        reset(context);
        SppLink.attach(MAC, new LandiSppReader(reader), true);
        DeviceInfo info = new DeviceInfo();
        info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
        info.setIdentifier(MAC);
        return info;
    }

    /** The key encrypted under the key-encrypting key, then its 4-byte check value. */
    public static byte[] cipherKey(byte[] kek, byte[] key) {
        // The output is the ECB ciphertext, which is as long as the key, plus 4 bytes. A 16-byte
        // key gives 20 bytes.
        byte[] out = Arrays.copyOf(tdes(Cipher.ENCRYPT_MODE, kek, key), key.length + 4);
        // The check value is the first 4 bytes of 8 zero bytes encrypted under the key itself,
        // written after the ciphertext.
        System.arraycopy(tdes(Cipher.ENCRYPT_MODE, key, new byte[8]), 0, out, key.length, 4);
        return out;
    }

    /** Triple DES, ECB, with a 16-byte key. */
    public static byte[] tdes(int mode, byte[] key, byte[] data) {
        try {
            // The 24-byte key is the 16 bytes followed by their first 8 again (K1 K2 K1), giving
            // two-key Triple DES. A key shorter than 16 bytes fails the copy.
            byte[] k24 = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k24, 16, 8);
            // With NoPadding, the data must be a multiple of 8 bytes or doFinal throws.
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(k24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any failure, including a short key, comes out unchecked, so tests call this without
            // declaring exceptions.
            throw new IllegalStateException(e);
        }
    }
}
