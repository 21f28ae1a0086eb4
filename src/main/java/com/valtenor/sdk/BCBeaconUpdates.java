package com.valtenor.sdk;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Holds the information gathered about a beacon: its identifiers and settings, its firmware and
 * software versions, and the fields parsed from its ValteNor advertisement data. The advertisement
 * data is also used to verify the beacon and to decide whether it needs an update.
 */
public class BCBeaconUpdates extends BCBeaconApi {

    // region Constants
    public static final int BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS = 61 * 1_000;
    /**
     * Fraction of the 15-bit range (32767) that the sequence number may move between two updates.
     * See setValteNorAdData.
     */
    public static final float BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY = 0.001f;

    /**
     * Compared with the advertised firmware version through compareVersions. 0.0.2 gates version
     * updates.
     */
    public static final String BC_FIRMWARE_VERSION_002 = "0.0.2";

    /**
     * Thresholds: 0.1.0 and 0.2.0 gate sphynx mode, 0.1.1 the identity checks, 0.2.0 opcode
     * control and version-in-ad, and 0.3.0 OTA upgrades.
     */
    public static final String BC_FIRMWARE_VERSION_010 = "0.1.0";
    public static final String BC_FIRMWARE_VERSION_011 = "0.1.1";
    public static final String BC_FIRMWARE_VERSION_020 = "0.2.0";
    public static final String BC_FIRMWARE_VERSION_030 = "0.3.0";
    public static final String BC_FIRMWARE_VERSION_031 = "0.3.1";

    /**
     * Keys into valteNorAdData. All values are strings, and numeric ones are parsed with
     * Integer.parseInt when read.
     */
    public static final String BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY = "BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY";
    public static final String BC_ADVERTISEMENT_DATA_TX_POWER_LEVEL_KEY = "BC_ADVERTISEMENT_DATA_TX_POWER_LEVEL_KEY";
    public static final String BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY";
    public static final String BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY = "BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MAJOR_KEY = "BC_ADVERTISEMENT_DATA_MAJOR_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MINOR_KEY = "BC_ADVERTISEMENT_DATA_MINOR_KEY";
    public static final String BC_ADVERTISEMENT_DATA_SEQUENCE_NUMBER_KEY = "BC_ADVERTISEMENT_DATA_SEQUENCE_NUMBER_KEY";
    public static final String BC_ADVERTISEMENT_DATA_PROXIMITY_UUID_STRING_KEY = "BC_ADVERTISEMENT_DATA_PROXIMITY_UUID_STRING_KEY";
    public static final String BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY = "BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MODEL_NUMBER_KEY = "BC_ADVERTISEMENT_DATA_MODEL_NUMBER_KEY";
    public static final String BC_ADVERTISEMENT_DATA_VERSION_KEY = "BC_ADVERTISEMENT_DATA_VERSION_KEY";
    public static final String BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY = "BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY";
    public static final String BC_ADVERTISEMENT_DATA_BEACON_MODE_ID_KEY = "BC_ADVERTISEMENT_DATA_BEACON_MODE_ID_KEY";
    public static final String BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_1_METER_KEY = "BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_1_METER_KEY";
    public static final String BC_ADVERTISEMENT_DATA_AD_TYPE_KEY = "BC_ADVERTISEMENT_DATA_AD_TYPE_KEY";
    // endregion

    // region Public Enumerations

    public enum BCAvailabilityStatus {
        /**
         * NOT_DETERMINED is returned until the beacon is discovered and, for most features,
         * synced.
         */
        BC_AVAILABILITY_STATUS_NOT_DETERMINED,
        BC_AVAILABILITY_STATUS_NOT_AVAILABLE,
        BC_AVAILABILITY_STATUS_AVAILABLE
    }

    /**
     * Describes whether and how the beacon was verified.
     */
    public enum BCVerificationStatus {
        /**
         * The beacon has not been verified yet.
         */
        BC_VERIFICATION_STATUS_NOT_VERIFIED("Not Verified"),

        /**
         * An attack was detected from the beacon's advertisement data.
         */
        BC_VERIFICATION_STATUS_DETECTED_ATTACK("Detected Attack"),

        /**
         * The beacon was verified via an iBeacon ad.
         */
        BC_VERIFICATION_STATUS_VERIFIED_VIA_IBEACON_AD("Verified via iBeacon AD"),

