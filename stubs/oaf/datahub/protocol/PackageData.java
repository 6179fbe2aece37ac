package oaf.datahub.protocol;

/**
 * Stands in for the datahub's packet (outside code): a two-byte command and its data.
 */
public class PackageData {
    private final byte[] cmd;
    private final byte[] data;

    public PackageData(byte[] cmd, byte[] data) {
        this.cmd = cmd;
        this.data = data;
    }

    public byte[] getCmd() {
        return cmd;
    }

    public byte[] getData() {
        return data;
    }
}
