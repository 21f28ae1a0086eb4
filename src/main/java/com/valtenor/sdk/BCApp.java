/*
 * Parcelable app record whose id and teamID strings come from BCAppApi; only those two values
 * cross a Parcel.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An app of a team; the cloud calls live in BCAppApi.
 */
public class BCApp extends BCAppApi implements Parcelable {

    public BCApp() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Id goes first and teamID second; the parcel constructor must read them back in that
        // order or the two swap.
        dest.writeString(this.id);
        dest.writeString(this.teamID);
    }

    public static final Parcelable.Creator<BCApp> CREATOR = new Parcelable.Creator<BCApp>() {
        public BCApp createFromParcel(Parcel in) {
            return new BCApp(in);
        }

        public BCApp[] newArray(int size) {
            return new BCApp[size];
        }
    };

    private BCApp(Parcel in) {
        this.id = in.readString();
        this.teamID = in.readString();
    }
}
