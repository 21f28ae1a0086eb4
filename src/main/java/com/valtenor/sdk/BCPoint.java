/*
 * Mutable x/y pair of floats with accessors, carried through a Parcel as two floats in x-then-y
 * order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point on a map.
 */
public class BCPoint implements Parcelable {

    /**
     * Both coordinates start at 0.0 and take any float, including negative values and NaN, with no
     * checks.
     */
    private float x;
    private float y;

    public BCPoint() {
    }

    public float getX() {
        return x;
    }

    public void setX(float value) {
        this.x = value;
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        this.y = value;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // x is written first; the parcel constructor reads x first too, so swapping either side
        // would swap the coordinates.
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
    }

    public static final Parcelable.Creator<BCPoint> CREATOR = new Parcelable.Creator<BCPoint>() {
        public BCPoint createFromParcel(Parcel in) {
            return new BCPoint(in);
        }

        public BCPoint[] newArray(int size) {
            return new BCPoint[size];
        }
    };

    private BCPoint(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
    }
}
