package oaf.datahub.protocol;

/**
 * Stands in for the datahub's RequestData (outside code): a request the SDK posts on EventBus for the mPOS.
 */
public class RequestData extends PackageData {
    public RequestData(byte[] cmd, byte[] data) {
        super(cmd, data);
    }
}
