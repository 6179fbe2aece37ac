package oaf.datahub.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for the datahub's packet layout (outside code). The command codes and the frame are
 * chosen here, as nothing in the SDK gives them: a frame is the two command bytes, the data's
 * length in two bytes (high first) and the data; a reply carries the command it answers.
 */
public class PackageUtils {
    public static final byte[] CMD_CARD_CHECK = {0x01, 0x01};
    public static final byte[] CMD_CARD_CLOSE = {0x01, 0x02};
    public static final byte[] CMD_CARD_IC_TRACK = {0x01, 0x03};
    public static final byte[] CMD_ICC_POWER_ON = {0x02, 0x01};
    public static final byte[] CMD_ICC_POWER_OFF = {0x02, 0x02};
    public static final byte[] CMD_ICC_SEND_APDU = {0x02, 0x03};
    public static final byte[] CMD_ICC_GET_STATE = {0x02, 0x04};
    public static final byte[] CMD_PBOC_START_PBOC_OPTION = {0x03, 0x01};
    public static final byte[] CMD_PBOC_SECOND_AUTHORIZE = {0x03, 0x02};
    public static final byte[] CMD_PBOC_END_PBOC_OPTION = {0x03, 0x03};
    public static final byte[] CMD_PBOC_START_QPBOC_OPTION = {0x03, 0x04};
    public static final byte[] CMD_DEVICE_CALCULATION_MAC = {0x04, 0x01};
    public static final byte[] CMD_DEVICE_RESET_MPOS = {0x04, 0x02};
    public static final byte[] CMD_TERMINAL_SET_ATTRIBUTE = {0x05, 0x01};

    public static void write(OutputStream out, byte[] cmd, byte[] data) throws IOException {
        out.write(cmd);
        out.write(new byte[] {(byte) (data.length >> 8), (byte) data.length});
        out.write(data);
        out.flush();
    }

    /**
     * Reads one frame: {command, data}. Throws EOFException when the link has closed.
     */
    public static byte[][] read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] cmd = new byte[2];
        din.readFully(cmd);
        byte[] data = new byte[din.readUnsignedShort()];
        din.readFully(data);
        return new byte[][] {cmd, data};
    }
}
