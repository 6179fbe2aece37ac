/*
 * Carries a GATT service in an Intent by parcelling the wrapped service and rebuilding a wrapper
 * around the service read back.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A GATT service as DeviceService's broadcasts carry it.
 */
public class BTServiceProfile implements Parcelable {
    private final BluetoothGattService service;

    public BTServiceProfile(BluetoothGattService service) {
        // Holds the given service as is; unlike BTCharacteristicProfile, nothing is copied.
        this.service = service;
    }

    public BluetoothGattService getService() {
        return service;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(service, flags);
    }

    public static final Creator<BTServiceProfile> CREATOR = new Creator<BTServiceProfile>() {
        @Override
        public BTServiceProfile createFromParcel(Parcel in) {
            // Reads the single parcelable written by writeToParcel, using the service class's own
            // loader.
            return new BTServiceProfile(in.<BluetoothGattService>readParcelable(BluetoothGattService.class.getClassLoader()));
        }

        @Override
        public BTServiceProfile[] newArray(int size) {
            return new BTServiceProfile[size];
        }
    };
}
