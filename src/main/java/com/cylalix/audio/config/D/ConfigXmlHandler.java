package com.cylalix.audio.config.D;

import android.os.Build;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads mobileConfig elements whose attributes are named after MobileConfig's fields. The entry
 * for this phone's model wins over one without a model.
 */
class ConfigXmlHandler extends DefaultHandler {
    private final List<MobileConfig> configList = new ArrayList<>();
    private MobileConfig modelConfig = null;
    private MobileConfig anyModelConfig = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // qName is compared, so an element name with a namespace prefix does not match.
        if (!"mobileConfig".equals(qName)) {
            return;
        }
        MobileConfig config = new MobileConfig();
        for (int i = 0; i < attributes.getLength(); i++) {
            try {
                // Attribute names map to public fields by exact, case-sensitive name, and the
                // value is stored as a string.
                MobileConfig.class.getField(attributes.getQName(i)).set(config, attributes.getValue(i));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // an attribute that is no setting of this driver
            }
        }
        configList.add(config);
        if (config.model == null) {
            // Only the first entry without a model is kept. A later entry for this model replaces
            // an earlier one.
            if (anyModelConfig == null) {
                anyModelConfig = config;
            }
        } else if (config.model.equalsIgnoreCase(Build.MODEL)) {
            modelConfig = config;
        }
    }

    MobileConfig getMobileConfig() {
        // Null when no entry names this model and none lacks a model.
        return modelConfig != null ? modelConfig : anyModelConfig;
    }

    List<MobileConfig> getConfigList() {
        return configList;
    }

    int getSummary() {
        return configList.size();
    }
}
