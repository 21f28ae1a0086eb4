/*
 * Receives site manager events and passes them to the micro-location manager. Site updates and
 * refreshes trigger a nearby-site check, while enter and exit events pass straight through.
 * Ranging results are stored on per-site monitors, raise enter events, go to ranging callbacks,
 * and finally feed one micro-location update.
 */
package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SiteCallbackHandler {

    /**
     * Reads the manager's package-visible site manager, monitors and callback set directly.
     */
    final BCMicroLocationManager manager;

    SiteCallbackHandler(BCMicroLocationManager manager) {
        this.manager = manager;
    }

    public void onSitesUpdated() {
        manager.fireDidUpdateNearbySitesIfNeeded(false);
    }

    public void onSitesRefreshed() {
        manager.fireDidUpdateNearbySitesIfNeeded(false);
    }

    public void onDidEnterSite(BCSite site) {
        manager.enteredSite(site);
    }

    public void onDidExitSite(BCSite site) {
        manager.exitedSite(site);
    }

    /**
     * For each site ID key, stores the beacons on that ID's monitor. A beacon with known proximity
     * marks the site entered. If that monitor is ranging, every live callback is notified for each
     * site in sites whose ID matches. For example, keys {"S1"} with S1 ranging and S1 in sites
     * gives one notice per callback.
     */
    public void onDidRangeBeacons(List<BCSite> sites, Map<String, List<BCBeacon>> beaconsForSiteID) {
        // Stays true when no key is blank. In that case the "" monitor's beacons are cleared, so
        // earlier unattributed beacons drop out of the next snapshot.
        boolean noBlankSiteID = true;
        for (String siteID : beaconsForSiteID.keySet()) {
            if (BCAccountManagerHelper.isBlank(siteID)) {
                noBlankSiteID = false;
            }

            BCSiteActivityMonitor siteActivityMonitor = manager.getSiteActivityMonitorForSiteID(siteID);
            List<BCBeacon> siteBeaconsInRange = beaconsForSiteID.get(siteID);
            siteActivityMonitor.setRangedBeacons(siteBeaconsInRange);

            boolean allBeaconsAreUnknownForKey = true;
            for (BCBeacon beacon : siteBeaconsInRange) {
                if (beacon.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                    allBeaconsAreUnknownForKey = false;
                    break;
                }
            }

            // The site comes from the site manager by ID. enteredSite ignores a null site and
            // notifies only on the first transition to inside.
            if (!allBeaconsAreUnknownForKey) {
                manager.enteredSite(manager.mSiteManager.getSite(siteID));
            }

            if (siteActivityMonitor.isRangingBeacons()) {
                for (BCSite site : sites) {
                    if (site.getSiteID().equals(siteID)) {
                        for (Iterator<WeakReference<BCMicroLocationManagerCallback>> callbackIterator = manager.mMicroLocationManagerCallbacks.iterator(); callbackIterator.hasNext(); ) {
                            BCMicroLocationManagerCallback callback = callbackIterator.next().get();
                            if (null != callback) {
                                callback.onDidRangeBeaconsForSiteID(site, siteBeaconsInRange);
                            }
                            else {
                                callbackIterator.remove();
                            }
                        }
                    }
                }
            }
        }

        if (noBlankSiteID) {
            BCSiteActivityMonitor siteActivityMonitor = manager.getSiteActivityMonitorForSiteID("");
            if (null != siteActivityMonitor) {
                siteActivityMonitor.setRangedBeacons(new ArrayList<BCBeacon>());
            }
        }

        // Runs once, after all monitors hold the new beacons, so the snapshot reflects the whole
        // batch.
        manager.updateMicroLocation();
    }
}
