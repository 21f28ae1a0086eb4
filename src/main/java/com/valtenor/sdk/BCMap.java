/*
 * Map holder without fields; its parcel form is empty, since writeToParcel writes nothing and the
 * parcel constructor reads nothing.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A map of a site, as the cloud API reports it.
 */
public class BCMap implements Parcelable {

    public BCMap() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * CREATOR is what Parcel uses to rebuild an instance; here it yields an empty map object.
     */
    public static final Parcelable.Creator<BCMap> CREATOR = new Parcelable.Creator<BCMap>() {
        public BCMap createFromParcel(Parcel in) {
            return new BCMap(in);
        }

        public BCMap[] newArray(int size) {
            return new BCMap[size];
        }
    };

    private BCMap(Parcel in) {
    }
}
