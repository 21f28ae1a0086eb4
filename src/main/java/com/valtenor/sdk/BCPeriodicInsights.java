/*
 * Period insights holder without fields, so its parcel form is empty: writeToParcel writes nothing
 * and the parcel constructor reads nothing.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Insights for one period inside a BCInsights.
 */
public class BCPeriodicInsights implements Parcelable {

    public BCPeriodicInsights() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * CREATOR returns a fresh empty instance for each parcel and plain arrays on request.
     */
    public static final Parcelable.Creator<BCPeriodicInsights> CREATOR = new Parcelable.Creator<BCPeriodicInsights>() {
        public BCPeriodicInsights createFromParcel(Parcel in) {
            return new BCPeriodicInsights(in);
        }

        public BCPeriodicInsights[] newArray(int size) {
            return new BCPeriodicInsights[size];
        }
    };

    private BCPeriodicInsights(Parcel in) {
    }
}
