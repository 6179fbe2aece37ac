package com.landicorp.stub;

import com.landicorp.robert.comm.link.CommPackage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Function;

/**
 * Stand-in for a Landi BLE card reader; the device itself is not rebuilt. It plays the reader's
 * side of the GATT link with byte arrays in and out (a test joins it to Robolectric's
 * ShadowBluetoothGatt): write() takes what the phone wrote on a characteristic, and the reader's
 * notifications go to its Output. Each reply is computed from the request by the responder it is
 * given (request payload in, reply payload out; null sends no reply).
 * <ul>
 * <li>Framed (LEBluetoothManager, _Vendor): frames are STX, type, number (2 bytes), length (2
 * bytes), data, LRC (XOR from type to the end of the data), ETX, as CommPackage lays them out. A
 * data frame (68) is ACKed (65) with its number + 1, then answered by a data frame carrying the
 * reply; a cancel frame (67) is answered by a cancel frame; a frame with a bad LRC gets a NAK (78).
 * sendMessage() sends a message frame (77).
 * Every frame goes out in notifications of at most 20 bytes.</li>
 * <li>Raw (_Raw, _VendorRaw): each write is a request as it is, and the reply goes back
 * unframed.</li>
 * <li>Credit flow control (_Vendor, _VendorRaw): the credit characteristic answers the commands
 * of ReliableBurstData (0x23 gives {0x03, 20}, 0x24 gives {0x04, 1}), and from then on each packet
 * taken on the write characteristic is paid back with {0x04, 1}.</li>
 * </ul>
 */
public class LandiBleReader {
    public static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    public static final UUID NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    public static final UUID CREDIT = UUID.fromString("49535343-aca3-481c-91ec-d85e28a60318");
    public static final UUID HEALTH_SERVICE = UUID.fromString("444E414C-4933-4543-AE2E-F30CB91BB70D");
    public static final UUID HEALTH = UUID.fromString("444E414C-4971-4B7B-BEC9-59537EC3FB9C");

    /** Receives the reader's notifications: the characteristic and its new value. */
    public interface Output {
        void notify(UUID characteristic, byte[] value);
    }

    private static final int NOTIFICATION_SIZE = 20;
    private static final byte STX = 0x02;
    private static final byte ACK = 65;
    private static final byte CANCEL = 67;
    private static final byte DATA = 68;
    private static final byte MESSAGE = 77;
    private static final byte NAK = 78;

    private final Function<byte[], byte[]> mResponder;
    private final boolean mFramed;
    private Output mOutput;
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private short mNumber = 0x100;
    private boolean mCreditsRunning = false;

    /**
     * @param responder computes the reply payload from a request payload; null means no reply
     * @param framed    true for the Landi framing, false for a raw link
     */
    public LandiBleReader(Function<byte[], byte[]> responder, boolean framed) {
        mResponder = responder;
        mFramed = framed;
    }

    public void setOutput(Output output) {
        mOutput = output;
    }

    /** Sends a reading of the health service. */
    public void sendHealth(byte[] reading) {
        mOutput.notify(HEALTH, reading);
    }

    /** Sends a message frame (a progress message while a request waits for its reply). */
    public synchronized void sendMessage(byte[] message) {
        send(frame(MESSAGE, mNumber++, message));
    }

    /** Takes what the phone wrote on a characteristic. */
    public synchronized void write(UUID characteristic, byte[] value) {
        if (CREDIT.equals(characteristic) && value.length > 0) {
            if (value[0] == 0x23) {
                mOutput.notify(CREDIT, new byte[]{0x03, NOTIFICATION_SIZE});
            } else if (value[0] == 0x24) {
                mCreditsRunning = true;
                mOutput.notify(CREDIT, new byte[]{0x04, 1});
            }
            return;
        }
        if (!WRITE.equals(characteristic)) {
            return;
        }
        if (mCreditsRunning) {
            mOutput.notify(CREDIT, new byte[]{0x04, 1});
        }
        if (!mFramed) {
            send(mResponder.apply(value));
            return;
        }
        mPending.write(value, 0, value.length);
        byte[] pending = mPending.toByteArray();
        int start = 0;
        while (start < pending.length && pending[start] != STX) {
            start++;
        }
        int end = start + 8 + (pending.length - start >= 6
                ? ((pending[start + 4] & 0xFF) << 8 | (pending[start + 5] & 0xFF)) : 0);
        mPending.reset();
        if (pending.length - start < 6 || end > pending.length) {
            mPending.write(pending, start, pending.length - start);
            return;
        }
        onFrame(Arrays.copyOfRange(pending, start, end));
        mPending.write(pending, end, pending.length - end);
    }

    private void onFrame(byte[] frame) {
        byte type = frame[1];
        short number = (short) ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF));
        byte[] data = Arrays.copyOfRange(frame, 6, frame.length - 2);
        if (new CommPackage(frame).check() != 0) {
            if (type == DATA) {
                send(frame(NAK, (short) (number + 1), new byte[0]));
            }
        } else if (type == DATA) {
            send(frame(ACK, (short) (number + 1), new byte[0]));
            byte[] reply = mResponder.apply(data);
            if (reply != null) {
                send(frame(DATA, mNumber++, reply));
            }
        } else if (type == CANCEL) {
            send(frame(CANCEL, number, new byte[0]));
        }
    }

    static byte[] frame(byte type, short number, byte[] data) {
        return new CommPackage(type, number, data, 0, data.length).getPackData();
    }

    private void send(byte[] bytes) {
        for (int offset = 0; bytes != null && offset < bytes.length; offset += NOTIFICATION_SIZE) {
            mOutput.notify(NOTIFY, Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + NOTIFICATION_SIZE)));
        }
    }
}
