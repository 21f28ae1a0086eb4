/*
 * Links a map id to a BCPoint and passes both through a Parcel: the id as a string, the point as a
 * nested Parcelable.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a beacon sits on a site map.
 */
public class BCMapPoint implements Parcelable {

    private String mapID;
    /**
     * Null until set; both fields are stored as given.
     */
    private BCPoint point;

    public BCMapPoint() {
    }

    public String getMapID() {
        return mapID;
    }

    public void setMapID(String value) {
        this.mapID = value;
    }

    public BCPoint getPoint() {
        return point;
    }

    public void setPoint(BCPoint value) {
        this.point = value;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mapID);
        // writeParcelable records the point's class name before its content and handles a null
        // point.
        dest.writeParcelable(this.point, flags);
    }

    public static final Parcelable.Creator<BCMapPoint> CREATOR = new Parcelable.Creator<BCMapPoint>() {
        public BCMapPoint createFromParcel(Parcel in) {
            return new BCMapPoint(in);
        }

        public BCMapPoint[] newArray(int size) {
            return new BCMapPoint[size];
        }
    };

    private BCMapPoint(Parcel in) {
        this.mapID = in.readString();
        // The BCPoint class loader lets the parcel resolve the class name written above.
        this.point = in.readParcelable(BCPoint.class.getClassLoader());
    }
}
