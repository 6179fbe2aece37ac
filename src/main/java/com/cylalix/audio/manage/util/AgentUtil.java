package com.cylalix.audio.manage.util;

import android.util.Log;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.AudioAgent;
import com.cylalix.audio.manage.model.MobileConfig;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Loading a driver from a config, and the PN query.
 */
public class AgentUtil {
    private static final String TAG = "AgentUtil";
    // The code names no PN query; command 0xC0 in the F0 xx P1 P2 Lc layout of the tuning
    // commands is chosen here, and the reader answers it with its PN in ASCII and status 90 00.
    private static final byte[] QUERY_PN = {(byte) 0xF0, (byte) 0xC0, 0x00, 0x00, 0x00};
    private static final int QUERY_TIMEOUT = 1000;

    public static AudioAgent initDriver(MobileConfig config, int amplitude) {
        // If the constructor could not load the class, each following step only logs.
        AudioAgent agent = new AudioAgent(config);
        agent.setMinAvailableAmplitude(amplitude);
        agent.initDovilaSDK();
        agent.initAudio();
        return agent;
    }

    /**
     * Starts the agent's driver and applies the tuning of this config.
     */
    public static void runnableConfigs(AudioAgent agent, MobileConfig config) {
        agent.initDovilaSDK();
        agent.initAudio();
        // Tuning comes from the config passed here, which may differ from the agent's own.
        applyConfig(config);
    }

    /**
     * Hands the agent's tuning values to its driver as the driver's own MobileConfig class and
     * applies them through the driver's config class (doConfig).
     */
    public static void setUpMobileConfig(AudioAgent agent) {
        applyConfig(agent.getMobileConfig());
    }

    private static void applyConfig(MobileConfig config) {
        try {
            Class<?> ownClass = Class.forName(config.getMobileConfigClass());
            // The driver's MobileConfig class needs an accessible no-argument constructor.
            Object own = ownClass.newInstance();
            // getFields lists only public fields. Null values are skipped, so the driver's own
            // defaults remain.
            for (Field field : MobileConfig.class.getFields()) {
                Object value = field.get(config);
                if (value != null) {
                    try {
                        // The values are Strings. A driver field of another type throws
                        // IllegalArgumentException, which is not caught here and drops the whole
                        // config at the outer catch.
                        ownClass.getField(field.getName()).set(own, value);
                    } catch (NoSuchFieldException e) {
                        // a value this driver does not take
                    }
                }
            }
            // doConfig must be static in the config class and take exactly the driver's
            // MobileConfig class.
            ReflectUtils.callMethod("doConfig", Class.forName(config.getConfigClass()),
                    new Object[]{own}, new Class[]{ownClass});
        } catch (Exception e) {
            Log.e(TAG, "config not applied", e);
        }
    }

    /**
     * Asks the reader for its PN through the default driver; "" when it does not answer.
     */
    public static String queryDeviceInfo() {
        // The answer must fit in 300 bytes.
        byte[] response = new byte[300];
        return toPN(response, DovilaSDKInterface.transCommand(QUERY_PN, QUERY_PN.length, response, QUERY_TIMEOUT));
    }

    public static String queryDeviceInfo(AudioAgent agent) {
        byte[] response = new byte[300];
        return toPN(response, agent.transCommand(QUERY_PN, QUERY_PN.length, response, QUERY_TIMEOUT));
    }

    private static String toPN(byte[] response, int length) {
        // A PN answer must end with status 90 00. A -1 failure or fewer than 2 bytes gives "".
        if (length < 2 || response[length - 2] != (byte) 0x90 || response[length - 1] != 0) {
            return "";
        }
        // The status is dropped and trim removes spaces and control bytes, e.g. "ABC" 90 00 with
        // length 5 gives "ABC".
        return new String(response, 0, length - 2, StandardCharsets.US_ASCII).trim();
    }

    /**
     * The link works when the reader answers the PN query through this agent.
     */
    public static boolean doCommTest(AudioAgent agent) {
        // Any non-empty PN counts, whatever reader it names.
        return queryDeviceInfo(agent).length() > 0;
    }

    /**
     * Back to the driver's plain settings; null means the default driver.
     */
    public static void resetDeviceParams(AudioAgent agent) {
        if (agent == null) {
            DovilaSDKInterface.resetParams();
        } else {
            agent.resetParams();
        }
    }
}
