/*
 * Parcelable team record: name, owner user name and beacon count here, plus id and siteCount from
 * BCTeamApi, all five crossing a Parcel in one fixed order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A team of the cloud API; the cloud calls live in BCTeamApi.
 */
public class BCTeam extends BCTeamApi implements Parcelable {

    private String name;
    private String ownerUserName;
    private int beaconCount;

    public BCTeam() {
    }

    public String getName() {
        return name;
    }

    public String getOwnerUserName() {
        return ownerUserName;
    }

    public int getBeaconCount() {
        return beaconCount;
    }

    public void setBeaconCount(int value) {
        this.beaconCount = value;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // siteCount goes through writeValue and is cast back to Integer, so a null count survives;
        // beaconCount is a plain int.
        dest.writeValue(this.siteCount);
        dest.writeString(this.name);
        dest.writeString(this.ownerUserName);
        dest.writeInt(this.beaconCount);
    }

    public static final Parcelable.Creator<BCTeam> CREATOR = new Parcelable.Creator<BCTeam>() {
        public BCTeam createFromParcel(Parcel in) {
            return new BCTeam(in);
        }

        public BCTeam[] newArray(int size) {
            return new BCTeam[size];
        }
    };

    /**
     * Reads id, siteCount, name, owner and beacon count in the order writeToParcel wrote them; any
     * mismatch would shift every later value.
     */
    private BCTeam(Parcel in) {
        this.id = in.readString();
        this.siteCount = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
        this.ownerUserName = in.readString();
        this.beaconCount = in.readInt();
    }
}
