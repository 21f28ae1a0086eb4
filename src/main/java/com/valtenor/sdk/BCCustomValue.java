/*
 * Parcelable key/value record with its own id; fields are set and read through plain accessors and
 * cross a Parcel as three strings.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A key/value pair attached to a beacon, category or site.
 */
public class BCCustomValue implements Parcelable {

    /**
     * Fields stay null until set; none of them is checked.
     */
    private String id;
    private String key;
    private String value;

    public BCCustomValue() {
    }

    /**
     * The id field is read and written through the customValueID accessors.
     */
    public String getCustomValueID() {
        return id;
    }

    public void setCustomValueID(String value) {
        this.id = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as id, key, value; the parcel constructor reads the same order, and writeString
        // keeps a null as null.
        dest.writeString(this.id);
        dest.writeString(this.key);
        dest.writeString(this.value);
    }

    public static final Parcelable.Creator<BCCustomValue> CREATOR = new Parcelable.Creator<BCCustomValue>() {
        public BCCustomValue createFromParcel(Parcel in) {
            return new BCCustomValue(in);
        }

        public BCCustomValue[] newArray(int size) {
            return new BCCustomValue[size];
        }
    };

    private BCCustomValue(Parcel in) {
        this.id = in.readString();
        this.key = in.readString();
        this.value = in.readString();
    }
}
