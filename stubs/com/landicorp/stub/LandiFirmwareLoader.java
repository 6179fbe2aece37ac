package com.landicorp.stub;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Function;
import java.util.zip.CRC32;

/**
 * Stand-in for the firmware loader of a Landi reader; the device itself is not rebuilt. As a
 * responder of LandiSppReader it answers the download commands of BluetoothManager, whose comment
 * defines them (the commit has none): HEADER D0, SIZE D1, CLEAR D2, BLOCK D3 (no reply), FINISH
 * D4, each reply the command and a status. It keeps the image the blocks carry, checks it against
 * the CRC32 of FINISH, and takes it as installed; a HEADER equal to the installed one is answered
 * "holds this version already". Every other request goes to the responder it wraps.
 */
public class LandiFirmwareLoader implements Function<byte[], byte[]> {
    private final Function<byte[], byte[]> other;
    private ByteArrayOutputStream image = new ByteArrayOutputStream();
    private byte[] header;
    private byte[] installedHeader;
    private byte[] installed;

    public LandiFirmwareLoader(Function<byte[], byte[]> other) {
        this.other = other;
    }

    /** The last image taken whole, or null. */
    public synchronized byte[] installed() {
        return installed;
    }

    @Override
    public synchronized byte[] apply(byte[] request) {
        if (request.length == 0) {
            return other.apply(request);
        }
        byte command = request[0];
        switch (command & 0xFF) {
            case 0xD0:
                header = Arrays.copyOfRange(request, 1, request.length);
                image = new ByteArrayOutputStream();
                return new byte[]{command, (byte) (Arrays.equals(header, installedHeader) ? 2 : 0)};
            case 0xD1:
            case 0xD2:
                image = new ByteArrayOutputStream();
                return new byte[]{command, 0};
            case 0xD3:
                image.write(request, 5, request.length - 5);
                return null;
            case 0xD4:
                CRC32 crc = new CRC32();
                crc.update(image.toByteArray());
                long expected = (request[1] & 0xFFL) << 24 | (request[2] & 0xFF) << 16 | (request[3] & 0xFF) << 8 | (request[4] & 0xFF);
                if (crc.getValue() != expected) {
                    return new byte[]{command, 2};
                }
                installed = image.toByteArray();
                installedHeader = header;
                return new byte[]{command, 0};
            default:
                return other.apply(request);
        }
    }
}
