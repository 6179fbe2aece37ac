package com.newland.me.module.emv;

import com.newland.mtype.module.common.emv.OnlinePinConfig;

/**
 * An EMV module as this SDK's controllers use it: it also holds the online PIN settings they put
 * in their requests (null for none).
 */
public interface EmvModule extends com.newland.mtype.module.common.emv.EmvModule {

    /**
     * Null when no online PIN settings are held; requests then carry none.
     */
    OnlinePinConfig getOnlinePinConfig();
}
