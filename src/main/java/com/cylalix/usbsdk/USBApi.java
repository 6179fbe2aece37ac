package com.cylalix.usbsdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import com.cylalix.bluetoothsdk.util.CCID;

import java.util.Arrays;

/**
 * The CCID reader over the bulk endpoints of its interface 0. A reply is given as over Bluetooth:
 * the data of a data block, or a slot status whole (10 bytes); -1 for an error or a failed
 * command, -3 for a timeout.
 */
public class USBApi {
    /** The reply wait of the running exchange; setting it to 0 ends the wait. */
    public static long mtimeout = 3000;
    /**
     * 10-byte header plus 65536 data bytes. A longer reply fails with -1.
     */
    private static final int REPLY_MAX = 65546;
    /**
     * Each bulk read waits at most 100 ms, so a change to mtimeout is seen within about that time.
     */
    private static final int READ_WAIT = 100;
    /**
     * The state queryCard last reported. It starts absent, so the first query with a card inserted
     * gives 1.
     */
    private static boolean cardPresent = false;

    /**
     * Sends the APDU in a transfer block; with abort an abort message instead, with raw sendbuf as
     * the whole message.
     */
    public static int transCommand(byte[] sendbuf, int sendLen, byte[] recvBuf, long timeout, UsbDevice device,
                                   UsbDeviceConnection connection, boolean abort, boolean raw) {
        byte[] message;
        if (abort) {
            message = CCID.message(CCID.ABORT, null, 0);
        } else if (raw) {
            // sendbuf already holds a complete CCID message, copied up to sendLen.
            message = Arrays.copyOf(sendbuf, sendLen);
        } else {
            message = CCID.message(CCID.XFR_BLOCK, sendbuf, sendLen);
        }
        return exchange(message, recvBuf, timeout, device, connection);
    }

    /**
     * The reply is the card's ATR.
     */
    public static int powerOnIcc(byte[] recvBuf, long timeout, UsbDevice device, UsbDeviceConnection connection) {
        return exchange(CCID.message(CCID.ICC_POWER_ON, null, 0), recvBuf, timeout, device, connection);
    }

    public static int powerOffIcc(byte[] recvBuf, long timeout, UsbDevice device, UsbDeviceConnection connection) {
        return exchange(CCID.message(CCID.ICC_POWER_OFF, null, 0), recvBuf, timeout, device, connection);
    }

    /**
     * 1 when a card has come since the last query, 2 when it has gone, 0 when nothing changed,
     * -1 when the reader did not answer.
     */
    public static int queryCard(long timeout, UsbDevice device, UsbDeviceConnection connection) {
        byte[] status = new byte[10];
        // A slot status is 10 bytes. Any other result, an error or a timeout included, counts as
        // no answer.
        if (exchange(CCID.message(CCID.GET_SLOT_STATUS, null, 0), status, timeout, device, connection) != 10) {
            return -1;
        }
        // Status bits 0-1 equal to 2 mean no card. 0 or 1 count as present.
        boolean present = (status[7] & 0x03) != 2;
        if (present == cardPresent) {
            return 0;
        }
        cardPresent = present;
        return present ? 1 : 2;
    }

    private static int exchange(byte[] message, byte[] recvBuf, long timeout, UsbDevice device,
                                UsbDeviceConnection connection) {
        if (connection == null) {
            return -1;
        }
        // Endpoints are looked up on every call. The last bulk IN and bulk OUT endpoints of
        // interface 0 are used.
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        // The claim is forced. The whole message must go out in one transfer within timeout.
        if (in == null || out == null || !connection.claimInterface(usbInterface, true)
                || connection.bulkTransfer(out, message, message.length, (int) timeout) != message.length) {
            return -1;
        }
        // Set only after the send, so a 0 written before this point is overwritten and the
        // exchange waits in full.
        mtimeout = timeout;
        byte[] reply = new byte[REPLY_MAX];
        byte[] packet = new byte[in.getMaxPacketSize()];
        int len = 0;
        int dataLen = -1;
        long start = SystemClock.elapsedRealtime();
        // Reads until the header and all announced data are held. dataLen stays -1 while fewer
        // than 10 bytes are held.
        while (dataLen < 0 || len < 10 + dataLen) {
            if (SystemClock.elapsedRealtime() - start >= mtimeout) {
                return -3;
            }
            int n = connection.bulkTransfer(in, packet, packet.length, READ_WAIT);
            if (n > 0) {
                // A reply longer than REPLY_MAX fails rather than overrunning the buffer.
                if (len + n > reply.length) {
                    return -1;
                }
                System.arraycopy(packet, 0, reply, len, n);
                len += n;
            }
            // A wait frame puts the deadline off.
            while (len >= 10 && CCID.isWaitFrame(reply)) {
                len -= 10;
                System.arraycopy(reply, 10, reply, 0, len);
                start = SystemClock.elapsedRealtime();
            }
            dataLen = CCID.calDataLen(len, new byte[4], reply);
        }
        // 0x81 is a slot status message and is handed on whole, header included.
        if (reply[0] == (byte) 0x81) {
            System.arraycopy(reply, 0, recvBuf, 0, 10);
            return 10;
        }
        // Status bits 6-7 equal to 1 mean the command failed.
        if ((reply[7] & 0xC0) == 0x40) {
            return -1;
        }
        // Only the data, without the header, cut to fit recvBuf.
        int copied = Math.min(dataLen, recvBuf.length);
        System.arraycopy(reply, 10, recvBuf, 0, copied);
        return copied;
    }
}
