package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Per-site state: inside or outside, whether the site is monitored and its beacons ranged, and the
 * beacons last ranged in it. A new monitor is in the unknown state with no ranged beacons.
 */
class BCSiteActivityMonitor {

    private final String siteID;
    private volatile BCSite.BCSiteState siteState = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
    private volatile boolean monitoringSite;
    private volatile boolean rangingBeacons;
    private volatile List<BCBeacon> lastRangedBeacons = new ArrayList<BCBeacon>();
    private volatile Date lastRangedAndFoundBeaconsAt;

    BCSiteActivityMonitor(String siteID) {
        this.siteID = siteID;
    }

    public String getSiteID() {
        return siteID;
    }

    public BCSite.BCSiteState getSiteState() {
        return siteState;
    }

    /**
     * Entering counts as having just found beacons, so the stale-site check starts from now.
     */
    public void enteredSite() {
        siteState = BCSite.BCSiteState.BC_SITE_STATE_INSIDE;
        lastRangedAndFoundBeaconsAt = new Date();
    }

    public void exitedSite() {
        siteState = BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE;
    }

    public boolean isMonitoringSite() {
        return monitoringSite;
    }

    public void startMonitoringSite() {
        monitoringSite = true;
    }

    public void stopMonitoringSite() {
        monitoringSite = false;
    }

    public boolean isRangingBeacons() {
        return rangingBeacons;
    }

    public void startRangingBeacons() {
        rangingBeacons = true;
    }

    public void stopRangingBeacons() {
        rangingBeacons = false;
    }

    /**
     * A null list is kept as empty; a non-empty list also stamps the time beacons were last found.
     */
    public void setRangedBeacons(List<BCBeacon> beacons) {
        lastRangedBeacons = beacons == null ? new ArrayList<BCBeacon>() : beacons;
        if (!lastRangedBeacons.isEmpty()) {
            lastRangedAndFoundBeaconsAt = new Date();
        }
    }

    public List<BCBeacon> getLastRangedBeacons() {
        return lastRangedBeacons;
    }

    public Date getLastRangedAndFoundBeaconsAt() {
        return lastRangedAndFoundBeaconsAt;
    }
}
