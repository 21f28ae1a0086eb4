package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Defines a beacon object, and is a subclass of {@link BCBeaconUpdates}.
 */
public class BCBeacon extends BCBeaconUpdates implements Parcelable {
	/**
	 * BCBeacon proximity values
	 */
	public static enum BCProximity {
		/**
		 * The order value runs from closest (0) to UNKNOWN (3), so sorting by getOrder places
		 * beacons of unknown proximity last.
		 */
		BC_PROXIMITY_IMMEDIATE("IMMEDIATE", 0),
		BC_PROXIMITY_NEAR("NEAR", 1),
		BC_PROXIMITY_FAR("FAR", 2),
		BC_PROXIMITY_UNKNOWN("UNKNOWN", 3);
		private String mDisplayName;
		private int mOrder;

		BCProximity(String displayName, int order) {
			mDisplayName = displayName;
			mOrder = order;
		}

		public final String getDisplayName() {
			return mDisplayName;
		}

		public final int getOrder() {
			return mOrder;
		}
	}

	/**
	 * Fields are volatile and read and written through synchronized accessors. Code inside the
	 * class, such as copyApiPropertiesFromBeacon and the Parcel constructor, also assigns them
	 * directly without the lock.
	 */
	private volatile String name;
	private volatile String message;
	private volatile String bluetoothAddress;
	private volatile Integer measuredPowerAt1Meter;
	private volatile String modelNumber;
	private volatile String serialNumber;
	private volatile Date createdAt;
	private volatile Date modifiedAt;
	private volatile BCBeaconRegion beaconRegion;
	private volatile BCBeaconMode beaconMode;
	private volatile BCBatteryStatus batteryStatus;
	private volatile BCMapPoint mapPoint;
	private volatile Date lastRangedAt;
	private volatile Date firstRangedAt;
	private volatile Date cachedAt;
	private volatile Date syncedAt;
	private volatile Integer rssi;
	private volatile Double accuracy; // estimated distance in meters
	private volatile BCProximity proximity;

	/**
	 * The beacon's name.
	 * 
	 * @return beacon name
	 */
	public synchronized String getName() {
		return name;
	}

	/**
	 * Sets the beacon's name.
	 * 
	 * @param name
	 */
	public synchronized void setName(final String name) {
		this.name = name;
	}

	/**
	 * The beacon's message.
	 * 
	 * @return the beacon's message property
	 */
	public synchronized String getMessage() {
		return message;
	}

	/**
	 * Sets the beacon's message.
	 * 
	 * @param message
	 */
	public synchronized void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * The Bluetooth address of the beacon. Should be treated as readonly.
	 * 
	 * @return Bluetooth address
	 */
	public synchronized String getBluetoothAddress() {
		return bluetoothAddress;
	}

	/**
	 * The Bluetooth address of the beacon. Should be treated as readonly.
	 * 
	 * @param bluetoothAddress
	 */
	public synchronized void setBluetoothAddress(final String bluetoothAddress) {
		this.bluetoothAddress = bluetoothAddress;
	}

	/**
	 * The measured RSSI at 1 meter indicated by the beacon. Should be treated as readonly.
	 * 
	 * @return Measured power at 1 meter
	 */
	public synchronized Integer getMeasuredPowerAt1Meter() {
		return measuredPowerAt1Meter;
	}

	/**
	 * The measured RSSI at 1 meter indicated by the beacon. Should be treated as readonly.
	 * 
	 * @param measuredPowerAt1Meter
	 */
	public synchronized void setMeasuredPowerAt1Meter(final Integer measuredPowerAt1Meter) {
		this.measuredPowerAt1Meter = measuredPowerAt1Meter;
	}

	/**
	 * The model of the beacon if available. Should be treated as readonly.
	 * 
	 * @return string describing model
	 */
	public synchronized String getModelNumber() {
		return modelNumber;
	}

	/**
	 * The model of the beacon if available. Should be treated as readonly.
	 * 
	 * @param modelNumber
	 */
	public synchronized void setModelNumber(final String modelNumber) {
		this.modelNumber = modelNumber;
	}

