/*
 * Wraps a GATT characteristic so it can travel in an Intent. The constructor builds a new
 * characteristic from the source's UUID, properties and permissions plus a clone of its value.
 * Parcelling writes that characteristic followed by its value bytes, and the creator reads them
 * back in that order before copying once more through the constructor.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A GATT characteristic as DeviceService's broadcasts carry it: a copy holding the value it had
 * when the event came, since the device's characteristic is overwritten by the next event.
 */
public class BTCharacteristicProfile implements Parcelable {
    private final BluetoothGattCharacteristic characteristic;

    public BTCharacteristicProfile(BluetoothGattCharacteristic source) {
        characteristic = new BluetoothGattCharacteristic(source.getUuid(), source.getProperties(),
                source.getPermissions());
        // The clone stops later writes into the source's array from changing this snapshot; a null
        // value stays null. The copy keeps only UUID, properties, permissions and value.
        characteristic.setValue(source.getValue() == null ? null : source.getValue().clone());
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /**
     * Takes a raw list as read from an Intent. Every element must be a BTCharacteristicProfile or
     * the cast throws, and a null list gives an empty one.
     */
    public static List<BluetoothGattCharacteristic> getCharacteristicList(ArrayList profiles) {
        List<BluetoothGattCharacteristic> list = new ArrayList<BluetoothGattCharacteristic>();
        if (profiles != null) {
            for (Object profile : profiles) {
                list.add(((BTCharacteristicProfile) profile).getCharacteristic());
            }
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(characteristic, flags);
        // The value bytes go after the parcelled characteristic, and createFromParcel reads them
        // in that same order to restore the value.
        dest.writeByteArray(characteristic.getValue());
    }

    public static final Creator<BTCharacteristicProfile> CREATOR = new Creator<BTCharacteristicProfile>() {
        @Override
        public BTCharacteristicProfile createFromParcel(Parcel in) {
            BluetoothGattCharacteristic characteristic = in.readParcelable(BluetoothGattCharacteristic.class.getClassLoader());
            characteristic.setValue(in.createByteArray());
            return new BTCharacteristicProfile(characteristic);
        }

        @Override
        public BTCharacteristicProfile[] newArray(int size) {
            return new BTCharacteristicProfile[size];
        }
    };
}
