/*
 * Holds one beacon visit: the beacon's identity (proximity UUID, major, minor), its site, device
 * data, RSSI readings at several moments, best accuracy, a proximity rank and the first-seen,
 * entry, last-seen, proximity-change and exit times. It is sent between Android components as a
 * Parcel: writeToParcel and the private Parcel constructor must handle the fields in exactly the
 * same order, and CREATOR is how Android rebuilds it. Equality and hashing use only firstSeenDate,
 * exitDate, major, minor and proximityUuid, so RSSI, location and proximity changes never alter a
 * sighting's identity. Proximity is stored as an Integer rank, and getProximity and setProximity
 * convert it to and from BCBeacon.BCProximity.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

class BeaconSighting implements Parcelable {
    /**
     * Android finds this public static field by name when unparcelling; createFromParcel hands the
     * Parcel to the private constructor, which reads fields in writeToParcel's order.
     */
    public static final Parcelable.Creator<BeaconSighting> CREATOR = new Parcelable.Creator<BeaconSighting>() {
        @Override
        public final BeaconSighting createFromParcel(Parcel parcel) {
            return new BeaconSighting(parcel);
        }

        @Override
        public final BeaconSighting[] newArray(int size) {
            return new BeaconSighting[size];
        }
    };

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setProximityUuid(String proximityUuid) {
        this.proximityUuid = proximityUuid;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public void setSiteId(String siteID) {
        this.siteId = siteID;
    }

    /**
     * A null location returns early and leaves the coordinates as they were, which on a new object
     * means 0.0 for both, since they are primitives. Only latitude and longitude are kept from the
     * Location.
     */
    public void setLocation(Location location) {
        if (location == null) {
            return;
        }
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setDeviceInfo(String anonymousId) {
        this.deviceInfo = anonymousId;
    }

    public void setFirstSeenDate(Date firstSeenDate) {
        this.firstSeenDate = firstSeenDate;
    }

    public void setFirstRssi(Integer rssi) {
        this.firstRssi = rssi;
    }

    public void setExitDate(Date exitDate) {
        this.exitDate = exitDate;
    }

    public void setLastRssi(Integer rssi) {
        this.lastRssi = rssi;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public void setLastRssiAtEntry(Integer lastRssiAtEntry) {
        this.lastRssiAtEntry = lastRssiAtEntry;
    }

    public void setLastSeenDate(Date lastSeenDate) {
        this.lastSeenDate = lastSeenDate;
    }

    public void setExitRssi(Integer exitRssi) {
        this.exitRssi = exitRssi;
    }

    public Date getProximityChangeTime() {
        return this.proximityChangeTime;
    }

    public void setProximityChangeTime(Date proximityChangeTime) {
        this.proximityChangeTime = proximityChangeTime;
    }

    public void setTxPower(Integer txPower) {
        this.txPower = txPower;
    }

    /**
     * Reverses setProximity's ranks: 1 gives immediate, 2 near and 3 far; any other rank, 0
     * included, gives unknown.
     */
    public BCBeacon.BCProximity getProximity() {

            if (proximityLevel == 1) {
                return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
            }
            if (proximityLevel == 2) {
                return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
            }
            return proximityLevel == 3 ? BCBeacon.BCProximity.BC_PROXIMITY_FAR : BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    }

    /**
     * Ranks are 0 for unknown, 1 immediate, 2 near and 3 far. A null or any other value matches no
     * branch and leaves proximityLevel unchanged. For example, NEAR stores 2, and getProximity
     * then returns NEAR again.
     */
    public void setProximity(BCBeacon.BCProximity proximity) {

            if (proximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                proximityLevel = 0;
                return;
            }
            if (proximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) {
                proximityLevel = 1;
                return;
            }
            if (proximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) {
                proximityLevel = 2;
            } else if (proximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR) {
                proximityLevel = 3;
            }
    }

    /**
     * Returns the raw rank, which is null until setProximity receives one of the four values or a
     * parcel carries one.
     */
    public Integer getProximityLevel() {
        return proximityLevel;
    }

    private String id;
    private String sdkVersion;
    private String firmwareVersion;
    private String proximityUuid;
    private Integer major;
    private Integer minor;
    private String siteId;

    private String batteryLevel;
    private String deviceInfo;

    private Date firstSeenDate;
    private Integer firstRssi;

    private Date exitDate;
    private Integer lastRssi;
    private Integer distance;
    /**
     * Primitive doubles, so they hold 0.0 rather than null when no location was set, and they are
     * written with writeDouble, which has no null marker.
     */
    private double latitude;
    private double longitude;

    private Date entryDate;
    private Date lastSeenDate;

    private Integer exitRssi;

    private Double accuracy;

    private Integer lastRssiAtEntry;

    private Date proximityChangeTime;

    private Integer txPower;

    /**
     * Boxed so that "no proximity yet" stays null and survives a parcel round trip as null.
     */
    private Integer proximityLevel;

    /**
     * Assigned only by the Parcel constructor in this class. writeTypedArray and createTypedArray
     * carry a null array through as null.
     */
    private BeaconSample[] samples;

    public BeaconSighting() {

    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, in the same order, so equal
        // sightings always hash alike. With all five null the result is 31 multiplied by 31 four
        // times, which is 28629151.
        int hash = 31 + (this.firstSeenDate == null ? 0 : this.firstSeenDate.hashCode());
        hash = hash * 31 + (this.exitDate == null ? 0 : this.exitDate.hashCode());
        hash = hash * 31 + (this.major == null ? 0 : this.major.hashCode());
        hash = hash * 31 + (this.minor == null ? 0 : this.minor.hashCode());
        return hash * 31 + (this.proximityUuid == null ? 0 : this.proximityUuid.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        // Identity shortcut before any field is compared.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so an instance of a subclass never equals a plain BeaconSighting.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BeaconSighting other = (BeaconSighting) obj;
        // Each field is compared null-safely: two nulls count as equal, and a null on one side
        // only means not equal.
        if (this.firstSeenDate == null) {
            if (other.firstSeenDate != null) {

                return false;
            }
        } else if (!this.firstSeenDate.equals(other.firstSeenDate)) {

            return false;
        }
        if (this.exitDate == null) {
            if (other.exitDate != null) {

                return false;
            }
        } else if (!this.exitDate.equals(other.exitDate)) {

            return false;
        }
        if (this.major == null) {
            if (other.major != null) {

                return false;
            }
        } else if (!this.major.equals(other.major)) {

            return false;
        }
        if (this.minor == null) {
            if (other.minor != null) {

                return false;
            }
        } else if (!this.minor.equals(other.minor)) {

            return false;
        }
        // proximityUuid is the last field compared, so its result is the final answer.
        if (this.proximityUuid == null) {
            if (other.proximityUuid != null) {

                return false;
            }
            return true;
        } else if (!this.proximityUuid.equals(other.proximityUuid)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes is the wire format, and the Parcel constructor must read in the same
        // sequence. Adding a field means adding it at the same position in both places.
        dest.writeString(this.id);
        dest.writeString(this.sdkVersion);
        dest.writeString(this.firmwareVersion);
        dest.writeString(this.proximityUuid);

        // writeValue records a type tag, including one for null, so a null Integer is read back as
        // null rather than 0.
        dest.writeValue(this.major == null ? null : major);
        dest.writeValue(this.minor == null ? null : minor);
        dest.writeString(this.siteId);
        dest.writeString(this.batteryLevel);
        dest.writeString(this.deviceInfo);

        // Dates are written as epoch milliseconds in a Long, or as a null value, and the
        // constructor rebuilds them with new Date.
        dest.writeValue(this.firstSeenDate == null ? null : Long.valueOf(this.firstSeenDate.getTime()));
        dest.writeValue(this.firstRssi == null ? null : firstRssi);
        dest.writeValue(this.exitDate == null ? null : Long.valueOf(this.exitDate.getTime()));
        dest.writeValue(this.lastRssi == null ? null : lastRssi);
        dest.writeValue(this.distance == null ? null : distance);
        // Written unconditionally, because they are primitives.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);

        dest.writeValue(this.entryDate == null ? null : Long.valueOf(this.entryDate.getTime()));
        dest.writeValue(this.accuracy == null ? null : accuracy);
        dest.writeValue(this.lastRssiAtEntry == null ? null : lastRssiAtEntry);
        dest.writeValue(this.lastSeenDate == null ? null : Long.valueOf(this.lastSeenDate.getTime()));
        dest.writeValue(this.exitRssi == null ? null : exitRssi);
        dest.writeValue(this.proximityChangeTime == null ? null : Long.valueOf(this.proximityChangeTime.getTime()));
        dest.writeValue(this.txPower == null ? null : txPower);
        dest.writeValue(this.proximityLevel == null ? null : proximityLevel);
        // The samples array goes last, with the caller's flags passed through to each element.
        dest.writeTypedArray(this.samples, flags);
    }

    /**
     * Reads fields in writeToParcel's order. Any difference in order would hand values to the
     * wrong fields or fail on a cast.
     */
    private BeaconSighting(Parcel in) {
        this.id = in.readString();
        this.sdkVersion = in.readString();
        this.firmwareVersion = in.readString();
        this.proximityUuid = in.readString();
        // readValue returns the boxed value or null, so the cast is safe for anything that
        // writeToParcel wrote.
        this.major = (Integer) in.readValue(Integer.class.getClassLoader());
        this.minor = (Integer) in.readValue(Integer.class.getClassLoader());
        this.siteId = in.readString();
        this.batteryLevel = in.readString();
        this.deviceInfo = in.readString();
        Long tmpFirstSeenDate = (Long) in.readValue(Long.class.getClassLoader());
        // Turns the stored milliseconds back into a new Date, and keeps null as null.
        this.firstSeenDate = tmpFirstSeenDate == null ? null : new Date(tmpFirstSeenDate.longValue());
        this.firstRssi = (Integer) in.readValue(Integer.class.getClassLoader());
        Long tmpExitDate = (Long) in.readValue(Long.class.getClassLoader());
        this.exitDate = tmpExitDate == null ? null : new Date(tmpExitDate.longValue());
        this.lastRssi = (Integer) in.readValue(Integer.class.getClassLoader());
        this.distance = (Integer) in.readValue(Integer.class.getClassLoader());
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        Long tmpEntryDate = (Long) in.readValue(Long.class.getClassLoader());
        this.entryDate = tmpEntryDate == null ? null : new Date(tmpEntryDate.longValue());
        this.accuracy = (Double) in.readValue(Double.class.getClassLoader());
        this.lastRssiAtEntry = (Integer) in.readValue(Integer.class.getClassLoader());
        Long tmpLastSeenDate = (Long) in.readValue(Long.class.getClassLoader());
        this.lastSeenDate = tmpLastSeenDate == null ? null : new Date(tmpLastSeenDate.longValue());
        this.exitRssi = (Integer) in.readValue(Integer.class.getClassLoader());
        Long tmpProximityChangeTimeDate = (Long) in.readValue(Long.class.getClassLoader());
        this.proximityChangeTime = tmpProximityChangeTimeDate == null ? null : new Date(tmpProximityChangeTimeDate.longValue());
        this.txPower = (Integer) in.readValue(Integer.class.getClassLoader());
        this.proximityLevel = (Integer) in.readValue(Integer.class.getClassLoader());
        // Uses BeaconSample.CREATOR to rebuild each element, and gives null when a null array was
        // written.
        this.samples = in.createTypedArray(BeaconSample.CREATOR);
    }

}
