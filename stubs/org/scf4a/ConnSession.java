package org.scf4a;

/**
 * Stands in for org.scf4a's connection session (outside code): which mPOS model is connected,
 * and where EMV runs (pbocType 0: the phone's kernel for K100 models, 1: always the phone's,
 * other values: always the mPOS). The host app sets both.
 */
public class ConnSession {
    private static final ConnSession instance = new ConnSession();
    private Event.ConnectMachine connectMachine;
    private int pbocType;

    public static ConnSession getInstance() {
        return instance;
    }

    public Event.ConnectMachine getConnectMachine() {
        return connectMachine;
    }

    public void setConnectMachine(Event.ConnectMachine connectMachine) {
        this.connectMachine = connectMachine;
    }

    public int getPbocType() {
        return pbocType;
    }

    public void setPbocType(int pbocType) {
        this.pbocType = pbocType;
    }
}
