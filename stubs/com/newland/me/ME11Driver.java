package com.newland.me;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceConnParams;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ME11 readers' driver. The commit holds nothing of how the driver speaks to a
 * reader, so there is no link here: a caller attaches an ME11Reader under a Bluetooth address, or
 * under AUDIO_JACK for the reader in the headset jack, and connect hands that reader back as the
 * Device. An address no reader is attached under fails as a link that can't be opened does.
 */
public class ME11Driver implements DeviceDriver {
    public static final String AUDIO_JACK = "audio-jack";
    private static final Map<String, ME11Reader> READERS = new ConcurrentHashMap<String, ME11Reader>();

    public static void attach(String address, ME11Reader reader) {
        READERS.put(address, reader);
    }

    public static void detachAll() {
        READERS.clear();
    }

    /**
     * A reader on the audio jack powers up and reports its KSN to the jack's listener.
     */
    @Override
    public Device connect(Context context, DeviceConnParams params, DeviceEventListener<ConnectionCloseEvent> closeListener) {
        String address = params instanceof BlueToothV100ConnParams ? ((BlueToothV100ConnParams) params).getAddress() : AUDIO_JACK;
        ME11Reader reader = READERS.get(address);
        if (reader == null) {
            throw new DeviceRTException(-1, "no reader answers at " + address);
        }
        reader.open(closeListener);
        if (params instanceof AudioPortV100ConnParams) {
            ((AudioPortV100ConnParams) params).getListener().onDeviceReady(reader.getKSN());
        }
        return reader;
    }
}