        /**
         * The beacon was verified via a secure ad.
         */
        BC_VERIFICATION_STATUS_VERIFIED_VIA_SECURE_AD("Verified via Secure AD");

        private String displayName;

        BCVerificationStatus(String _displayName) {
            displayName = _displayName;
        }

        public final String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Only SECURE_1 gets sequence-number checks. IBEACON_2 and IBEACON_3 verify at once, and other
     * types leave the verification status unchanged.
     */
    public enum BCBeaconAdType {
        BC_BEACON_AD_TYPE_UNKNOWN,
        BC_BEACON_AD_TYPE_SPHYNX_1,
        BC_BEACON_AD_TYPE_IBEACON_2,
        BC_BEACON_AD_TYPE_IBEACON_3,
        BC_BEACON_AD_TYPE_SECURE_1

    }

    /**
     * Describes the beacon and cloud synchronization status.
     */
    public enum BCSyncStatus {
        /**
         * The beacon is not synced.
         */
        BC_SYNC_STATUS_NOT_SYNCED("Not Synced"),

        /**
         * The beacon will not be synced.
         */
        BC_SYNC_STATUS_WILL_NOT_SYNC("Will Not Sync"),

        /**
         * The beacon is synced.
         */
        BC_SYNC_STATUS_SYNCED("Synced"),

        /**
         * The beacon was restored.
         */
        BC_SYNC_STATUS_RESTORED("Restored");

        private String displayName;

        BCSyncStatus(String _displayName) {
            displayName = _displayName;
        }

        public final String getDisplayName() {
            return displayName;
        }
    }
    // endregion

    // region Protected Members
    protected volatile String latestFirmwareVersion;
    protected volatile String firmwareVersion;
    protected volatile String version;
    protected volatile String peripheralIdentifier;
    protected volatile Integer major;
    protected volatile Integer minor;
    protected volatile Map<String, String> valteNorAdData;
    protected volatile BCSyncStatus syncStatus;
    protected volatile boolean upgradableOTA;
    protected volatile Date firstDiscoveredAt;
    protected volatile Date lastDiscoveredAt;
    protected volatile String proximityUUID;
    protected volatile BCBeaconLoudness beaconLoudness;
    protected volatile BCTargetSpeed targetSpeed;
    protected volatile Date sequenceNumberChangedAt;
    protected volatile Date verifiedAt;
    protected volatile BCVerificationStatus verificationStatus;
    protected volatile String pendingVersion;
    private BCAvailabilityStatus mVersionUpdateAvailabilityStatus;
    private BCAvailabilityStatus mOpcodeControlAvailabilityStatus;
    private BCAvailabilityStatus mSphynxModeAvailabilityStatus;
    private BCAvailabilityStatus mFirmwareUpgradeAvailabilityStatus;
    // endregion

    // region Public Properties

    /**
     * @return String The proximity UUID that the beacon is broadcasting.
     */
    synchronized public String getProximityUUIDString() {
        return this.proximityUUID;
    }

