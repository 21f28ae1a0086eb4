/*
 * Holds the id of the team an invitation is for, and moves it between components as a Parcelable.
 * The only state is that id, which is written to and read back from the parcel.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An invitation to join a team.
 */
public class BCTeamInvite implements Parcelable {

    private String teamID;

    public BCTeamInvite() {
    }

    public String getTeamID() {
        return teamID;
    }

    public void setTeamID(String value) {
        this.teamID = value;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads fields back in the order they are written here, so any new
        // field must be added at the same position in both places.
        dest.writeString(this.teamID);
    }

    public static final Parcelable.Creator<BCTeamInvite> CREATOR = new Parcelable.Creator<BCTeamInvite>() {
        public BCTeamInvite createFromParcel(Parcel in) {
            return new BCTeamInvite(in);
        }

        public BCTeamInvite[] newArray(int size) {
            return new BCTeamInvite[size];
        }
    };

    /**
     * Reached only through CREATOR.
     */
    private BCTeamInvite(Parcel in) {
        this.teamID = in.readString();
    }
}
