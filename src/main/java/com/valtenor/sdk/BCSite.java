/*
 * Holds one site's descriptive data: name, team, beacon count, access type, site type, timestamps,
 * greeting, address and maps. It builds on the id, team id, cache fields and fetch operations
 * inherited from BCSiteApi. copy() builds an independent instance with its arrays duplicated.
 * copyApiPropertiesFromSite merges the server-facing fields from another site and stamps the sync
 * time. equals and hashCode both rest on the id alone. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order so that instances survive being passed
 * between Android components.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Only the id, team id and cache fields live in BCSiteApi; every other site field is declared here
 * with a plain getter and setter.
 */
public class BCSite extends BCSiteApi implements Parcelable {

    public enum BCSiteState {
        BC_SITE_STATE_UNKNOWN,
        BC_SITE_STATE_INSIDE,
        BC_SITE_STATE_OUTSIDE
    }

    // The name of this site
    public String getName() {
        return name;
    }

    public void setName(String value) { this.name = value; }
    private String name;

    // The name of the team this site is tied to
    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String value) { this.teamName = value; }
    private String teamName;

    // The number of Beacons associated with this site
    public int getBeaconCount() {
        return beaconCount;
    }

    public void setBeaconCount(int value) { this.beaconCount = value; }
    /**
     * A site made with the no-argument constructor reports zero beacons until a setter, copy or
     * merge supplies a count.
     */
    private int beaconCount = 0;

    // The Site’s access type
    public BCSiteAccessType getSiteAccessType() {
        return siteAccessType;
    }

    public void setSiteAccessType(BCSiteAccessType value) { this.siteAccessType = value; }
    private BCSiteAccessType siteAccessType;

    // The Site's Type
    public BCSiteType getSiteType() {
        return siteType;
    }

    public void setSiteType(BCSiteType value) { this.siteType = value; }
    private BCSiteType siteType;

    // The timestamp of this site’s creation date
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date value) { this.createdAt = value; }
    private Date createdAt;

    // The timestamp of this site’s most recent modification
    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date value) { this.modifiedAt = value; }
    private Date modifiedAt;

    // The timestamp of this site’s most recent synchronization
    public Date getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(Date value) { this.syncedAt = value; }
    private Date syncedAt;

    // The timestamp of this site’s most recent caching
    public Date getCachedAt() {
        return cachedAt;
    }

    public void setCachedAt(Date value) { this.cachedAt = value; }
    private Date cachedAt;

    // A greeting for this site
    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String value) { this.greeting = value; }
    private String greeting;

    // The physical address of this site
    public BCAddress getAddress() {
        return address;
    }

    public void setAddress(BCAddress value) { this.address = value; }
    private BCAddress address;

    // An array containing this site’s configured Maps
    public BCMap[] getMaps() {
        return maps;
    }

    public void setMaps(BCMap[] value) { this.maps = value; }
    private BCMap[] maps;

    /**
     * Builds a new site field by field, including the inherited id, team id and cache fields.
     * Dates, address and enum-like types are shared references, so mutating a shared Date changes
     * both sites. The three arrays are cloned, which is shallow: the copy can swap elements
     * without touching this site, but the element objects are shared. The callback and in-flight
     * flags from BCSiteApi are not copied, so the copy starts with none.
     */
    public BCSite copy() {
        BCSite objCopy = new BCSite();
        objCopy.setSiteID(this.id);
        objCopy.setName(this.name);
        objCopy.setTeamID(this.teamID);
        objCopy.setTeamName(this.teamName);
        objCopy.setBeaconCount(this.beaconCount);
        objCopy.setSiteAccessType(this.siteAccessType);
        objCopy.setSiteType(this.siteType);
        objCopy.setCreatedAt(this.createdAt);
        objCopy.setModifiedAt(this.modifiedAt);
        objCopy.setSyncedAt(this.syncedAt);
        objCopy.setCachedAt(this.cachedAt);
        objCopy.setGreeting(this.greeting);
        objCopy.setAddress(this.address);

        // A null array is left unset, so it stays null in the copy rather than becoming empty.
        if (this.maps != null) {
            objCopy.setMaps(this.maps.clone());
        }

        objCopy.setCachedCategoriesAt(this.cachedCategoriesAt);

        if (this.cachedCategories != null) {
            objCopy.setCachedCategories(this.cachedCategories.clone());
        }

        if (customValues != null) {
            objCopy.setCustomValues(customValues.clone());
        }

        objCopy.setCachedBeaconsAt(this.cachedBeaconsAt);
        objCopy.setNumberOfBeaconsCached(this.mNumberOfBeaconsCached);

        return objCopy;
    }

    /**
     * Overwrites this site's server-facing fields with those of another site, taking arrays and
     * objects by reference. teamName, siteType, cachedAt and the category and beacon cache fields
     * keep their current values.
     */
    public void copyApiPropertiesFromSite(BCSite site) {
        this.id = site.getSiteID();

        // syncedAt becomes the current time only when the copied id is not blank. For a blank id,
        // syncedAt keeps whatever value it had before.
        if (!BCAccountManagerHelper.isBlank(this.id)) {
            this.syncedAt = new Date();
        }

        this.name = site.getName();
        this.teamID = site.getTeamID();
        this.beaconCount = site.getBeaconCount();
        this.createdAt = site.getCreatedAt();
        this.modifiedAt = site.getModifiedAt();
        this.address = site.getAddress();
        this.siteAccessType = site.getSiteAccessType();
        this.greeting = site.getGreeting();
        this.maps = site.getMaps();
        this.customValues = site.getCustomValues();
    }

    public BCSite() {
        super();
    }

    /**
     * True once syncedAt holds any value, whether from copyApiPropertiesFromSite, a setter, copy()
     * or the Parcel constructor.
     */
    public boolean isSynced() {
        return (this.syncedAt != null);
    }

    /**
     * The location comes from the address; a site without an address yields null.
     */
    public Location getLocation() {
        if (this.address != null) {
            return this.address.getLocation();
        }
        return null;
    }

    public String description() {
        return this.name;
    }

    /**
     * Equality uses only the id. Two sites with the same id but different names are equal, and two
     * sites whose ids are both null are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BCSite site = (BCSite) o;

        if (id == null ? site.id != null : !id.equals(site.id)) return false;

        return true;
    }

    /**
     * Derived from the id only, which matches equals. An id whose hashCode is 100 gives 131, and a
     * null id gives 31.
     */
    @Override
    public int hashCode() {
        int result = id == null ? 0 : id.hashCode();
        result = result + 31;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the private Parcel constructor; adding a
     * field means changing both. Dates go out as boxed millisecond Longs through writeValue so a
     * null date is read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.teamID);
        dest.writeString(this.teamName);
        dest.writeInt(this.beaconCount);
        dest.writeParcelable(this.siteAccessType, flags);
        dest.writeParcelable(this.siteType, flags);
        dest.writeValue(this.createdAt == null ? null : this.createdAt.getTime());
        dest.writeValue(this.modifiedAt == null ? null : this.modifiedAt.getTime());
        dest.writeValue(this.syncedAt == null ? null : this.syncedAt.getTime());
        dest.writeValue(this.cachedAt == null ? null : this.cachedAt.getTime());
        dest.writeString(this.greeting);
        dest.writeParcelable(this.address, flags);
        // writeTypedArray accepts a null array, and createTypedArray on the reading side returns
        // null for it.
        dest.writeTypedArray(this.maps, flags);
        // The beacon cache count and timestamps travel with the site, so the receiving component
        // keeps the cache state; the callback and operation flags are not written.
        dest.writeInt(this.mNumberOfBeaconsCached);
        dest.writeValue(this.cachedBeaconsAt == null ? null : this.cachedBeaconsAt.getTime());
        dest.writeTypedArray(this.cachedCategories, flags);
        dest.writeValue(this.cachedCategoriesAt == null ? null : this.cachedCategoriesAt.getTime());
        dest.writeTypedArray(this.customValues, flags);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    private BCSite(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.teamID = in.readString();
        this.teamName = in.readString();
        this.beaconCount = in.readInt();
        this.siteAccessType = in.readParcelable(BCSiteAccessType.class.getClassLoader());
        this.siteType = in.readParcelable(BCSiteType.class.getClassLoader());

        // readValue returns the boxed Long or null, matching what writeValue received.
        Long tmpCreatedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.createdAt = tmpCreatedAt == null ? null : new Date(tmpCreatedAt);

        Long tmpModifiedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.modifiedAt = tmpModifiedAt == null ? null : new Date(tmpModifiedAt);

        Long tmpSyncedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.syncedAt = tmpSyncedAt == null ? null : new Date(tmpSyncedAt);

        Long tmpCachedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.cachedAt = tmpCachedAt == null ? null : new Date(tmpCachedAt);

        this.greeting = in.readString();
        this.address = in.readParcelable(BCAddress.class.getClassLoader());
        this.maps = in.createTypedArray(BCMap.CREATOR);
        this.mNumberOfBeaconsCached = in.readInt();

        Long tmpCachedBeaconsAt = (Long) in.readValue(Long.class.getClassLoader());
        this.cachedBeaconsAt = tmpCachedBeaconsAt == null ? null : new Date(tmpCachedBeaconsAt);

        this.cachedCategories = in.createTypedArray(BCCategory.CREATOR);

        Long tmpCachedCategoriesAt = (Long) in.readValue(Long.class.getClassLoader());
        this.cachedCategoriesAt = tmpCachedCategoriesAt == null ? null : new Date(tmpCachedCategoriesAt);

        this.customValues = in.createTypedArray(BCCustomValue.CREATOR);
    }

    /**
     * Android uses this to rebuild sites from a Parcel and to allocate typed arrays of them.
     */
    public static final Creator<BCSite> CREATOR = new Creator<BCSite>() {
        @Override
        public BCSite createFromParcel(Parcel source) {
            return new BCSite(source);
        }

        @Override
        public BCSite[] newArray(int size) {
            return new BCSite[size];
        }
    };
}
