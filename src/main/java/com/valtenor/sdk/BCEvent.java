/*
 * An event record holding identifiers, start and end times, signal readings and string custom
 * values, passed between Android components as a Parcel. Identifiers are written with writeString.
 * Dates, RSSI and accuracy go through writeValue so that a null survives the trip, with dates sent
 * as epoch milliseconds. Custom values travel as a Bundle of strings. The private Parcel
 * constructor reads the same fields in the same order, rebuilds the dates and fills a new
 * concurrent map.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BCEvent implements Parcelable {

    private String mEventID;
    private String mRelatedEventID;
    private String mEventIdentifier;
    private String mEventStatus;
    private String mDeviceUUID;
    private String mSessionUUID;
    private String mCustomDeviceIdentifier;
    private String mSiteID;
    private String mBeaconID;
    private String mCategoryID;
    private Date   mBeganAt;
    private Date   mEndedAt;
    private Integer mRSSI;
    private Double  mAccuracy;
    private Map<String, String> mCustomValues;

    public String getEventID() {
        return mEventID;
    }

    public void setEventID(String value) {
        mEventID = value;
    }

    public String getRelatedEventID() {
        return mRelatedEventID;
    }

    public void setRelatedEventID(String value) {
        mRelatedEventID = value;
    }

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String value) {
        mEventIdentifier = value;
    }

    public String getEventStatus() {
        return mEventStatus;
    }

    public void setEventStatus(String value) {
        mEventStatus = value;
    }

    public String getDeviceUUID() {
        return mDeviceUUID;
    }

    public void setDeviceUUID(String value) {
        mDeviceUUID = value;
    }

    public String getSessionUUID() {
        return mSessionUUID;
    }

    public void setSessionUUID(String value) {
        mSessionUUID = value;
    }

    public String getCustomDeviceIdentifier() {
        return mCustomDeviceIdentifier;
    }

    public void setCustomDeviceIdentifier(String value) {
        mCustomDeviceIdentifier = value;
    }

    public String getSiteID() {
        return mSiteID;
    }

    public void setSiteID(String value) {
        mSiteID = value;
    }

    public String getBeaconID() {
        return mBeaconID;
    }

    public void setBeaconID(String value) {
        mBeaconID = value;
    }

    public String getCategoryID() {
        return mCategoryID;
    }

    public void setCategoryID(String value) {
        mCategoryID = value;
    }

    public Date getBeganAt() {
        return mBeganAt;
    }

    public void setBeganAt(Date value) {
        mBeganAt = value;
    }

    public Date getEndedAt() {
        return mEndedAt;
    }

    public void setEndedAt(Date value) {
        mEndedAt = value;
    }

    public Integer getRSSI() {
        return mRSSI;
    }

    public void setRSSI(Integer value) {
        mRSSI = value;
    }

    public Double getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(Double value) {
        mAccuracy = value;
    }

    public Map<String, String> getCustomValues() {
        return mCustomValues;
    }

    public void setCustomValues(Map<String, String> value) {
        mCustomValues = value;
    }

    /**
     * Android looks up this static field by name to rebuild events from a Parcel.
     */
    public static final Creator<BCEvent> CREATOR = new Creator<BCEvent>() {
        @Override
        public BCEvent createFromParcel(Parcel in) {
            return new BCEvent(in);
        }

        @Override
        public BCEvent[] newArray(int size) {
            return new BCEvent[size];
        }
    };

    public BCEvent() {
        // A new event therefore returns an empty map rather than null from getCustomValues.
        mCustomValues = new ConcurrentHashMap<String, String>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEventID);
        dest.writeString(mRelatedEventID);
        dest.writeString(mEventIdentifier);
        dest.writeString(mEventStatus);
        dest.writeString(mDeviceUUID);
        dest.writeString(mSessionUUID);
        dest.writeString(mCustomDeviceIdentifier);
        dest.writeString(mSiteID);
        dest.writeString(mBeaconID);
        dest.writeString(mCategoryID);
        // A date is written as its millisecond time boxed as a Long. A date 1000 ms after the
        // epoch writes 1000, which is read back as new Date(1000).
        dest.writeValue((mBeganAt == null) ? null : mBeganAt.getTime());
        dest.writeValue((mEndedAt == null) ? null : mEndedAt.getTime());
        // Unboxing and reboxing keep the written types as Integer and Double, which are the types
        // the reader casts to.
        dest.writeValue((mRSSI == null) ? null : mRSSI.intValue());
        dest.writeValue((mAccuracy == null) ? null : mAccuracy.doubleValue());

        // Each map entry becomes a string value under the same key in the Bundle.
        Bundle bundle = new Bundle();
        for (String key : mCustomValues.keySet()) {
            bundle.putString(key, mCustomValues.get(key));
        }
        dest.writeBundle(bundle);
    }

    private BCEvent(Parcel in) {
        mEventID = in.readString();
        mRelatedEventID = in.readString();
        mEventIdentifier = in.readString();
        mEventStatus = in.readString();
        mDeviceUUID = in.readString();
        mSessionUUID = in.readString();
        mCustomDeviceIdentifier = in.readString();
        mSiteID = in.readString();
        mBeaconID = in.readString();
        mCategoryID = in.readString();
        // These casts rely on the writer's types: a Long here, and an Integer and a Double below.
        // A written null comes back as null and leaves the field unset.
        Long beganAtTime = (Long) in.readValue(Long.class.getClassLoader());
        if (beganAtTime != null) {
            mBeganAt = new Date(beganAtTime.longValue());
        }
        Long endedAtTime = (Long) in.readValue(Long.class.getClassLoader());
        if (endedAtTime != null) {
            mEndedAt = new Date(endedAtTime.longValue());
        }
        mRSSI = (Integer) in.readValue(Integer.class.getClassLoader());
        mAccuracy = (Double) in.readValue(Double.class.getClassLoader());

        // A new ConcurrentHashMap is built rather than keeping the bundle, so the field has the
        // same type as after the public constructor.
        mCustomValues = new ConcurrentHashMap<String, String>();
        Bundle bundle = in.readBundle();
        // writeToParcel always writes a non-null Bundle, so for parcels it produced, the bundle
        // read here is non-null.
        for (String key : bundle.keySet()) {
            // The map holds no null values, so a key written with null is left out.
            if (bundle.getString(key) != null) {
                mCustomValues.put(key, bundle.getString(key));
            }
        }
    }
}
