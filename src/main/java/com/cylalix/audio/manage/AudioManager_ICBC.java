/*
 * Chooses and prepares the AudioAgent used for a connection. With no device info, doConnect
 * auto-detects: it prefers a non-default config for A10071623, switching to the A100071142 config
 * if the device reports that part number; otherwise it uses the A100071142 config alone; with
 * neither, it probes the SDK at baudrate settings 3 and then 0 and builds an agent from the
 * default config matched to the reported info. Detection succeeds when the queried info is
 * non-empty. With device info given, it raises the music stream to full volume and delegates to
 * tryToConnect. The agent it assigns is static, so it is shared with setCmdPrefix and every
 * instance.
 */
package com.cylalix.audio.manage;

import android.content.Context;
import android.util.Log;

import com.cylalix.audio.driver.D.DovilaSDKInterface;
import com.cylalix.audio.manage.model.MobileConfig;
import com.cylalix.audio.manage.util.AgentUtil;
import com.cylalix.audio.manage.util.XmlUtil;

public class AudioManager_ICBC extends AudioManager<Boolean, Context, Object> {
    private static String TAG = AudioManager_ICBC.class.getSimpleName();

    /**
     * Does nothing until doConnect has assigned an agent.
     */
    public static void setCmdPrefix(boolean useProtectedCmd) {
        if(agent != null) {
            agent.setCmdPrefix(useProtectedCmd);
        }
    }

    @Override
    protected boolean doConnect(String deviceInfo) {
        if (deviceInfo == null) {
            Log.d(TAG, "<><><><><><><><><><>1 deviceInfo:" + deviceInfo);
            try {
                // A null or empty config list returns false at once, without any probing.
                if (configList != null && configList.size() > 0) {
                    MobileConfig config71623 = getConfigByArgs("A10071623");
                    MobileConfig config71142 = getConfigByArgs("A100071142");
                    // The A10071623 config takes priority even when the device turns out to be the
                    // other model.
                    if (config71623 != null) {
                        Log.e(TAG, "<><><><><><><><><><>71623:");
                        AudioAgent agent = new AudioAgent(config71623);
                        AgentUtil.runnableConfigs(agent, config71623);
                        String pn = AgentUtil.queryDeviceInfo(agent);
                        Log.e(TAG, "pn:" + pn);
                        // The agent is stored before the part number is checked, so a non-empty pn
                        // that matches neither model still returns true with this agent kept.
                        this.agent = agent;
                        // A null pn throws here; the outer catch absorbs it and the method ends
                        // with false while the agent stays set.
                        if (pn.equals("A10071623")) {
                            AgentUtil.setUpMobileConfig(agent);
                        } else if (pn.equals("A100071142") && config71142 != null) {
                            // The first agent is uninitialized before the A100071142 agent is
                            // initialized, so the two are never active together.
                            agent.uninitAudio();
                            AudioAgent currentAgent = new AudioAgent(config71142);;
                            currentAgent.initAudio();
                            AgentUtil.setUpMobileConfig(currentAgent);
                            this.agent = currentAgent;
                        }

                        if (!pn.equals("")) {
                            return true;
                        }
                    } else if(config71142 != null){
                        Log.e(TAG, "<><><><><><><><><><>71142:");
                        //检查71142
                        AudioAgent agent = new AudioAgent(config71142);
                        AgentUtil.runnableConfigs(agent, config71142);
                        String pn = AgentUtil.queryDeviceInfo(agent);
                        Log.e(TAG, "pn:" + pn);
                        this.agent = agent;
                        if (!pn.equals("")) {
                            return true;
                        }
                    }else {
                        Log.e(TAG, "<><><><><><><><><><>default:");
                        // These SDK-wide settings, a minimum amplitude of 3000 and amplitude
                        // decoding off, are applied before either baudrate probe.
                        DovilaSDKInterface.setMinAvailableAmplitude(3000);
                        DovilaSDKInterface.setEnableAmpDecode(false);
                        // If setting 3 fails or yields null or empty info, control falls through
                        // to the setting 0 probe below.
                        if (DovilaSDKInterface.changeBaudrate(3)) {
                            Log.e(TAG, "<><><><><><><><><><>14700:");
                            //14700 检测
                            String deviceInfo14700 = AgentUtil.queryDeviceInfo();
                            if (deviceInfo14700 != null) {
                                MobileConfig defaultConfig14700 = XmlUtil.getDefaultDeviceConfig(configList, deviceInfo14700);
                                // The agent is replaced even when the info is empty, so the
                                // setting 0 probe may replace it again.
                                this.agent = new AudioAgent(defaultConfig14700);
                                try {
                                    // A failure to disable amplitude decoding is only printed;
                                    // success depends on the info alone.
                                    this.agent.setEnableAmpDecode(false);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                //14700 设备信息不为空,连接成功
                                if (!deviceInfo14700.equals("")) {
                                    return true;//连接成功
                                }
                            }
                        }
                        ////------------------------------------------
                        ///3675 检测
                        if (DovilaSDKInterface.changeBaudrate(0)) {
                            Log.e(TAG, "<><><><><><><><><><>3675:");
                            String pn3675 = AgentUtil.queryDeviceInfo();
                            if (pn3675 != null) {
                                MobileConfig defaultConfig3675 = XmlUtil.getDefaultDeviceConfig(configList, pn3675);
                                this.agent = new AudioAgent(defaultConfig3675);
                                try {
                                    this.agent.setEnableAmpDecode(false);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                //3675 设备信息不为空,连接成功
                                if (!pn3675.equals("")) {
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "<><><><><><><><><><>else deviceInfo:" + deviceInfo);


            // Needs a non-null ctx; the volume is set with no flags, so no volume UI is requested.
            android.media.AudioManager audioManager = (android.media.AudioManager) ctx
                    .getSystemService(Context.AUDIO_SERVICE);
            //自动将音量调到最大
            audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, audioManager
                    .getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0);

            return tryToConnect(deviceInfo, 3000);
        }
        return false;

    }

    /**
     * 根据设备类型获得config
     */
    protected MobileConfig getConfigByArgs(String cmd) {
        if (configList != null) {
            for (int i = 0; i < configList.size(); i++) {
                MobileConfig deviceConfig = configList.get(i);
                if (deviceConfig.getDeviceType() != null
                        && deviceConfig.getDeviceType().equals(cmd) && !deviceConfig.isDefaultSDK()) {
                    return deviceConfig;
                }
            }
        }
        return null;
    }
}
