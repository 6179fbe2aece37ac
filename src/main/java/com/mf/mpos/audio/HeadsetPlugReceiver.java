/*
 * Tracks whether a wired headset and a Bluetooth hands-free audio link are connected, updating two
 * public flags from system broadcasts. A wired plug or unplug also changes the shared power-on
 * flag in MfAudioTrack and calls the matching method on Controler.listener. On plug-in it raises
 * the music stream to its maximum. MfAudioTrack creates this receiver and reads isHeadSetConnect
 * before sending, so the flag is seeded from the AudioManager at construction rather than waiting
 * for the first broadcast.
 */
package com.mf.mpos.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.mf.mpos.pub.Controler;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    final String TAG = "HeadsetPlugReceiver";
    /**
     * Read by MfAudioTrack.powerOnPlay; after construction, only the headset-plug branch changes
     * it.
     */
    public boolean isHeadSetConnect = false;
    public boolean isHFPConnect = false;

    final String SYSTEM_DIALOG_REASON_KEY = "reason";
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    AudioManager m_am;

    public int sessionid = 0;

    public HeadsetPlugReceiver(AudioManager am) {
        isHeadSetConnect = am.isWiredHeadsetOn();
        m_am = am;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "HeadsetPlugReceiver: " + intent.getAction() + " "
                + intent.getExtras());
        if (intent.getAction().equals(
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            int state = intent.getIntExtra(
                    AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            Log.i(TAG,
                    "HeadsetPlugReceiver state: "
                            + state
                            + " AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED="
                            + AudioManager.SCO_AUDIO_STATE_CONNECTED);
            // Only the connected state is acted on; any other SCO state, including the -1 default
            // when the extra is absent, returns without clearing isHFPConnect.
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED != state) {
                return;
            }

            if (isHFPConnect == false)
                isHFPConnect = true;

            Log.i(TAG, "isHFPConnect = " + isHFPConnect);
        } else if (intent.getAction().equals(
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            // With EXTRA_STATE present, only STATE_CONNECTED or STATE_DISCONNECTED changes the flag
            // and the method returns. The code below therefore runs only for intents without the extra, where the
            // default 0 equals STATE_DISCONNECTED.
            if (intent.hasExtra(BluetoothProfile.EXTRA_STATE)) {
                if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_CONNECTED) {
                    isHFPConnect = true;
                } else if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_DISCONNECTED) {
                    isHFPConnect = false;
                }
                return;
            }

            if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) != BluetoothProfile.STATE_DISCONNECTED)
                return;

            isHFPConnect = false;
            Log.i(TAG, "isHFPConnect = " + isHFPConnect);
        } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // A value of 0 means unplugged and 1 means plugged; a missing extra or any other value
            // leaves every flag unchanged.
            if (intent.hasExtra("state")
                    && intent.getIntExtra("state", 0) == 0) {
                isHeadSetConnect = false;
                // Clearing this makes MfAudioTrack.isconnect report false until powerOnPlay
                // succeeds again after the next plug-in.
                MfAudioTrack.isplaypoweron = false;
                Controler.listener.device_Plugout("");
            } else if (intent.hasExtra("state")
                    && intent.getIntExtra("state", 0) == 1) {
                isHeadSetConnect = true;
                Controler.listener.device_Plugin("");


                // Flag 0 sets the level without showing volume UI; MfAudioTrack.setnMaxVolume may
                // later scale it down by its percentage before sending.
                m_am.setStreamVolume(AudioManager.STREAM_MUSIC, m_am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            }
        } else if (intent.getAction().equals(
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (reason != null) {
                // The reason is only logged; no state changes for a home-key press.
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    Log.i(TAG, "home key press");
                }
            }
        }
    }

}
