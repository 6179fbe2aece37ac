package com.newland.me.module.emv;

import com.newland.mtype.module.common.emv.EmvModule;

/**
 * The ME11's EMV module.
 */
public interface ME11EmvModule extends EmvModule {
}
