/*
 * Site type holder without fields; writeToParcel writes nothing and the parcel constructor reads
 * nothing, so a round trip yields an empty instance.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Type of a site, as the cloud API reports it.
 */
public class BCSiteType implements Parcelable {

    public BCSiteType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * CREATOR builds that empty instance from any parcel and sizes arrays on request.
     */
    public static final Parcelable.Creator<BCSiteType> CREATOR = new Parcelable.Creator<BCSiteType>() {
        public BCSiteType createFromParcel(Parcel in) {
            return new BCSiteType(in);
        }

        public BCSiteType[] newArray(int size) {
            return new BCSiteType[size];
        }
    };

    private BCSiteType(Parcel in) {
    }
}
