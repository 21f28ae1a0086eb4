package com.valtenor.sdk;

import java.util.Date;
import java.util.List;
import java.util.Map;

import android.location.Location;

/**
 * Where the device is at one moment: the sites it is in, the beacons ranged per site id (key ""
 * for beacons without a site), the time and the last known location.
 */
public class BCMicroLocation {

    private List<BCSite> sites;
    private Map<String, List<BCBeacon>> beaconsForSiteID;
    private Date timestamp;
    private Location location;

    public BCMicroLocation() {
    }

    public List<BCSite> getSites() {
        return sites;
    }

    public void setSites(List<BCSite> sites) {
        this.sites = sites;
    }

    public Map<String, List<BCBeacon>> getBeaconsForSiteID() {
        return beaconsForSiteID;
    }

    public void setBeaconsForSiteID(Map<String, List<BCBeacon>> beaconsForSiteID) {
        this.beaconsForSiteID = beaconsForSiteID;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