	/**
	 * The beacon's serial number string. Should be treated as readonly.
	 * 
	 * @return serial number string
	 */
	public synchronized String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * The beacon's serial number string. Should be treated as readonly.
	 * 
	 * @param serialNumber
	 */
	public synchronized void setSerialNumber(final String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * The Date the beacon was created. Should be treated as readonly.
	 * 
	 * @return Date the beacon was created
	 */
	public synchronized Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * The Date the beacon was created. Should be treated as readonly.
	 * 
	 * @param createdAt
	 */
	public synchronized void setCreatedAt(final Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * The Date the beacon was last modified. Should be treated as readonly.
	 * 
	 * @return Date the beacon was last modified
	 */
	public synchronized Date getModifiedAt() {
		return modifiedAt;
	}

	/**
	 * The Date the beacon was last modified. Should be treated as readonly.
	 * 
	 * @param modifiedAt
	 */
	public synchronized void setModifiedAt(final Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	/**
	 * The BCBeaconRegion set for the {@link BCBeacon}. Should be treated as readonly.
	 * 
	 * @return a BCBeaconRegion object
	 */
	public synchronized BCBeaconRegion getBeaconRegion() {
		return beaconRegion;
	}

	/**
	 * The BCBeaconRegion set for the {@link BCBeacon}. Should be treated as readonly.
	 * 
	 * @param beaconRegion
	 */
	public synchronized void setBeaconRegion(final BCBeaconRegion beaconRegion) {
		this.beaconRegion = beaconRegion;
	}

	/**
	 * The BCBeaconMode of the {@link BCBeacon}. Should be treated as readonly.
	 * 
	 * @return a BCBeaconMode object
	 */
	public synchronized BCBeaconMode getBeaconMode() {
		return beaconMode;
	}

	/**
	 * The BCBeaconMode of the {@link BCBeacon}. Should be treated as readonly.
	 * 
	 * @param beaconMode
	 */
	public synchronized void setBeaconMode(final BCBeaconMode beaconMode) {
		this.beaconMode = beaconMode;
	}

	/**
	 * The {@link BCBatteryStatus} of the beacon. Should be treated as readonly.
	 * 
	 * @return the {@link BCBatteryStatus} of the {@link BCBeacon}
	 */
	public synchronized BCBatteryStatus getBatteryStatus() {
		return batteryStatus;
	}

	/**
	 * Updates the {@link BCBatteryStatus} of the beacon. Should be treated as readonly.
	 * 
	 * @param batteryStatus
	 */
	public synchronized void setBatteryStatus(final BCBatteryStatus batteryStatus) {
		this.batteryStatus = batteryStatus;
	}

	/**
	 * The indoor site coordinates of the beacon. Should be treated as readonly.
	 * 
	 * @return BCMapPoint object defining location coordinates
	 */
	public synchronized BCMapPoint getMapPoint() {
		return mapPoint;
	}

	/**
	 * The indoor site coordinates of the beacon. Should be treated as readonly.
	 * 
	 * @param mapPoint
	 */
	public synchronized void setMapPoint(final BCMapPoint mapPoint) {
		this.mapPoint = mapPoint;
	}

	/**
	 * The most recent {@link Date} when this {@link BCBeacon} was ranged and updated
	 * 
	 * @return {@link Date}
	 */
	public synchronized Date getLastRangedAt() {
		return lastRangedAt;
	}

	/**
	 * Sets the most recent {@link Date} when this {@link BCBeacon} was ranged and updated
	 * 
	 * @param lastRangedAt {@link Date}
	 */
	public synchronized void setLastRangedAt(final Date lastRangedAt) {
		this.lastRangedAt = lastRangedAt;
	}

	/**
	 * The first {@link Date} when this {@link BCBeacon} was ranged and updated
	 * 
	 * @return {@link Date}
	 */
	public synchronized Date getFirstRangedAt() {
		return firstRangedAt;
	}

	/**
	 * The first {@link Date} when this {@link BCBeacon} was ranged and updated
	 * 
	 * @param firstRangedAt {@link Date}
	 */
	public synchronized void setFirstRangedAt(final Date firstRangedAt) {
		this.firstRangedAt = firstRangedAt;
	}

	/**
	 * Last {@link Date} when this {@link BCBeacon} was cached in local persistence
	 * 
	 * @return {@link Date}
	 */
	public synchronized Date getCachedAt() {
		return cachedAt;
	}

	/**
	 * Sets the last {@link Date} when this {@link BCBeacon} was cached in local persistence
	 * 
	 * @param cachedAt {@link Date}
	 */
	public synchronized void setCachedAt(final Date cachedAt) {
		this.cachedAt = cachedAt;
	}

	/**
	 * Last {@link Date} when the cloud version of this beacon was refreshed in local persistence
	 * 
	 * @return {@link Date}
	 */
	public synchronized Date getSyncedAt() {
		return syncedAt;
	}

	/**
	 * Sets the last {@link Date} when the cloud version of this beacon was refreshed in local
	 * persistence
	 * 
	 * @param syncedAt {@link Date}
	 */
	public synchronized void setSyncedAt(final Date syncedAt) {
		this.syncedAt = syncedAt;
	}

	/**
	 * Estimated distance in meters; -1 until an estimate is available
	 * 
	 * @return estimated distance in meters
	 */
	public synchronized Double getAccuracy() {
		return accuracy;
	}

	/**
	 * Sets estimated distance in meters
	 * 
	 * @param accuracy
	 */
	public synchronized void setAccuracy(final Double accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * Last recorded RSSI value for this {@link BCBeacon}
	 * 
	 * @return integer value of RSSI
	 */
	public synchronized Integer getRSSI() {
		return rssi;
	}

	/**
	 * Sets the last recorded RSSI value for this {@link BCBeacon}
	 * 
	 * @param rssi
	 */
	public synchronized void setRSSI(final Integer rssi) {
		this.rssi = rssi;
	}

	/**
	 * Proximity value (IMMEDIATE, NEAR, FAR or UNKNOWN) for this {@link BCBeacon}
	 * 
	 * @return the {@link BCProximity} of this beacon
	 */
	public synchronized BCProximity getProximity() {
		return proximity;
	}

	/**
	 * Sets the {@link BCProximity} for this {@link BCBeacon}
	 * 
	 * @param proximity enum describing user distance relative to the {@link BCBeacon}
	 */
	public synchronized void setProximity(final BCProximity proximity) {
		this.proximity = proximity;
	}

	/**
	 * New beacons start unsynced and unverified, with an empty thread-safe ad data map. Accuracy
	 * starts at -1.0, which marks a distance not yet estimated.
	 */
	public BCBeacon() {
		super();
		this.valteNorAdData = new ConcurrentHashMap<String, String>();
		this.syncStatus = BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED;
		this.verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;
		this.accuracy = -1.0;
	}

	/**
	 * Copy a beacon to a new beacon instance
	 * 
	 * @return a copy of the BCBeacon as a new instance
	 */
	public BCBeacon copy() {
		// Values are handed to the setters as they are, and those setters store the reference. The
		// copy therefore shares Date, region, mode, battery status and map point objects with this
		// beacon. The categories and custom values arrays are cloned, which copies the array but
		// not the elements in it.
		BCBeacon beacon = new BCBeacon();

		beacon.setBeaconID(id);
		beacon.setName(name);
		beacon.setMessage(message);
		beacon.setTeamID(teamID);
		beacon.setSiteID(siteID);
		beacon.setSiteName(siteName);
		beacon.setBluetoothAddress(bluetoothAddress);

		beacon.setMeasuredPowerAt1Meter(measuredPowerAt1Meter);

		beacon.setFirmwareVersion(firmwareVersion);
		beacon.setLatestFirmwareVersion(latestFirmwareVersion);
		beacon.setModelNumber(modelNumber);
		beacon.setSerialNumber(serialNumber);
		beacon.setUpgradableOTA(upgradableOTA);
		beacon.setVersion(version);
		beacon.setPendingVersion(pendingVersion);

		beacon.setCreatedAt(createdAt);
		beacon.setModifiedAt(modifiedAt);

		beacon.setBeaconRegion(beaconRegion);
		beacon.setBeaconMode(beaconMode);
		beacon.setBatteryStatus(batteryStatus);

		beacon.setBeaconLoudness(beaconLoudness);
		beacon.setTargetSpeed(targetSpeed);

		beacon.setMapPoint(mapPoint);
		// A null array is left unset on the copy instead of calling clone on null.
		if (categories != null) {
			beacon.setCategories(categories.clone());
		}
		if (customValues != null) {
			beacon.setCustomValues(customValues.clone());
		}

		// Scanning additions
		beacon.setPeripheralIdentifier(peripheralIdentifier);
		beacon.setFirstDiscoveredAt(firstDiscoveredAt);
		beacon.setLastDiscoveredAt(lastDiscoveredAt);
		beacon.setValteNorAdData(valteNorAdData);
		beacon.setProximityUUIDString(proximityUUID);
		beacon.setMajor(major);
		beacon.setMinor(minor);
		beacon.setLastRangedAt(lastRangedAt);
		beacon.setFirstRangedAt(firstRangedAt);

		// beacon cached, synced At...
		beacon.setCachedAt(cachedAt);
		beacon.setSyncedAt(syncedAt);

		beacon.setSyncStatus(syncStatus);

		beacon.setAccuracy(accuracy);
		beacon.setRSSI(rssi);
		beacon.setProximity(proximity);

		// Verification
		beacon.setVerifiedAt(verifiedAt);
		beacon.setVerificationStatus(verificationStatus);

		return beacon;
	}

	/**
	 * Part of the keeping beacons in sync logic. This method copies the BCBeacon properties that
	 * are from
	 * the Cloud and should overwrite what is currently stored in the Application's BCBeacon list
	 *
	 * @param beacon {@link BCBeacon}
	 */
	public void copyApiPropertiesFromBeacon(BCBeacon beacon) {

		// Not synchronized, and it assigns fields directly instead of through the synchronized
		// setters, so a concurrent reader can see some fields updated and others not yet. The id
		// is taken from the source even when blank. Only a non-blank id stamps syncedAt with the
		// current time and marks the beacon synced. Otherwise syncedAt and syncStatus keep their
		// previous values.
		id = beacon.getBeaconID();
		// Only a beacon that has an id is marked as synced
		if (!BCAccountManagerHelper.isBlank(id)) {
			syncedAt = new Date();
			syncStatus = BCSyncStatus.BC_SYNC_STATUS_SYNCED;
		}

		/*
		 * These properties come from the Cloud and should overwrite properties currently in the
		 * beacon - if any exist.
		 */
		name = beacon.getName();
		message = beacon.getMessage();
		siteID = beacon.getSiteID();
		teamID = beacon.getTeamID();
		siteName = beacon.getSiteName();

		createdAt = beacon.getCreatedAt();
		modifiedAt = beacon.getModifiedAt();
		batteryStatus = beacon.getBatteryStatus();
		beaconLoudness = beacon.getBeaconLoudness();
		targetSpeed = beacon.getTargetSpeed();
		beaconMode = beacon.getBeaconMode();
		beaconRegion = beacon.getBeaconRegion();
		categories = beacon.getCategories();
		customValues = beacon.getCustomValues();
		mapPoint = beacon.getMapPoint();

		bluetoothAddress = beacon.getBluetoothAddress();

		version = beacon.getVersion();
		pendingVersion = beacon.getPendingVersion();

		measuredPowerAt1Meter = beacon.getMeasuredPowerAt1Meter();
		firmwareVersion = beacon.getFirmwareVersion();
		latestFirmwareVersion = beacon.getLatestFirmwareVersion();
		modelNumber = beacon.getModelNumber();
		serialNumber = beacon.getSerialNumber();

		upgradableOTA = beacon.getUpgradableOTA();

		proximityUUID = beacon.getProximityUUIDString();
		major = beacon.getMajor();
		minor = beacon.getMinor();
		/*
		 * Properties tracked only within the application (peripheralIdentifier, discovery and
		 * ranging dates, cachedAt, accuracy, rssi, proximity) are not overwritten.
		 */
	}

	/**
	 * Matches enum constant names, not display names. "BC_PROXIMITY_NEAR" gives NEAR, but "NEAR"
	 * gives UNKNOWN, as does any other unmatched string. A null argument throws
	 * NullPointerException.
	 */
	public synchronized static BCProximity getProximityFromString(final String proximityString) {
		if (proximityString.equals("BC_PROXIMITY_IMMEDIATE")) {
			return BCProximity.BC_PROXIMITY_IMMEDIATE;
		} else if (proximityString.equals("BC_PROXIMITY_NEAR")) {
			return BCProximity.BC_PROXIMITY_NEAR;
		} else if (proximityString.equals("BC_PROXIMITY_FAR")) {
			return BCProximity.BC_PROXIMITY_FAR;
		} else {
			return BCProximity.BC_PROXIMITY_UNKNOWN;
		}
	}

	/**
	 * True only for BC_SYNC_STATUS_SYNCED. Every other status, and null, gives false.
	 */
	public synchronized boolean isSynced() {
		boolean isSynced = false;
		if (syncStatus == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
			isSynced = true;
		}
		return isSynced;
	}

	/**
	 * 
	 * @return the iBeacon key built from the proximity UUID, major and minor
	 */
	public synchronized String getIBeaconKey() {
		// The key depends only on the proximity UUID, major and minor, not on the id that equals
		// compares.
		return BCAccountManagerHelper.formatIdentifier(proximityUUID, major, minor);
	}

	/**
	 * Two beacons are equal when their ids are equal, whatever their other fields hold. All
	 * beacons without an id are equal to one another.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BCBeacon other = (BCBeacon) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * Hashes only the id to stay consistent with equals. For example, a null id gives 31 * 1 + 0 =
	 * 31, so every beacon without an id gets the same hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Fields are written in a fixed order that the private Parcel constructor reads back one for
	 * one. Adding, removing or moving a field here needs the same change at the same position
	 * there, or every later value is read as the wrong type.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(message);

		dest.writeString(teamID);
		dest.writeString(siteID);
		dest.writeString(siteName);

		dest.writeString(bluetoothAddress);

		dest.writeValue(measuredPowerAt1Meter);
		dest.writeString(firmwareVersion);
		dest.writeString(latestFirmwareVersion);
		dest.writeString(modelNumber);
		dest.writeString(serialNumber);

		// The boolean is stored as 1 or 0, and reading treats only 1 as true.
		dest.writeInt(upgradableOTA ? 1 : 0);

		dest.writeString(version);
		dest.writeString(pendingVersion);

		// Dates travel as epoch milliseconds boxed through writeValue, so a null Date is written
		// as null and comes back as null rather than as a real time.
		dest.writeValue(createdAt == null ? null : createdAt.getTime());
		dest.writeValue(modifiedAt == null ? null : modifiedAt.getTime());

		dest.writeParcelable(beaconRegion, flags);
		dest.writeParcelable(beaconMode, flags);
		dest.writeParcelable(batteryStatus, flags);
		dest.writeParcelable(beaconLoudness, flags);
		dest.writeParcelable(targetSpeed, flags);

		dest.writeParcelable(mapPoint, flags);

		// writeTypedArray accepts a null array and createTypedArray then returns null, so absent
		// categories or custom values stay null after a round trip.
		dest.writeTypedArray(categories, flags);
		dest.writeTypedArray(customValues, flags);

		dest.writeString(peripheralIdentifier);
		dest.writeValue(firstDiscoveredAt == null ? null : firstDiscoveredAt.getTime());
		dest.writeValue(lastDiscoveredAt == null ? null : lastDiscoveredAt.getTime());

		// The ad data map is copied into a Bundle of strings and rebuilt as a new
		// ConcurrentHashMap on read, so the parceled beacon never holds the sender's map instance.
		Bundle valteNorAdDataBundle = new Bundle();
		for (final String key : valteNorAdData.keySet()) {
			valteNorAdDataBundle.putString(key, valteNorAdData.get(key));
		}
		dest.writeBundle(valteNorAdDataBundle);

		dest.writeString(proximityUUID);
		dest.writeValue(major);
		dest.writeValue(minor);

		dest.writeValue(lastRangedAt == null ? null : lastRangedAt.getTime());
		dest.writeValue(firstRangedAt == null ? null : firstRangedAt.getTime());
		dest.writeValue(cachedAt == null ? null : cachedAt.getTime());
		dest.writeValue(syncedAt == null ? null : syncedAt.getTime());
		// Enums go through writeSerializable, which also carries null, and are cast back after
		// readSerializable.
		dest.writeSerializable(syncStatus);

		dest.writeValue(accuracy);
		dest.writeValue(rssi);
		dest.writeSerializable(proximity);

		dest.writeValue(verifiedAt == null ? null : verifiedAt.getTime());
		dest.writeSerializable(verificationStatus);

	}

	/**
	 * The creator for creating {@link BCBeacon} objects from the parcel
	 */
	public static final Parcelable.Creator<BCBeacon> CREATOR = new Parcelable.Creator() {
		public BCBeacon createFromParcel(Parcel in) {
			return new BCBeacon(in);
		}

		public BCBeacon[] newArray(int size) {
			return new BCBeacon[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. This constructor does not run
	 * the public one, so every default that one sets must come from the parcel or be set here.
	 */
	private BCBeacon(final Parcel in) {
		id = in.readString();
		name = in.readString();
		message = in.readString();

		teamID = in.readString();
		siteID = in.readString();
		siteName = in.readString();

		bluetoothAddress = in.readString();
		// Boxed numbers are read with readValue, so a null written by writeValue comes back as
		// null rather than 0.
		measuredPowerAt1Meter = (Integer) in.readValue(Integer.class.getClassLoader());
		firmwareVersion = in.readString();
		latestFirmwareVersion = in.readString();
		modelNumber = in.readString();
		serialNumber = in.readString();

		upgradableOTA = in.readInt() == 1 ? true : false;

		version = in.readString();
		pendingVersion = in.readString();

		// A null value means the Date was null when written, and the field then stays null.
		Long createDate = (Long) in.readValue(Long.class.getClassLoader());
		if (createDate != null) {
			createdAt = new Date(createDate);
		}
		Long modifiedDate = (Long) in.readValue(Long.class.getClassLoader());
		if (modifiedDate != null) {
			modifiedAt = new Date(modifiedDate);
		}

		beaconRegion = in.readParcelable(BCBeaconRegion.class.getClassLoader());
		beaconMode = in.readParcelable(BCBeaconMode.class.getClassLoader());
		batteryStatus = in.readParcelable(BCBatteryStatus.class.getClassLoader());
		beaconLoudness = in.readParcelable(BCBeaconLoudness.class.getClassLoader());
		targetSpeed = in.readParcelable(BCTargetSpeed.class.getClassLoader());
		mapPoint = in.readParcelable(BCMapPoint.class.getClassLoader());

		categories = in.createTypedArray(BCCategory.CREATOR);
		customValues = in.createTypedArray(BCCustomValue.CREATOR);

		// Scanning additions
		peripheralIdentifier = in.readString();
		Long firstDiscoveredDate = (Long) in.readValue(Long.class.getClassLoader());
		if (firstDiscoveredDate != null) {
			firstDiscoveredAt = new Date(firstDiscoveredDate);
		}
		Long lastDiscoveredDate = (Long) in.readValue(Long.class.getClassLoader());
		if (lastDiscoveredDate != null) {
			lastDiscoveredAt = new Date(lastDiscoveredDate);
		}

		// A fresh map is built here because the public constructor, which normally creates it, is
		// not run for parceled beacons.
		valteNorAdData = new ConcurrentHashMap<String, String>();
		Bundle valteNorAdDataBundle = in.readBundle();
		for (final String key : valteNorAdDataBundle.keySet()) {
			valteNorAdData.put(key, valteNorAdDataBundle.getString(key));
		}

		proximityUUID = in.readString();

		major = (Integer) in.readValue(Integer.class.getClassLoader());
		minor = (Integer) in.readValue(Integer.class.getClassLoader());

		Long lastRangedDate = (Long) in.readValue(Long.class.getClassLoader());
		if (lastRangedDate != null) {
			lastRangedAt = new Date(lastRangedDate);
		}
		Long firstRangedDate = (Long) in.readValue(Long.class.getClassLoader());
		if (firstRangedDate != null) {
			firstRangedAt = new Date(firstRangedDate);
		}

		// beacon cached, synced At...
		Long cachedDate = (Long) in.readValue(Long.class.getClassLoader());
		if (cachedDate != null) {
			cachedAt = new Date(cachedDate);
		}
		Long syncedDate = (Long) in.readValue(Long.class.getClassLoader());
		if (syncedDate != null) {
			syncedAt = new Date(syncedDate);
		}
		syncStatus = (BCSyncStatus) in.readSerializable();

		// Accuracy is restored as written, so a parceled beacon keeps -1.0 only if the sender
		// still had it.
		accuracy = (Double) in.readValue(Double.class.getClassLoader());
		rssi = (Integer) in.readValue(Integer.class.getClassLoader());
		proximity = (BCProximity) in.readSerializable();

		// Verification
		Long verifiedDate = (Long) in.readValue(Long.class.getClassLoader());
		if (verifiedDate != null) {
			verifiedAt = new Date(verifiedDate);
		}
		verificationStatus = (BCVerificationStatus) in.readSerializable();
	}
}
