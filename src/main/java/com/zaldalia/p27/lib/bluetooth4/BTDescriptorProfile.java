/*
 * Carries a GATT descriptor in an Intent by parcelling the wrapped descriptor itself and
 * rebuilding a wrapper around whatever the parcel yields.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A GATT descriptor as a broadcast carries it.
 */
public class BTDescriptorProfile implements Parcelable {
    private final BluetoothGattDescriptor descriptor;

    /**
     * Holds the given descriptor as is; no copy is made here, so its value can change after
     * wrapping.
     */
    public BTDescriptorProfile(BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(descriptor, flags);
    }

    public static final Parcelable.Creator<BTDescriptorProfile> CREATOR =
            new Parcelable.Creator<BTDescriptorProfile>() {
        @Override
        public BTDescriptorProfile createFromParcel(Parcel in) {
            // Reads back exactly the one parcelable that writeToParcel wrote, using the
            // descriptor's own class loader.
            BluetoothGattDescriptor d =
                    in.readParcelable(BluetoothGattDescriptor.class.getClassLoader());
            return new BTDescriptorProfile(d);
        }

        @Override
        public BTDescriptorProfile[] newArray(int size) {
            return new BTDescriptorProfile[size];
        }
    };
}
