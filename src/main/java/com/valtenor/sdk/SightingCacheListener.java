/*
 * Handles site events for a BeaconSightingCache and keeps its sightingsBySite map current: a map
 * keyed by site ID, holding maps keyed by beacon key. A site exit, or a ranging pass that returns
 * no beacons, flushes that site. Every other ranging pass updates an existing sighting or creates
 * a new one for each beacon. One timestamp is taken per pass and shared by every update in it.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SightingCacheListener {
    private final BeaconSightingCache owner;

    SightingCacheListener(BeaconSightingCache owner) {
        this.owner = owner;
    }

    /**
     * Flushes even when tracking is disabled, because only the ranging path checks isEnabled.
     */
    public void onSiteExited(BCSite site) {
        owner.flushSite(site.getSiteID());
    }

    public void onBeaconsRanged(BCSite site, List<BCBeacon> beacons) {
        // While tracking is disabled, ranging results neither change nor flush anything.
        if (!owner.isEnabled()) {
            return;
        }

        // A null or empty result is treated the same as leaving the site.
        if ((beacons == null) || (beacons.size() <= 0)) {
            owner.flushSite(site.getSiteID());
            return;
        }

        // One timestamp for the whole pass, so every beacon updated in this pass gets the same
        // date.
        Date now = new Date();
        for (BCBeacon beacon : beacons) {

            BCBeacon.BCProximity proximity = beacon.getProximity();
            // A blank key skips the lookup below, and a new sighting for that beacon is then built
            // but not stored.
            String beaconKey = owner.beaconKey(beacon);
            String siteID = beacon.getSiteID();

            BeaconSighting sighting = null;
            // The lookup uses the beacon's own site ID, not the site passed in.
            if ((!BCAccountManagerHelper.isBlank(beaconKey)) && (owner.sightingsBySite.get(siteID) != null)) {

                Map<String, BeaconSighting> beaconSightings = owner.sightingsBySite.get(siteID);
                sighting = beaconSightings.get(beaconKey);
            }

            if (sighting != null) {

                // Only an accuracy above -0.5 that beats the stored one resets the entry point.
                // For example, a stored 3.2 with a new 1.5 sets the entry date to now and records
                // the current RSSI, while a reading of -1 is ignored.
                if ((beacon.getAccuracy() > -0.5D) && ((sighting.getAccuracy() == null) || (beacon.getAccuracy() < sighting.getAccuracy().doubleValue()))) {

                    sighting.setAccuracy(Double.valueOf(beacon.getAccuracy()));
                    sighting.setEntryDate(now);
                    sighting.setLastRssiAtEntry(Integer.valueOf(beacon.getRSSI()));
                }

                // A lower rank means the beacon is closer.
                if ((BCAccountManagerHelper.proximityToInt(proximity) < sighting.getProximityLevel().intValue()) && (proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {

                    // Moving closer records the time and RSSI and clears any pending
                    // proximity-change time.
                    sighting.setLastSeenDate(now);
                    sighting.setProximityChangeTime(null);
                    sighting.setProximity(proximity);
                    sighting.setExitRssi(Integer.valueOf(beacon.getRSSI()));

                } else if ((sighting.getProximityChangeTime() == null) && ((BCAccountManagerHelper.proximityToInt(proximity) > BCAccountManagerHelper.proximityToInt(sighting.getProximity())) || (proximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN))) {

                    // Set only when no change time is pending, so this records when the beacon
                    // first moved farther away or became unknown, and later readings do not
                    // overwrite it. The current RSSI is stored in txPower.
                    sighting.setProximityChangeTime(now);
                    sighting.setTxPower(Integer.valueOf(beacon.getRSSI()));
                }

            } else if (proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {

                // A beacon with unknown proximity never starts a new sighting.
                Date entryDate = new Date();
                sighting = new BeaconSighting();
                sighting.setProximityUuid(beacon.getProximityUUIDString());

                sighting.setMajor(beacon.getMajor());
                sighting.setMinor(beacon.getMinor());
                sighting.setSdkVersion("1.1.0");
                sighting.setFirmwareVersion(beacon.getFirmwareVersionFromBCAdData());
                sighting.setBatteryLevel(String.valueOf(beacon.getBatteryLevelFromBCAdData()));
                sighting.setSiteId(beacon.getSiteID());
                sighting.setLocation(LocationManagerClient.getLastKnownLocation());
                sighting.setBatteryLevel(owner.identityProvider.getDeviceId());
                sighting.setDeviceInfo(owner.identityProvider.getAnonymousId());

                sighting.setFirstSeenDate(entryDate);
                sighting.setFirstRssi(Integer.valueOf(beacon.getRSSI()));
                // The exit date stays null until flushSite sets it when the sighting is handed
                // over.
                sighting.setExitDate(null);
                sighting.setLastRssi(null);

                sighting.setProximity(beacon.getProximity());
                sighting.setLastSeenDate(entryDate);
                sighting.setExitRssi(Integer.valueOf(beacon.getRSSI()));
                sighting.setProximityChangeTime(null);
                sighting.setTxPower(null);

                sighting.setEntryDate(entryDate);
                sighting.setAccuracy(Double.valueOf(beacon.getAccuracy()));
                sighting.setLastRssiAtEntry(Integer.valueOf(beacon.getRSSI()));

                String newBeaconKey = owner.beaconKey(beacon);
                String newSiteID = beacon.getSiteID();
                if (!BCAccountManagerHelper.isBlank(newBeaconKey)) {

                    Map<String, BeaconSighting> beaconSightings = owner.sightingsBySite.get(newSiteID);
                    // The per-site map is created on the first sighting of that site. A flush may walk
                    // it on another thread meanwhile.
                    if (beaconSightings == null) {
                        beaconSightings = new ConcurrentHashMap<>();
                        owner.sightingsBySite.put(newSiteID, beaconSightings);
                    }
                    // A later pass finds this sighting through the lookup at the top of the loop.
                    // Storing again under the same key replaces the earlier sighting.
                    beaconSightings.put(newBeaconKey, sighting);
                }
            }
        }
    }
}