    synchronized public void setProximityUUIDString(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

    synchronized public Integer getMajor() {
        return this.major;
    }

    synchronized public void setMajor(Integer major) {
        this.major = major;
    }

    synchronized public Integer getMinor() {
        return this.minor;
    }

    synchronized public void setMinor(Integer minor) {
        this.minor = minor;
    }

    synchronized public BCBeaconLoudness getBeaconLoudness() {
        return this.beaconLoudness;
    }

    synchronized public void setBeaconLoudness(BCBeaconLoudness beaconLoudness) {
        this.beaconLoudness = beaconLoudness;
    }

    synchronized public BCTargetSpeed getTargetSpeed() {
        return this.targetSpeed;
    }

    synchronized public void setTargetSpeed(BCTargetSpeed targetSpeed) {
        this.targetSpeed = targetSpeed;
    }

    synchronized public String getLatestFirmwareVersion() {
        return this.latestFirmwareVersion;
    }

    synchronized public void setLatestFirmwareVersion(String latestFirmwareVersion) {
        this.latestFirmwareVersion = latestFirmwareVersion;
    }

    synchronized public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    synchronized public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * The beacon software version.
     *
     * @return String The version
     */
    synchronized public String getVersion() {
        return this.version;
    }

    synchronized public void setVersion(String version) {
        this.version = version;
    }

    synchronized public String getPeripheralIdentifier() {
        return this.peripheralIdentifier;
    }

    synchronized public void setPeripheralIdentifier(String peripheralIdentifier) {
        this.peripheralIdentifier = peripheralIdentifier;
    }

    synchronized public BCBeaconUpdates.BCSyncStatus getSyncStatus() {
        return this.syncStatus;
    }

    synchronized public void setSyncStatus(BCBeaconUpdates.BCSyncStatus sync) {
        this.syncStatus = sync;
    }

    synchronized public boolean getUpgradableOTA() {
        return this.upgradableOTA;
    }

    synchronized public void setUpgradableOTA(boolean upgradableOTA) {
        this.upgradableOTA = upgradableOTA;
    }

    synchronized public Date getFirstDiscoveredAt() {
        return this.firstDiscoveredAt;
    }

    synchronized public void setFirstDiscoveredAt(Date firstDiscoveredAt) {
        this.firstDiscoveredAt = firstDiscoveredAt;
    }

    synchronized public Date getLastDiscoveredAt() {
        return this.lastDiscoveredAt;
    }

    synchronized public void setLastDiscoveredAt(Date lastDiscoveredAt) {
        this.lastDiscoveredAt = lastDiscoveredAt;
    }

    synchronized public Date getVerifiedAt() {
        return this.verifiedAt;
    }

    synchronized public void setVerifiedAt(Date verifiedAt) {
        this.verifiedAt = verifiedAt;
    }

    synchronized public BCBeaconUpdates.BCVerificationStatus getVerificationStatus() {
        return this.verificationStatus;
    }

    synchronized public void setVerificationStatus(BCBeaconUpdates.BCVerificationStatus verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    /**
     * Stores beacon advertisement data fields.
     *
     * @return Map<String, String> The beacon ad data
     */
    synchronized public Map<String, String> getValteNorAdData() {
        // Returns the stored map itself, so changes made through it bypass this object's lock.
        return this.valteNorAdData;
    }

    /**
     * Merges the given fields into the stored ad data and updates the verification status from the
     * ad type and the change of the sequence number.
     */
    synchronized public void setValteNorAdData(Map<String, String> valteNorAdData) {
        // The previous sequence number must be read before the merge below, because the merge
        // overwrites the stored value under the same key.
        Integer previousSequenceNumber = null;
        if (this.valteNorAdData != null && this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_SEQUENCE_NUMBER_KEY) != null) {
            // Integer.parseInt throws NumberFormatException if the stored value is not a decimal
            // integer.
            previousSequenceNumber = Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_SEQUENCE_NUMBER_KEY));
        }

        if (valteNorAdData != null) {
            // Merge, not replace. Keys absent from the new map keep their old values, so a field
            // seen once stays until the ad data is cleared; cleared ad data starts a new map.
            if (this.valteNorAdData == null) {
                this.valteNorAdData = new ConcurrentHashMap<String, String>();
            }
            for (String key : valteNorAdData.keySet()) {
                this.valteNorAdData.put(key, valteNorAdData.get(key));
            }
        }

