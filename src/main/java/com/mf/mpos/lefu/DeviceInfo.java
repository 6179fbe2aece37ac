package com.mf.mpos.lefu;

import com.mf.mpos.pub.CommEnum;

/** A reader found by the search; its identifier is what MfopenDevice connects to. */
public class DeviceInfo {
    CommEnum.CONNECTMODE devChannel;
    String identifier;
    String name;

    /**
     * There is no getter, so the channel is read only by code in this package, through the field.
     */
    public void setDevChannel(CommEnum.CONNECTMODE devChannel) {
        this.devChannel = devChannel;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
