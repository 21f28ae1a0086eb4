/*
 * Makes one visit sample parcelable so it can cross component boundaries. It has no fields, so
 * nothing is written to or read from the parcel.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sample taken during a beacon visit.
 */
public class BeaconSample implements Parcelable {

    public BeaconSample() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This writes nothing, so a sample rebuilt by CREATOR has only default state.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<BeaconSample> CREATOR = new Parcelable.Creator<BeaconSample>() {
        public BeaconSample createFromParcel(Parcel in) {
            return new BeaconSample(in);
        }

        public BeaconSample[] newArray(int size) {
            return new BeaconSample[size];
        }
    };

    /**
     * Reads must mirror writeToParcel, field by field and in the same order.
     */
    private BeaconSample(Parcel in) {
    }
}
