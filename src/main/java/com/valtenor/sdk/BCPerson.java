/*
 * Parcelable user record extending BCPersonApi; only the userName string crosses a Parcel, written
 * in writeToParcel and read back in the private constructor.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user of the cloud API; the cloud calls live in BCPersonApi.
 */
public class BCPerson extends BCPersonApi implements Parcelable {

    /**
     * Set only by the parcel constructor; a person built with the no-argument constructor reports
     * a null userName.
     */
    private String userName;

    public BCPerson() {
    }

    public String getUserName() {
        return userName;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userName);
    }

    public static final Parcelable.Creator<BCPerson> CREATOR = new Parcelable.Creator<BCPerson>() {
        public BCPerson createFromParcel(Parcel in) {
            return new BCPerson(in);
        }

        public BCPerson[] newArray(int size) {
            return new BCPerson[size];
        }
    };

    private BCPerson(Parcel in) {
        this.userName = in.readString();
    }
}
