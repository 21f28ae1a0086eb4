/*
 * Marks a marker as parcelable so it can be queued and passed between components. It declares no
 * fields, so its parcel form is empty.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A marker queued for upload to the markers endpoint.
 */
public class BeaconMarker implements Parcelable {

    public BeaconMarker() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, which matches the Parcel constructor reading nothing back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<BeaconMarker> CREATOR = new Parcelable.Creator<BeaconMarker>() {
        public BeaconMarker createFromParcel(Parcel in) {
            return new BeaconMarker(in);
        }

        public BeaconMarker[] newArray(int size) {
            return new BeaconMarker[size];
        }
    };

    /**
     * Any field added later must be read here in the order writeToParcel writes it.
     */
    private BeaconMarker(Parcel in) {
    }
}
