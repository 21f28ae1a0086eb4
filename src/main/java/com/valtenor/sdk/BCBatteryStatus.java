/*
 * Battery status holder without fields, so writeToParcel writes nothing and the parcel constructor
 * reads nothing; CREATOR rebuilds an empty instance.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Battery status of a beacon, as the cloud API reports it.
 */
public class BCBatteryStatus implements Parcelable {

    public BCBatteryStatus() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added later must be written here and read in the private constructor in the same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<BCBatteryStatus> CREATOR = new Parcelable.Creator<BCBatteryStatus>() {
        public BCBatteryStatus createFromParcel(Parcel in) {
            return new BCBatteryStatus(in);
        }

        public BCBatteryStatus[] newArray(int size) {
            return new BCBatteryStatus[size];
        }
    };

    private BCBatteryStatus(Parcel in) {
    }
}
