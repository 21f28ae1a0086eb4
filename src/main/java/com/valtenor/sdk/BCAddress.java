/*
 * Holds a latitude and longitude, converts them to an android Location on demand and passes them
 * between components as a Parcel of two doubles.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Postal address of a site with its coordinates.
 */
public class BCAddress implements Parcelable {

    private double latitude;
    private double longitude;

    public BCAddress() {
    }

    /**
     * The coordinates as a Location.
     */
    public Location getLocation() {
        // A new Location is built on each call, so changing the returned object never touches this
        // address.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Latitude is written before longitude; the parcel constructor reads them in that same
        // order.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    public static final Parcelable.Creator<BCAddress> CREATOR = new Parcelable.Creator<BCAddress>() {
        public BCAddress createFromParcel(Parcel in) {
            return new BCAddress(in);
        }

        public BCAddress[] newArray(int size) {
            return new BCAddress[size];
        }
    };

    private BCAddress(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }
}