        // DETECTED_ATTACK is sticky. Once set, no later ad data changes the status; only
        // needsToRediscoverPeripheral resets it to NOT_VERIFIED.
        if (verificationStatus != BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK) {
            if (this.valteNorAdData == null) {
                // With no stored ad data, the change timestamp is dropped so the 61 s window
                // restarts with the next secure ad.
                sequenceNumberChangedAt = null;
            } else if (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_AD_TYPE_KEY) == null) {
                verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK;
                verifiedAt = null;
            } else {
                BCBeaconAdType adType = BCAccountManagerHelper.adTypeFromInt(Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_AD_TYPE_KEY)));
                if (adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2 || adType == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3) {
                    // iBeacon ads verify only from NOT_VERIFIED. An existing status and its
                    // verifiedAt are kept.
                    if (verificationStatus == BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED) {
                        verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_IBEACON_AD;
                        verifiedAt = new Date();
                    }
                } else if (adType == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1) {
                    if (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_SEQUENCE_NUMBER_KEY) == null) {
                        verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK;
                        verifiedAt = null;
                    } else {
                        Integer sequenceNumber = Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_SEQUENCE_NUMBER_KEY));

                        // The first secure ad starts the 61 s window. Later resets happen only
                        // when the number moves.
                        if (sequenceNumberChangedAt == null) {
                            sequenceNumberChangedAt = new Date();
                        }

                        // The first secure ad only marks the beacon verified. Sequence checks
                        // start with the next update. verifiedAt stays null here, unlike the
                        // iBeacon path.
                        if (verificationStatus == BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED) {
                            verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_SECURE_AD;
                            verifiedAt = null;
                        } else if (previousSequenceNumber != null) {
                            if (sequenceNumber.intValue() == previousSequenceNumber.intValue()) {
                                // An unchanged secure sequence number is tolerated for 61000 ms
                                // from the last recorded change. Past that, the beacon is flagged.
                                if ((new Date()).getTime() - sequenceNumberChangedAt.getTime() > BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS) {
                                    verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK;
                                    verifiedAt = null;
                                }
                            } else if (sequenceNumber > previousSequenceNumber) {
                                sequenceNumberChangedAt = new Date();
                                // A forward step may be at most 0.001 of 32767, about 32.8.
                                // Example: 100 to 132 passes (0.00098). 100 to 133 is flagged
                                // (0.00101).
                                if (((sequenceNumber - previousSequenceNumber) / 32767.0f) > BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY) {
                                    verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK;
                                    verifiedAt = null;
                                }
                            } else {
                                sequenceNumberChangedAt = new Date();
                                // A backward step counts as a wrap of the 15-bit counter only when
                                // it is nearly a full cycle. The step must be at least 32735
                                // (32767 × 0.999). Example: 32760 to 10 is a step of 32750, which
                                // gives 1 − 0.99951 = 0.00049 and passes. 100 to 90 gives 0.9997
                                // and is flagged.
                                if (1.0 - ((previousSequenceNumber - sequenceNumber) / 32767.0f) > BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY) {
                                    verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK;
                                    verifiedAt = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    synchronized public String getPendingVersion() {
        return this.pendingVersion;
    }

    synchronized public void setPendingVersion(String pendingVersion) {
        this.pendingVersion = pendingVersion;
    }

    /**
     * @return Boolean Returns <b>true</b> if the date the beacon was discovered is stored.
     */
    synchronized public boolean isDiscovered() {
        return (this.firstDiscoveredAt != null);
    }

    /**
     * The ValteNor beacon software version as described in the advertising packet, or null if not present.
     *
     * @return String Version of advertised beacon
     */
    synchronized public String getVersionFromBCAdData() {
        return (this.valteNorAdData != null ? this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_VERSION_KEY) : null);
    }

    /**
     * @return BCBeaconAdType Type of advertised beacon
     */
    synchronized public BCBeaconUpdates.BCBeaconAdType getAdTypeFromBCAdData() {
        // Returns null with no ad data, but UNKNOWN when ad data exists without an ad type.
        return (this.valteNorAdData != null ? (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_AD_TYPE_KEY) != null ? BCAccountManagerHelper.adTypeFromInt(Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_AD_TYPE_KEY))) : BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN) : null);
    }

    /**
     * @return Integer Battery level as described in the advertising packet
     */
    synchronized public Integer getBatteryLevelFromBCAdData() {
        // Null when there is no ad data or no such key. Throws NumberFormatException on a
        // non-numeric value. The same holds for the other integer getters below.
        return (this.valteNorAdData != null ? (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY) != null ? Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_BATTERY_LEVEL_KEY)) : null) : null);
    }

    /**
     * @return Integer TX power level as described in the advertising packet
     */
    synchronized public Integer getTXPowerLevelFromBCAdData() {
        return (this.valteNorAdData != null ? (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_TX_POWER_LEVEL_KEY) != null ? Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_TX_POWER_LEVEL_KEY)) : null) : null);
    }

    /**
     * Measured power at 1 meter.
     *
     * @return Integer Measured power
     */
    synchronized public Integer getMeasuredPowerAt1MeterFromBCAdData() {
        return (this.valteNorAdData != null ? (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_1_METER_KEY) != null ? Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_MEASURED_POWER_AT_1_METER_KEY)) : null) : null);
    }

    /**
     * The beacon firmware version string as described in the advertising packet.
     *
     * @return String Version of advertised beacon
     */
    synchronized public String getFirmwareVersionFromBCAdData() {
        return (this.valteNorAdData != null ? this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY) : null);
    }

    /**
     * The beacon model number as described in the advertising packet.
     *
     * @return String model number
     */
    synchronized public String getModelNumberFromBCAdData() {
        return (this.valteNorAdData != null ? this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_MODEL_NUMBER_KEY) : null);
    }

    /**
     * The target speed as described in the advertising packet.
     *
     * @return Integer Target speed in milliseconds
     */
    synchronized public Integer getTargetSpeedInMillisecondsFromBCAdData() {
        return (this.valteNorAdData != null ? (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY) != null ? Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY)) : null) : null);
    }

    /**
     * The loudness level as described in the advertising packet.
     *
     * @return Integer Loudness level
     */
    synchronized public Integer getBeaconLoudnessLevelFromBCAdData() {
        return (this.valteNorAdData != null ? (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY) != null ? Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_BEACON_LOUDNESS_LEVEL_KEY)) : null) : null);
    }

    /**
     * The major identifier as described in the advertising packet.
     *
     * @return Integer Major identifier
     */
    synchronized public Integer getMajorFromBCAdData() {
        return (this.valteNorAdData != null ? (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_MAJOR_KEY) != null ? Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_MAJOR_KEY)) : null) : null);
    }

    /**
     * The minor identifier as described in the advertising packet.
     *
     * @return Integer Minor identifier
     */
    synchronized public Integer getMinorFromBCAdData() {
        return (this.valteNorAdData != null ? (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_MINOR_KEY) != null ? Integer.parseInt(this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_MINOR_KEY)) : null) : null);
    }

    /**
     * The proximity UUID as described in the advertising packet.
     *
     * @return String Proximity UUID
     */
    synchronized public String getProximityUUIDStringFromBCAdData() {
        return (this.valteNorAdData != null ? this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_PROXIMITY_UUID_STRING_KEY) : null);
    }

    /**
     * The beacon bluetooth device address as described in the advertising packet.
     *
     * @return String Bluetooth address
     */
    synchronized public String getBluetoothAddressFromBCAdData() {
        return (this.valteNorAdData != null ? (this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY)) : null);
    }

    /**
     * A beacon reports should update if it needs to update its version, firmware version, or loudness and speed data.
     *
     * @return Boolean Returns <b>true</b> if beacon needs to update
     */
    public boolean shouldUpdate() {
        // Short-circuits, so the firmware check runs only when no version update is found. Passing
        // false enables the full set of field comparisons.
        return (this.shouldUpdateVersionCrowdSourced(false) ||
                this.shouldUpgradeFirmware());
    }

    // endregion

    // region Private Methods

    private boolean shouldUpdateVersionCrowdSourced(boolean isCrowdSourced) {
        // A pending version always counts as an update, before any field is compared.
        if (getVersionUpdateAvailabilityStatus() == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {

            if (this.pendingVersion != null) {
                return true; // an update is pending
            }

            // From firmware 0.2.0 the ad carries the software version, so only that is compared.
            if (this.isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_020)) {
                String versionFromAdData = this.getVersionFromBCAdData();

                if (versionFromAdData != null) {
                    // Compared as doubles, so "1.0" and "1.00" are equal. A value with two dots,
                    // such as "1.2.3", throws NumberFormatException.
                    if (Double.parseDouble(this.version) != Double.parseDouble(versionFromAdData)) {
                        return true;
                    }
                }
            } else if (!isCrowdSourced) {
                // Below 0.2.0 any ad type other than IBEACON_2, including UNKNOWN, means an update
                // is needed.
                if (this.getAdTypeFromBCAdData() != BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2) {
                    return true;
                }

                // Major, minor and UUID are advertised only from firmware 0.1.1.
                if (this.isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_011)) {
                    Integer major = this.getMajorFromBCAdData();
                    // Each comparison is skipped when either side is null, so a missing value
                    // never forces an update.
                    if (major != null && this.major != null) {
                        if (!this.major.equals(major)) {
                            return true;
                        }
                    }

                    Integer minor = this.getMinorFromBCAdData();
                    if (minor != null && this.minor != null) {
                        if (!this.minor.equals(minor)) {
                            return true;
                        }
                    }

                    String proximityUUIDString = this.getProximityUUIDStringFromBCAdData();
                    if (proximityUUIDString != null && this.proximityUUID != null) {
                        // UUIDs are compared case-insensitively.
                        if (!this.proximityUUID.equalsIgnoreCase(proximityUUIDString)) {
                            return true;
                        }
                    }
                }

                Integer beaconLoudnessLevel = this.getBeaconLoudnessLevelFromBCAdData();
                if (beaconLoudnessLevel != null && this.beaconLoudness != null) {
                    if (this.beaconLoudness.getLevel() != beaconLoudnessLevel) {
                        return true;
                    }
                }

                Integer targetSpeed = this.getTargetSpeedInMillisecondsFromBCAdData();
                if (targetSpeed != null && this.targetSpeed != null) {
                    if (this.targetSpeed.getMilliseconds() != targetSpeed) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean shouldUpgradeFirmware() {
        // Requires OTA availability and a non-blank target version. A blank advertised firmware
        // version means no upgrade.
        if (getFirmwareUpgradeAvailabilityStatus() == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE && !BCAccountManagerHelper.isBlank(this.latestFirmwareVersion)) {
            String firmwareVersionFromBCAdData = this.getFirmwareVersionFromBCAdData();

            if (!BCAccountManagerHelper.isBlank(firmwareVersionFromBCAdData)) {
                // An advertised firmware version that differs from the latest, ignoring case,
                // always means an upgrade.
                if (!this.latestFirmwareVersion.equalsIgnoreCase(firmwareVersionFromBCAdData)) {
                    return true;
                } else if (BCAccountManagerHelper.isBlank(this.firmwareVersion) && this.pendingVersion == null) {
                    return true;
                } else if (!this.latestFirmwareVersion.equalsIgnoreCase(this.firmwareVersion) && this.pendingVersion == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Whether a version update is available, from the discovery, sync status and advertised firmware version.
     *
     * @return The version update availability
     */
    public BCAvailabilityStatus getVersionUpdateAvailabilityStatus() {
        // Undetermined until discovered and synced. After that, firmware 0.0.2 or later as
        // advertised makes it available.
        if (!isDiscovered() || this.syncStatus != BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
        } else if (isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_002)) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
        }

        return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
    }

    /**
     * Whether a firmware upgrade over the air is available.
     *
     * @return The firmware upgrade availability
     */
    public BCAvailabilityStatus getFirmwareUpgradeAvailabilityStatus() {
        if (!isDiscovered() || this.syncStatus != BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
        } else if (!this.upgradableOTA || !isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_030)) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
        }

        return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
    }

    /**
     * Whether sphynx mode is available.
     *
     * @return The sphynx mode availability
     */
    public BCAvailabilityStatus getSphynxModeAvailabilityStatus() {
        if (!isDiscovered() || this.syncStatus != BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
        } else if (!isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_010) ||
                !isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_020)) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
        }

        return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
    }

    /**
     * Whether opcode control is available.
     *
     * @return The opcode control availability
     */
    public BCAvailabilityStatus getOpcodeControlAvailabilityStatus() {
        // Unlike the other availability checks, this one does not require the sync status.
        if (!isDiscovered()) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
        } else if (isFirmwareVersionGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_020)) {
            return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
        }

        return BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
    }

    private boolean isFirmwareVersionGreaterThanVersion(String version) {
        // Reads the advertised firmware version, not the firmwareVersion field. Requires
        // valteNorAdData to be non-null. A missing version makes every comparison in this group
        // false.
        String firmwareVersion = this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY);
        return (firmwareVersion != null && BCAccountManagerHelper.compareVersions(firmwareVersion, version) > 0);
    }

    private boolean isFirmwareVersionGreaterThanOrEqualVersion(String version) {
        String firmwareVersion = this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY);
        return (firmwareVersion != null && BCAccountManagerHelper.compareVersions(firmwareVersion, version) >= 0);
    }

    private boolean isFirmwareVersionLessThanOrEqualVersion(String version) {
        String firmwareVersion = this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY);
        return (firmwareVersion != null && BCAccountManagerHelper.compareVersions(firmwareVersion, version) <= 0);
    }

    private boolean isFirmwareVersionLessThanVersion(String version) {
        String firmwareVersion = this.valteNorAdData.get(BC_ADVERTISEMENT_DATA_FIRMWARE_VERSION_KEY);
        return (firmwareVersion != null && BCAccountManagerHelper.compareVersions(firmwareVersion, version) < 0);
    }

    /**
     * Clears discovery and ad data and resets verification, the only way out of DETECTED_ATTACK.
     * isDiscovered is false afterwards, so the availability getters return NOT_DETERMINED or read
     * no ad data.
     */
    private void needsToRediscoverPeripheral() {
        this.peripheralIdentifier = null;
        this.firstDiscoveredAt = null;
        this.lastDiscoveredAt = null;
        this.valteNorAdData = null;

        this.verifiedAt = null;
        this.verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;
    }

    // endregion


}
