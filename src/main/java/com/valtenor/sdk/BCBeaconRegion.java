/*
 * Describes a beacon region by proximity UUID string, optional major and minor and an identifier,
 * plus notify flags and a cache time. Identity uses only the first four values: equals and
 * hashCode agree on them, so regions work as set members or map keys. All eight fields cross a
 * Parcel in one fixed order.
 */
package com.valtenor.sdk;

import java.util.Date;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon region: a proximity UUID, optionally narrowed by major and minor, under an identifier.
 * Two regions are equal when UUID, major, minor and identifier are.
 */
public class BCBeaconRegion implements Parcelable {

    private String proximityUUIDString;
    private Integer major;
    private Integer minor;
    private String identifier;
    private boolean notifyOnEntry;
    private boolean notifyOnExit;
    private boolean notifyEntryStateOnDisplay;
    private Date cachedAt;

    /**
     * Leaves major and minor null; equals treats null as its own value, so this region differs
     * from one built with major 5.
     */
    public BCBeaconRegion(String proximityUUIDString, String identifier) {
        this(proximityUUIDString, null, null, identifier);
    }

    public BCBeaconRegion(String proximityUUIDString, Integer major, String identifier) {
        this(proximityUUIDString, major, null, identifier);
    }

    public BCBeaconRegion(String proximityUUIDString, Integer major, Integer minor, String identifier) {
        this.proximityUUIDString = proximityUUIDString;
        this.major = major;
        this.minor = minor;
        this.identifier = identifier;
    }

    public String getProximityUUIDString() {
        return proximityUUIDString;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setNotifyOnEntry(boolean value) {
        this.notifyOnEntry = value;
    }

    public void setNotifyOnExit(boolean value) {
        this.notifyOnExit = value;
    }

    public void setNotifyEntryStateOnDisplay(boolean value) {
        this.notifyEntryStateOnDisplay = value;
    }

    public void setCachedAt(Date value) {
        this.cachedAt = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BCBeaconRegion)) {
            return false;
        }
        BCBeaconRegion other = (BCBeaconRegion) o;
        // Notify flags and cachedAt are ignored, so two regions differing only in those are equal.
        return same(proximityUUIDString, other.proximityUUIDString) && same(major, other.major)
                && same(minor, other.minor) && same(identifier, other.identifier);
    }

    @Override
    public int hashCode() {
        // Hashes the same four values as equals; Arrays.hashCode gives a null element 0, so an
        // absent major or minor is allowed.
        return java.util.Arrays.hashCode(new Object[] {proximityUUIDString, major, minor, identifier});
    }

    /**
     * Null-safe comparison: two nulls are equal, a null and a value are not.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.proximityUUIDString);
        // writeValue records a type tag, so a null major or minor survives the round trip instead
        // of becoming 0.
        dest.writeValue(this.major);
        dest.writeValue(this.minor);
        dest.writeString(this.identifier);
        // Booleans travel as ints, 1 for true and 0 for false; the reader treats only 1 as true.
        dest.writeInt(this.notifyOnEntry ? 1 : 0);
        dest.writeInt(this.notifyOnExit ? 1 : 0);
        dest.writeInt(this.notifyEntryStateOnDisplay ? 1 : 0);
        // The date goes as epoch milliseconds in a Long, or null when unset, so one value slot
        // covers both cases.
        dest.writeValue(this.cachedAt == null ? null : this.cachedAt.getTime());
    }

    public static final Parcelable.Creator<BCBeaconRegion> CREATOR = new Parcelable.Creator<BCBeaconRegion>() {
        public BCBeaconRegion createFromParcel(Parcel in) {
            return new BCBeaconRegion(in);
        }

        public BCBeaconRegion[] newArray(int size) {
            return new BCBeaconRegion[size];
        }
    };

    private BCBeaconRegion(Parcel in) {
        this.proximityUUIDString = in.readString();
        this.major = (Integer) in.readValue(Integer.class.getClassLoader());
        this.minor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.identifier = in.readString();
        this.notifyOnEntry = in.readInt() == 1;
        this.notifyOnExit = in.readInt() == 1;
        this.notifyEntryStateOnDisplay = in.readInt() == 1;
        // Reads the Long written last; null restores an unset cachedAt, any other value a Date at
        // those milliseconds.
        Long cachedAtTime = (Long) in.readValue(Long.class.getClassLoader());
        this.cachedAt = cachedAtTime == null ? null : new Date(cachedAtTime);
    }
}
