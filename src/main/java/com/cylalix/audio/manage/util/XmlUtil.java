package com.cylalix.audio.manage.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.model.SdkBean;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The SDK list (asset config.xml, sdk elements with deviceType, baudrate, targetClass,
 * configClass and mobileConfigClass attributes) and the lookups in a config list.
 */
public class XmlUtil {
    private static final String TAG = "XmlUtil";
    private static final String SDK_LIST = "config.xml";

    public static List<SdkBean> getSDKConfig(Context context) {
        List<SdkBean> sdkList = new ArrayList<>();
        // Any failure returns the entries read so far. A parse failure returns an empty list.
        try (InputStream in = context.getAssets().open(SDK_LIST)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("sdk");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                SdkBean sdk = new SdkBean();
                sdk.deviceType = e.getAttribute("deviceType");
                // baudrate is required. A missing attribute reads as "", and NumberFormatException
                // then stops the loop, keeping the earlier entries.
                sdk.baudrate = Integer.parseInt(e.getAttribute("baudrate"));
                sdk.targetClass = e.getAttribute("targetClass");
                sdk.configClass = e.getAttribute("configClass");
                sdk.mobileConfigClass = e.getAttribute("mobileConfigClass");
                sdkList.add(sdk);
            }
        } catch (Exception e) {
            Log.e(TAG, "SDK list unreadable", e);
        }
        return sdkList;
    }

    private static MobileConfig toConfig(SdkBean sdk) {
        MobileConfig config = new MobileConfig();
        // This phone's model is filled in, so getCurrentDeviceConfig always accepts these entries
        // on this phone.
        config.factory = Build.MANUFACTURER;
        config.model = Build.MODEL;
        config.setBaudrate(sdk.baudrate);
        config.setTargetClass(sdk.targetClass);
        config.setConfigClass(sdk.configClass);
        config.setMobileConfigClass(sdk.mobileConfigClass);
        return config;
    }

    /**
     * One config for this phone per SDK entry that names a PN.
     */
    public static List<MobileConfig> getMobileConfigs(Context context, List<SdkBean> sdkList) {
        List<MobileConfig> configs = new ArrayList<>();
        for (SdkBean sdk : sdkList) {
            // getAttribute never gives null, so isEmpty is safe here.
            if (!sdk.deviceType.isEmpty()) {
                MobileConfig config = toConfig(sdk);
                config.deviceType = sdk.deviceType;
                configs.add(config);
            }
        }
        return configs;
    }

    /**
     * Appends the SDK entry without a PN as the default SDK.
     */
    public static void addDefaultConfig(Context context, List<SdkBean> sdkList, List<MobileConfig> configs) {
        for (SdkBean sdk : sdkList) {
            // Only the first entry without a PN is added.
            if (sdk.deviceType.isEmpty()) {
                MobileConfig config = toConfig(sdk);
                config.setDefaultSDK(true);
                configs.add(config);
                return;
            }
        }
    }

    /**
     * The entry for this PN that is no default SDK and names this phone's model or none.
     */
    public static MobileConfig getCurrentDeviceConfig(List<MobileConfig> configs, String deviceType) {
        for (MobileConfig config : configs) {
            // The first match in list order wins. A null model matches any phone, and deviceType
            // must not be null.
            if (config != null && !config.isDefaultSDK() && deviceType.equalsIgnoreCase(config.deviceType)
                    && (config.model == null || config.model.equalsIgnoreCase(Build.MODEL))) {
                return config;
            }
        }
        return null;
    }

    /**
     * The default SDK entry, which serves a PN that has no entry of its own.
     */
    public static MobileConfig getDefaultDeviceConfig(List<MobileConfig> configs, String deviceType) {
        for (MobileConfig config : configs) {
            if (config != null && config.isDefaultSDK()) {
                // deviceType serves only this log line. Any PN gets the same default.
                Log.d(TAG, "default SDK for " + deviceType);
                return config;
            }
        }
        return null;
    }
}
