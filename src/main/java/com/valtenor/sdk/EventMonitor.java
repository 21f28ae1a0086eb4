package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The firing history of one monitored trigger.
 */
final class EventMonitor {

    BCTrigger trigger;
    Date firstTriggeredAt;
    Date lastTriggeredAt;
    int triggeredCount;

    EventMonitor() {
    }

    /**
     * The micro-location of the beacons that passed the filters: their sites, the beacons per site
     * id ("" for beacons without a known site) and the time now.
     */
    static BCMicroLocation buildFilteredMicroLocation(BCEventFilterContext context) {
        Map<String, List<BCBeacon>> beaconsForSiteID = new HashMap<>();
        List<BCSite> sites = new ArrayList<>();
        if (context.getBeaconsToFilter() != null) {
            for (BCBeacon beacon : context.getBeaconsToFilter()) {
                BCSite site = context.getSiteForSiteID() == null || beacon.getSiteID() == null
                        ? null : context.getSiteForSiteID().get(beacon.getSiteID());
                String key = site == null ? "" : site.getSiteID();
                if (site != null && !sites.contains(site)) {
                    sites.add(site);
                }
                List<BCBeacon> beacons = beaconsForSiteID.get(key);
                if (beacons == null) {
                    beacons = new ArrayList<>();
                    beaconsForSiteID.put(key, beacons);
                }
                beacons.add(beacon);
            }
        }
        BCMicroLocation microLocation = new BCMicroLocation();
        microLocation.setSites(sites);
        microLocation.setBeaconsForSiteID(beaconsForSiteID);
        microLocation.setTimestamp(new Date());
        return microLocation;
    }
}
