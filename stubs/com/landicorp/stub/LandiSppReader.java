package com.landicorp.stub;

import com.landicorp.robert.comm.link.CommPackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for a Landi card reader on the classic Bluetooth (SPP) link; the device itself is not
 * rebuilt. It reads what the phone writes from one stream and answers on the other (a test joins
 * them to Robolectric's ShadowBluetoothSocket), on a thread of its own. Each reply is computed from
 * the request by the responder it is given (request payload in, reply payload out; null sends no
 * reply). Frames are laid out as CommPackage writes them: STX, type, number (2 bytes), length (2
 * bytes), data, LRC (XOR from the type to the end of the data), ETX.
 * <p>
 * With ACKs, as BluetoothManager's CtrlHandler expects them: a data frame (68) is ACKed (65,
 * numbered its number + 1), then answered by a data frame carrying the reply; the repeat of the
 * last data frame is ACKed again and its reply sent again. A NAK (78) from the phone has the last
 * reply sent again. A cancel (67) or shutdown (83) frame is answered by a frame of its own type, with
 * no ACK. A frame with a wrong LRC gets a NAK numbered its number + 1.
 * <p>
 * On request it drops the next frames it receives, as if they were lost, or breaks the LRC of its
 * next reply. NoAck plays the reader on a link without ACKs, Raw on a link without frames.
 */
public class LandiSppReader implements Runnable {
    public static final byte ACK = 65;
    public static final byte CANCEL = 67;
    public static final byte DATA = 68;
    public static final byte NAK = 78;
    public static final byte SHUTDOWN = 83;

    /** The types of the frames taken from the phone, in order (dropped ones left out). */
    public final List<Byte> received = new CopyOnWriteArrayList<Byte>();

    protected final Function<byte[], byte[]> responder;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private InputStream fromPhone;
    private OutputStream toPhone;
    private volatile boolean running;
    private int number = 0x100;
    private int lastRequest = -1;
    private byte[] lastReply;
    private int drop;
    private boolean corrupt;

    public LandiSppReader(Function<byte[], byte[]> responder) {
        this.responder = responder;
    }

    /** Serves the phone on a thread of its own until stop. */
    public void start(InputStream fromPhone, OutputStream toPhone) {
        this.fromPhone = fromPhone;
        this.toPhone = toPhone;
        running = true;
        Thread thread = new Thread(this, "landi-spp-reader");
        thread.setDaemon(true);
        thread.start();
    }

    /** Goes silent and closes its end of the link, as a reader switched off. */
    public void stop() {
        running = false;
        try {
            toPhone.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public synchronized void dropNext(int frames) {
        drop = frames;
    }

    public synchronized void corruptNextReply() {
        corrupt = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (running) {
            int length;
            try {
                length = fromPhone.read(buffer);
            } catch (IOException e) {
                // a pipe reports the phone's last writing thread gone; the next write revives it
                pause();
                continue;
            }
            if (length < 0) {
                return;
            }
            if (running) {
                onBytes(Arrays.copyOf(buffer, length));
            }
        }
    }

    /** Takes bytes from the phone and answers each whole frame in them. */
    protected synchronized void onBytes(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        byte[] all = pending.toByteArray();
        int start = 0;
        while (true) {
            while (start < all.length && all[start] != 0x02) {
                start++;
            }
            if (all.length - start < 6) {
                break;
            }
            int end = start + 8 + ((all[start + 4] & 0xFF) << 8 | (all[start + 5] & 0xFF));
            if (end > all.length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(all, start, end);
            start = end;
            if (drop > 0) {
                drop--;
                continue;
            }
            received.add(frame[1]);
            boolean intact = new CommPackage(frame).check() == 0;
            onFrame(frame[1], (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF), Arrays.copyOfRange(frame, 6, frame.length - 2), intact);
        }
        pending.reset();
        pending.write(all, start, all.length - start);
    }

    /** Answers one frame from the phone. */
    protected void onFrame(byte type, int frameNumber, byte[] data, boolean intact) {
        if (!intact) {
            send(NAK, frameNumber + 1, new byte[0]);
        } else if (type == DATA) {
            send(ACK, frameNumber + 1, new byte[0]);
            if (frameNumber != lastRequest) {
                lastRequest = frameNumber;
                write(reply(data));
            } else {
                write(lastReply);
            }
        } else if (type == NAK) {
            write(lastReply);
        } else if (type == CANCEL || type == SHUTDOWN) {
            send(type, frameNumber, new byte[0]);
        }
    }

    /** The data frame answering a request (null for none), its LRC broken when asked; lastReply keeps it whole. */
    protected synchronized byte[] reply(byte[] request) {
        byte[] reply = responder.apply(request);
        lastReply = reply == null ? null : LandiBleReader.frame(DATA, (short) number++, reply);
        if (lastReply == null || !corrupt) {
            return lastReply;
        }
        corrupt = false;
        byte[] broken = lastReply.clone();
        broken[broken.length - 2] ^= 0x5A;
        return broken;
    }

    /**
     * The reader on a link without ACKs (BluetoothManager_noAck): a data frame is answered by its
     * reply alone, a broken frame goes unanswered, and cancel and shutdown are answered in kind.
     */
    public static class NoAck extends LandiSppReader {
        public NoAck(Function<byte[], byte[]> responder) {
            super(responder);
        }

        @Override
        protected void onFrame(byte type, int frameNumber, byte[] data, boolean intact) {
            if (!intact) {
                return;
            }
            if (type == DATA) {
                write(reply(data));
            } else if (type == CANCEL || type == SHUTDOWN) {
                send(type, frameNumber, new byte[0]);
            }
        }
    }

    /** The reader on a link without frames (BluetoothManager_raw): what it reads is the request, its answer goes back as it is. */
    public static class Raw extends LandiSppReader {
        public Raw(Function<byte[], byte[]> responder) {
            super(responder);
        }

        @Override
        protected void onBytes(byte[] bytes) {
            write(responder.apply(bytes));
        }
    }

    protected void send(byte type, int frameNumber, byte[] data) {
        write(LandiBleReader.frame(type, (short) frameNumber, data));
    }

    protected void write(byte[] bytes) {
        if (bytes == null || !running) {
            return;
        }
        try {
            toPhone.write(bytes);
            toPhone.flush();
        } catch (IOException e) {
            running = false;
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
