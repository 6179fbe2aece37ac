package org.scf4a;

/**
 * Stands in for org.scf4a's event types (outside code): only the mPOS models the SDK names.
 */
public class Event {
    public enum ConnectMachine {
        K100, K100S
    }
}
