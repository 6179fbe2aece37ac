package com.newland.mtype;

import java.util.Date;

/**
 * A connected reader. Its work is done by the modules it hands out: the standard ones by type,
 * the extension ones (such as "ME11_EXTERNAL" and "EMV_INNERLEVEL2") by name. A reader lacking a
 * module returns null for it.
 */
public interface Device {

    /**
     * Returns Object, so callers cast to the module they expect, such as ICCardModule.
     */
    Object getStandardModule(ModuleType type);

    Object getExModule(String name);

    DeviceInfo getDeviceInfo();

    void setDeviceDate(Date date);

    void cancelCurrentExecute();

    void reset();

    boolean isAlive();

    void destroy();
}
