/*
 * Access type holder without fields, so its parcel form is empty: writeToParcel writes nothing and
 * the parcel constructor reads nothing.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Access type of a site, as the cloud API reports it.
 */
public class BCSiteAccessType implements Parcelable {

    public BCSiteAccessType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added must be written here and read in the private constructor in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<BCSiteAccessType> CREATOR = new Parcelable.Creator<BCSiteAccessType>() {
        public BCSiteAccessType createFromParcel(Parcel in) {
            return new BCSiteAccessType(in);
        }

        public BCSiteAccessType[] newArray(int size) {
            return new BCSiteAccessType[size];
        }
    };

    private BCSiteAccessType(Parcel in) {
    }
}
