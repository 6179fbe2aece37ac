/*
 * SAX handler that turns each mobileConfig element into a MobileConfig and collects them in
 * document order, ignoring every other element and its nesting. Callers run the parse with this
 * handler and then read getConfigList.
 */
package com.cylalix.audio.manage.util;

import com.cylalix.audio.manage.model.MobileConfig;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads mobileConfig elements: baudrate and the three class names go through MobileConfig's
 * setters, every other attribute fills the public field of that name.
 */
public class MobileCfgHandler extends DefaultHandler {
    private final List<MobileConfig> configList = new ArrayList<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The match is on qName, so an element written with a namespace prefix is skipped.
        if (!"mobileConfig".equals(qName)) {
            return;
        }
        MobileConfig config = new MobileConfig();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            if ("baudrate".equals(name)) {
                // parseInt throws on a non-numeric value, and this catch does not cover that, so
                // the parse stops.
                config.setBaudrate(Integer.parseInt(value));
            } else if ("targetClass".equals(name)) {
                config.setTargetClass(value);
            } else if ("configClass".equals(name)) {
                config.setConfigClass(value);
            } else if ("mobileConfigClass".equals(name)) {
                config.setMobileConfigClass(value);
            } else {
                try {
                    // The raw attribute string is set on the public field of that name. A name
                    // with no such field is skipped.
                    MobileConfig.class.getField(name).set(config, value);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    // not a setting
                }
            }
        }
        // The config is added even when none of its attributes matched.
        configList.add(config);
    }

    public List<MobileConfig> getConfigList() {
        // The same list is returned each time, so a second parse with this handler appends to it.
        return configList;
    }
}
