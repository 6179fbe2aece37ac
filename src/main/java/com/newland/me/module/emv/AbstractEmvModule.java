package com.newland.me.module.emv;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.TerminalConfig;
import com.newland.mtypex.BaseDevice;

import java.util.List;

/**
 * An EMV module made for a reader (its owner) that keeps the terminal's EMV parameters: the AIDs,
 * the CA public keys and the terminal settings. A CA key is known by its RID and index.
 */
public abstract class AbstractEmvModule implements EmvModule {
    /**
     * The reader this module was made for; it never changes, and subclasses reach it through
     * getOwner.
     */
    private final BaseDevice owner;
    /**
     * Null until setOnlinePinConfig is called, which getOnlinePinConfig then reports as no online
     * PIN settings.
     */
    private OnlinePinConfig onlinePinConfig;

    protected AbstractEmvModule(BaseDevice owner) {
        this.owner = owner;
    }

    protected BaseDevice getOwner() {
        return owner;
    }

    /**
     * Subclasses build the controller for one transaction, reporting to listener.
     */
    protected abstract EmvTransController createTransController(EmvControllerListener listener);

    @Override
    public EmvTransController getEmvTransController(EmvControllerListener listener) {
        // Every call asks the subclass anew, so each listener gets its own controller; none is
        // kept here.
        return createTransController(listener);
    }

    @Override
    public OnlinePinConfig getOnlinePinConfig() {
        return onlinePinConfig;
    }

    public void setOnlinePinConfig(OnlinePinConfig onlinePinConfig) {
        this.onlinePinConfig = onlinePinConfig;
    }

    public abstract boolean addAID(AIDConfig aidConfig);

    /**
     * The AID's configuration as TLV data.
     */
    public abstract boolean addAIDWithDataSource(byte[] aidConfig);

    public abstract boolean deleteAID(byte[] aid);

    public abstract boolean clearAllAID();

    /**
     * Null if the AID isn't held.
     */
    public abstract AIDConfig fetchSpecifiedAID(byte[] aid);

    public abstract List<AIDConfig> fetchAllAID();

    public abstract boolean addCAPublicKey(byte[] rid, CAPublicKey caPublicKey);

    /**
     * The key as TLV data.
     */
    public abstract boolean addCAPublicKeyWithDataSource(byte[] caPublicKey);

    /**
     * A key is found by its RID and its index together; the same index under another RID is a
     * different key.
     */
    public abstract boolean deleteCAPublicKey(byte[] rid, int index);

    public abstract boolean clearAllCAPublicKey();

    public abstract boolean clearAllCAPublicKey(byte[] rid);

    public abstract boolean clearCAPublicKeyByRid(byte[] rid);

    /**
     * Null if the key isn't held.
     */
    public abstract CAPublicKey fetchSpecifiedCAPublicKey(byte[] rid, int index);

    public abstract boolean setTrmnlParams(TerminalConfig terminalConfig);

    /**
     * The last transaction's log record, laid out as objectFormatter asks.
     */
    public abstract byte[] fetchLastTradeInfo(byte[] objectFormatter);

    public abstract String getDescription();

    /**
     * The name the module is found under among its reader's extension modules.
     */
    public abstract String getExModuleType();

    /**
     * The standard module type it stands for, null for an extension module.
     */
    public abstract ModuleType getStandardModuleType();

    public abstract boolean isStandardModule();
}
