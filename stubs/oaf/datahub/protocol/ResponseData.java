package oaf.datahub.protocol;

/**
 * Stands in for the datahub's ResponseData (outside code): a reply of the mPOS, posted on EventBus.
 */
public class ResponseData extends PackageData {
    public ResponseData(byte[] cmd, byte[] data) {
        super(cmd, data);
    }
}
