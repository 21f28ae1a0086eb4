/*
 * Alert holder with no fields yet, so its parcel form is empty: nothing is written and nothing is
 * read.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An alert of a team, as the cloud API reports it.
 */
public class BCAlert implements Parcelable {

    public BCAlert() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, matching the parcel constructor, which reads nothing; any field added must
     * go into both in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<BCAlert> CREATOR = new Parcelable.Creator<BCAlert>() {
        public BCAlert createFromParcel(Parcel in) {
            return new BCAlert(in);
        }

        public BCAlert[] newArray(int size) {
            return new BCAlert[size];
        }
    };

    private BCAlert(Parcel in) {
    }
}
