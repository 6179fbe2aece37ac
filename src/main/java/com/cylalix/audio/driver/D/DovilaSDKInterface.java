package com.cylalix.audio.driver.D;

import com.cylalix.audio.config.D.DovilaConfig;
import com.cylalix.audio.driver.core.D.DovilaApi;

/**
 * Driver D behind the static interface that AudioManager calls directly and AudioAgent by
 * reflection: the API of driver.core.D plus the reset of its tuning in config.D.
 */
public class DovilaSDKInterface {
    public static void initSDK(int baudrate) {
        DovilaApi.initSDK(baudrate);
    }

    public static void initAudio() {
        DovilaApi.initAudio();
    }

    public static void uninitAudio() {
        DovilaApi.uninitAudio();
    }

    /**
     * Brings the driver up at this baudrate first, so a probe works before any connect.
     */
    public static boolean changeBaudrate(int baudrate) {
        DovilaApi.initSDK(baudrate);
        DovilaApi.initAudio();
        // Every call re-inits the SDK and the audio, even when the rate is unchanged.
        return DovilaApi.changeBaudrate(baudrate);
    }

    /**
     * The timeout becomes the driver's reply timeout for this and later exchanges.
     */
    public static int transCommand(byte[] command, int length, byte[] response, long timeout) {
        // The cast keeps only the low 32 bits of the timeout, so a value above Integer.MAX_VALUE
        // does not survive.
        DovilaApi.setTimeOut((int) timeout);
        return DovilaApi.transCommand(command, length, response);
    }

    public static void setMinAvailableAmplitude(int amplitude) {
        DovilaApi.setMinAvailableAmplitude(amplitude);
    }

    public static int getMinAmplitude() {
        return DovilaApi.getMinAvailableAmplitude();
    }

    public static void setTimeOut(int timeOut) {
        DovilaApi.setTimeOut(timeOut);
    }

    public static void setCmdPrefix(boolean cmdPrefix) {
        DovilaApi.setCmdPrefix(cmdPrefix);
    }

    public static void registerFileUtils(Class fileUtilsClass) {
        DovilaApi.registerFileUtils(fileUtilsClass);
    }

    public static void setFileSaveMode(int fileSaveMode) {
        DovilaApi.setFileSaveMode(fileSaveMode);
    }

    public static void resetParams() {
        DovilaConfig.reset();
        // resetParams always ends with the send-id prefix on, whatever DovilaConfig.reset leaves.
        DovilaApi.setCmdPrefix(true);
    }

    // Driver D decodes at the fixed minimum amplitude and has no link watchdog, so these settings
    // of the interface have nothing to set.
    public static void setEnableAmpDecode(boolean enable) {
    }

    public static void setMaxAmpDecodeTime(int time) {
    }

    public static void setAutoCheck(boolean check) {
    }
}
