/*
 * Turns site and beacon events into micro-location reports for registered callbacks. Callers start
 * updating, monitor sites or range beacons in a site; if the SDK service has no context yet, the
 * work waits until its start callback fires. Callbacks are held as weak references in two
 * collections: a set for nearby-site and ranging notices, and a map for enter, exit and
 * micro-location updates. Entries whose callback has been collected are pruned when a loop meets
 * them. Per-site state lives in activity monitors keyed by site ID and created on demand. Each
 * snapshot is checked against the last one delivered before it is sent.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BCMicroLocationManager {
    /**
     * 2 × 1609.345 = 3218.69 meters, the starting value of mDistanceFilter.
     */
    private static final double BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS = 2 * 1609.345;

    protected static final String TAG = "BCMicroLocationManager";

    /**
     * Runs once the SDK service starts, for calls that arrived before the service had a context. A
     * pending site to range is cleared once ranging starts; micro-location updates start too when
     * a callback asked for them.
     */
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override public void onDidStartService() {
            // This site was stored by startRangingBeaconsInSite while the service had no context.
            // Clearing it after use stops a later service start from ranging it again.
            if(null != mSiteToRange) {
                BCMicroLocationManager.this.startRangingBeaconsInSite(mSiteToRange);
                mSiteToRange = null;
            }
            // Any entry in the map counts as a pending request, including one whose callback has
            // already been collected but not yet pruned.
            if(!mUpdatingMicroLocationEnabled.isEmpty()) {
                BCMicroLocationManager.this.startUpdatingMicroLocation();
            }
        }
        @Override public void onDidEnterForeground() {
            // nothing
        }
        @Override public void onDidEnterBackground() {
            // nothing
        }
        @Override public void onDidEnterASite() {
            // nothing
        }
        @Override public void onDidExitAllSites() {
            // nothing
        }
        @Override public void onScanStart(String scanId, long timestamp) {
            // nothing
        }
        @Override public void onScanStop(String scanId, long timestamp) {
            // nothing
        }
        @Override public void onScanResult(String scanResult) {
            // nothing
        }
        // Errors reported by the service are not acted on here.
        @Override public void onDidFailWithError(BCError err) {
        }
    };

    /**
     * The shared instance is built the first time the holder class is initialized. Class
     * initialization runs once, so concurrent first calls still see a single instance.
     */
    public static BCMicroLocationManager getInstance() {
        return SingletonHolder.instance;
    }

    static final class SingletonHolder {
        static final BCMicroLocationManager instance = new BCMicroLocationManager();
    }

    /**
     * Gives a separate manager with its own callbacks, monitors and nearby-site state, unrelated
     * to the one from getInstance.
     */
    public static BCMicroLocationManager newInstance() {
        return new BCMicroLocationManager();
    }

    /**
     * Set only by startUpdatingMicroLocation. Until then the location queries below return their
     * defaults: false, NOT_DETERMINED or null.
     */
    private LocationManagerClient mLocationManagerClient;

    /**
     * When true, updateMicroLocation skips a callback whose new snapshot
     * microLocationsAreDifferent finds equal to the previous one.
     */
    private volatile Boolean mUpdatingMicroLocationOnlyOnProximityChanges = false;
    public boolean isUpdatingMicroLocationOnlyOnProximityChanges() {
        synchronized (mUpdatingMicroLocationOnlyOnProximityChanges) {
            return mUpdatingMicroLocationOnlyOnProximityChanges;
        }
    }
    public void setIsUpdatingMicroLocationOnlyOnProximityChanges(boolean isUpdatingMicroLocationOnlyOnProximityChanges) {
        synchronized (mUpdatingMicroLocationOnlyOnProximityChanges) {
            mUpdatingMicroLocationOnlyOnProximityChanges = isUpdatingMicroLocationOnlyOnProximityChanges;
        }
    }

    /**
     * Becomes true once startUpdatingMicroLocation has fetched the site manager and location
     * client. stopUpdatingMicroLocation resets it, so the next start fetches them again.
     */
    private volatile Boolean mIsUpdatingMicroLocation = false;
    public boolean isUpdatingMicroLocation() {
        synchronized (mIsUpdatingMicroLocation) {
            return mIsUpdatingMicroLocation;
        }
    }

    public void setIsUpdatingMicroLocation(boolean isUpdatingMicroLocation) {
        synchronized (mIsUpdatingMicroLocation) {
            mIsUpdatingMicroLocation = isUpdatingMicroLocation;
        }
    }
    /**
     * Held in meters and divided by 1000 before the site manager is queried, so the default
     * 3218.69 m is passed as 3.21869.
     */
    private double mDistanceFilter = BC_DEFAULT_NEARBY_SITES_DISTANCE_FILTER_IN_METERS;

    /**
     * Registered as the site manager's listener in startUpdatingMicroLocation. It calls back into
     * the package-visible methods of this manager.
     */
    private SiteCallbackHandler mSiteCallbackHandler = new SiteCallbackHandler(this);

    /**
     * The callback and monitor collections are wrapped as synchronized or concurrent collections.
     * mLastNearbySites starts empty, so the first nearby-site check counts any non-empty result as
     * a change.
     */
    private BCMicroLocationManager() {
        mMicroLocationManagerCallbacks = Collections.synchronizedSet(new HashSet<WeakReference<BCMicroLocationManagerCallback>>());
        mUpdatingMicroLocationEnabled = new ConcurrentHashMap<>();
        mSiteActivityMonitorForSiteID = new ConcurrentHashMap<>();
        mLastNearbySites = Collections.synchronizedSet(new HashSet<BCSite>());
    }

    /**
     * Receives nearby-site and ranging notices. It is package-visible so SiteCallbackHandler can
     * iterate it.
     */
    Set<WeakReference<BCMicroLocationManagerCallback>> mMicroLocationManagerCallbacks;
    /**
     * Holds the callbacks that asked for updating; register always stores true as the value. The
     * enter, exit and micro-location loops read that flag per callback.
     */
    private Map<WeakReference<BCMicroLocationManagerCallback>, Boolean> mUpdatingMicroLocationEnabled;

    /**
     * Any state other than inside or outside maps to "Unknown". A null state throws
     * NullPointerException from the switch.
     */
    public static String stringForSiteState(BCSite.BCSiteState state) {
        switch (state) {
            case BC_SITE_STATE_INSIDE:
                return "Inside";
            case BC_SITE_STATE_OUTSIDE:
                return "Outside";
            default:
                return "Unknown";
        }
    }
    /**
     * Returns the client's authorization result, not whether location services are switched on,
     * and false before updating has started.
     */
    public boolean isLocationServicesEnabled() {
        if(null != mLocationManagerClient) {
            return mLocationManagerClient.isAuthorized();
        }
        else {
            return false;
        }
    }
    public BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        if(null != mLocationManagerClient) {
            return mLocationManagerClient.getAuthorizationStatus();
        }
        else {
            return BCLocationManager.BCAuthorizationStatus.NOT_DETERMINED;
        }
    }
    /**
     * Needs a client, location services switched on and an AUTHORIZED status. It is false before
     * updating has started.
     */
    public boolean isMicroLocationUpdatingAvailable() {
        return null != mLocationManagerClient
                && mLocationManagerClient.isLocationServicesEnabled()
                && mLocationManagerClient.getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED;
    }
    /**
     * Gives the client's last known location, or null before updating has started.
     */
    public Location getLocation() {
        if(null != mLocationManagerClient) {
            return mLocationManagerClient.getLastKnownLocation();
        }
        else {
            return null;
        }
    }
    /**
     * The new radius triggers an immediate nearby-site check, which notifies only if the set
     * changed. Before the site manager is set, nothing happens beyond storing the value.
     */
    public void setDistanceFilter(double meters) {
        mDistanceFilter = meters;
        fireDidUpdateNearbySitesIfNeeded(false);
    }

    /**
     * The callback is registered in both collections, so it gets nearby-site and ranging notices
     * as well as enter, exit and micro-location updates. With no service context, the start waits
     * for onDidStartService.
     */
    public void startUpdatingMicroLocation(BCMicroLocationManagerCallback callback) {
        registerMicroLocationManagerCallback(callback);
        registerUpdatingMicroLocationEnabledCallback(callback);

        // A null service context means the service has not started yet.
        if(null == ValteNorSDKService.getServiceContext()) {
            ValteNorSDKService.registerValteNorSDKServiceCallback(mValteNorSDKServiceCallback);
        }
        else {
            startUpdatingMicroLocation();
        }
    }
    /**
     * The callback is always unregistered; the service callback and the flag are reset only while
     * updating is active.
     */
    public void stopUpdatingMicroLocation(BCMicroLocationManagerCallback callback) {
        unregisterMicroLocationManagerCallback(callback);
        unregisterUpdatingMicroLocationEnabledCallback(callback);
        if(isUpdatingMicroLocation()) {
            ValteNorSDKService.unregisterValteNorSDKServiceCallback(mValteNorSDKServiceCallback);
            setIsUpdatingMicroLocation(false);
        }
    }
    /**
     * A null site is ignored. A monitor is created for an unseen site, and starting only when it
     * is not already monitoring makes repeated calls harmless.
     */
    public void startMonitoringSite(BCSite site) {
        if(null != site) {
            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
            if(!sam.isMonitoringSite()) {
                sam.startMonitoringSite();
            }
        }
    }
    public void stopMonitoringSite(BCSite site) {
        if (null != site) {
            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
            if(sam.isMonitoringSite()) {
                sam.stopMonitoringSite();
            }
        }
    }
    /**
     * Loops over the new set built by getMonitoredSites, so stopping a site does not change the
     * collection being iterated. Only sites the site manager can resolve are stopped, and nothing
     * is stopped before the site manager is set.
     */
    public void stopMonitoringAllSites() {
        for(BCSite site : getMonitoredSites()) {
            stopMonitoringSite(site);
        }
    }

    /**
     * Only one site can wait for the service to start; a later deferred call overwrites it.
     */
    private BCSite mSiteToRange;
    /**
     * The callback joins only the notice set, not the updating map. It therefore gets ranging and
     * nearby-site notices but no enter or exit events unless it also started updating.
     */
    public void startRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback callback) {
        if(null != site) {
            registerMicroLocationManagerCallback(callback);
            if(null == ValteNorSDKService.getServiceContext()) {
                mSiteToRange = site;
                ValteNorSDKService.registerValteNorSDKServiceCallback(mValteNorSDKServiceCallback);
            }
            else {
                startRangingBeaconsInSite(site);
            }
        }
    }
    /**
     * For a non-null site the service callback is unregistered whether or not updating is active,
     * unlike in stopUpdatingMicroLocation.
     */
    public void stopRangingBeaconsInSite(BCSite site, BCMicroLocationManagerCallback callback) {
        if(null != site) {
            ValteNorSDKService.unregisterValteNorSDKServiceCallback(mValteNorSDKServiceCallback);
            unregisterMicroLocationManagerCallback(callback);
            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
            if(sam.isRangingBeacons()) {
                sam.stopRangingBeacons();
            }
        }
    }
    /**
     * With a running service this forwards the foreground change and then replays nearby sites and
     * cached site states, so callbacks resync. Before the service starts, the call does nothing.
     */
    public void didEnterForeground() {
        if(null != ValteNorSDKService.getServiceContext()) {
            ValteNorSDKService.didEnterForeground();

            requestStateForSites();
        }
    }
    public void didEnterBackground() {
        if(null != ValteNorSDKService.getServiceContext()) {
            ValteNorSDKService.didEnterBackground();
        }
    }

    /**
     * Returns a fresh empty set before the site manager is set. Otherwise it passes the filter
     * converted to kilometers.
     */
    public Set<BCSite> getNearbySites() {
        return null == mSiteManager ? new HashSet<BCSite>() : mSiteManager.getSitesNear(mDistanceFilter / 1000);
    }
    /**
     * Collects the IDs of monitors that are monitoring, then resolves them through the site
     * manager. IDs the site manager cannot resolve are dropped, and every empty case returns a new
     * empty set rather than null.
     */
    public Set<BCSite> getMonitoredSites() {
        if(null == mSiteManager) {
            return new HashSet<>();
        }
        else {
            Set<String> monitoredSiteIDs = new HashSet<>();
            for (BCSiteActivityMonitor sam : mSiteActivityMonitorForSiteID.values()) {
                if (sam.isMonitoringSite()) {
                    monitoredSiteIDs.add(sam.getSiteID());
                }
            }
            if(null != monitoredSiteIDs && monitoredSiteIDs.size() > 0) {
                Set<BCSite> sites = mSiteManager.getSites(monitoredSiteIDs);
                if (null != sites && sites.size() > 0) {
                    return sites;
                }
            }
        }
        return new HashSet<>();
    }
    /**
     * A monitor is created if absent. A null site throws NullPointerException at getSiteID.
     */
    public boolean isMonitoringSite(BCSite site) {
        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
        return sam.isMonitoringSite();
    }
    /**
     * Works like getMonitoredSites but selects monitors that are ranging beacons.
     */
    public Set<BCSite> getRangedSites() {
        if(null == mSiteManager) {
            return new HashSet<>();
        }
        else {
            Set<String> rangedSiteIDs = new HashSet<>();
            for (BCSiteActivityMonitor sam : mSiteActivityMonitorForSiteID.values()) {
                if (sam.isRangingBeacons()) {
                    rangedSiteIDs.add(sam.getSiteID());
                }
            }
            if(null != rangedSiteIDs && rangedSiteIDs.size() > 0) {
                Set<BCSite> sites = mSiteManager.getSites(rangedSiteIDs);
                if (null != sites && sites.size() > 0) {
                    return sites;
                }
            }
        }
        return new HashSet<>();
    }

    /**
     * Forces a nearby-site notice even if the set is unchanged, then replays enter or exit for
     * every cached site.
     */
    public void requestStateForSites() {
        fireDidUpdateNearbySitesIfNeeded(true);
        requestStateForAllCachedSites();
    }

    /**
     * Removing first keeps at most one weak entry per callback, so registering twice does not
     * double the notices. A null callback is ignored.
     */
    private void registerMicroLocationManagerCallback(BCMicroLocationManagerCallback callback) {
        if(null != callback) {
            unregisterMicroLocationManagerCallback(callback);
            mMicroLocationManagerCallbacks.add(new WeakReference<>(callback));
        }
    }
    /**
     * Matches by identity. The same pass also drops entries whose callback has been collected.
     */
    private void unregisterMicroLocationManagerCallback(BCMicroLocationManagerCallback callback) {
        if(null != callback) {
            for(Iterator<WeakReference<BCMicroLocationManagerCallback>> it = mMicroLocationManagerCallbacks.iterator(); it.hasNext();) {
                BCMicroLocationManagerCallback checkCb = it.next().get();
                if(null == checkCb || checkCb == callback) {
                    it.remove();
                }
            }
        }
    }
    /**
     * Each new WeakReference is a distinct map key, because WeakReference uses identity equality.
     * The removal before the put is what prevents duplicate entries for the same callback.
     */
    private void registerUpdatingMicroLocationEnabledCallback(BCMicroLocationManagerCallback callback) {
        unregisterUpdatingMicroLocationEnabledCallback(callback);
        mUpdatingMicroLocationEnabled.put(new WeakReference<>(callback), true);
    }
    private void unregisterUpdatingMicroLocationEnabledCallback(BCMicroLocationManagerCallback callback) {
        for(Iterator<Map.Entry<WeakReference<BCMicroLocationManagerCallback>, Boolean>> it = mUpdatingMicroLocationEnabled.entrySet().iterator(); it.hasNext();) {
            BCMicroLocationManagerCallback checkCb = it.next().getKey().get();
            if(null == checkCb || checkCb == callback) {
                it.remove();
            }
        }
    }

    /**
     * Null until startUpdatingMicroLocation runs. It is package-visible because
     * SiteCallbackHandler reads it directly.
     */
    BCSiteManager mSiteManager;


    /**
     * Dependencies are fetched only on the first start or after a stop. Every call then forces a
     * nearby-site notice and replays site states, so a newly added callback is brought up to date.
     */
    private void startUpdatingMicroLocation() {
        if(!isUpdatingMicroLocation()) {
            mSiteManager = ServiceLocator.InstanceHolder.INSTANCE.getSiteManager();
            // The listener is attached before the flag is set and before the initial notices
            // below.
            mSiteManager.setMicroLocationListener(mSiteCallbackHandler);
            mLocationManagerClient = ServiceLocator.InstanceHolder.INSTANCE.getLocationManagerClient();
            setIsUpdatingMicroLocation(true);
        }
        fireDidUpdateNearbySitesIfNeeded(true);
        requestStateForAllCachedSites();
    }

    /**
     * Runs only once a service context exists. It starts ranging unless the monitor is already
     * ranging.
     */
    private void startRangingBeaconsInSite(BCSite site) {
        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
        if(!sam.isRangingBeacons()) {
            sam.startRangingBeacons();
        }
    }

    private BCSiteActivityMonitor getSiteActivityMonitorForSite(BCSite site) {
        return getSiteActivityMonitorForSiteID(site.getSiteID());
    }
    private Map<String, BCSiteActivityMonitor> mSiteActivityMonitorForSiteID;
    /**
     * Creates and stores a monitor on first request, so it never returns null. updateMicroLocation
     * and SiteCallbackHandler use the empty ID "" as its own key.
     */
    final BCSiteActivityMonitor getSiteActivityMonitorForSiteID(String siteID) {
        BCSiteActivityMonitor monitor = mSiteActivityMonitorForSiteID.get(siteID);
        if(null == monitor) {
            monitor = new BCSiteActivityMonitor(siteID);
            mSiteActivityMonitorForSiteID.put(siteID, monitor);
        }
        return monitor;
    }

    /**
     * Copies the monitors into a list so the filter works on a snapshot rather than the live map.
     */
    private List<BCSiteActivityMonitor> getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState siteState ) {
        return BCAccountManagerHelper.filterBySiteState(new ArrayList<>(mSiteActivityMonitorForSiteID.values()), siteState);
    }

    /**
     * Holds the last nearby set that was recorded. It is replaced by the set the site manager
     * returns, not by a copy of it.
     */
    private Set<BCSite> mLastNearbySites;
    private void fireDidUpdateNearbySitesIfNeeded() {
        fireDidUpdateNearbySitesIfNeeded(false);
    }
    /**
     * Sizes are compared first, then the new set is removed from a copy of the old one; an empty
     * leftover means the same sites. For example, old {A,B} and new {B,C} have equal sizes, but
     * the leftover {A} marks a change. alwaysUpdate forces the notice.
     */
    final void fireDidUpdateNearbySitesIfNeeded(boolean alwaysUpdate) {
        if(null != mSiteManager) {
            Set<BCSite> nearbySites = mSiteManager.getSitesNear(mDistanceFilter / 1000);

            boolean nearbySitesHaveNotChanged = mLastNearbySites.size() == nearbySites.size();
            if (nearbySitesHaveNotChanged) {
                Collection<BCSite> culledSites = new ArrayList<>(mLastNearbySites);
                culledSites.removeAll(nearbySites);
                nearbySitesHaveNotChanged = culledSites.size() == 0;
            }
            if (!nearbySitesHaveNotChanged || alwaysUpdate) {
                // The set is recorded even when it is empty, but callbacks are notified only for a
                // non-empty set.
                mLastNearbySites = nearbySites;
                List<BCSite> nearbySitesList = new ArrayList<>(nearbySites);
                if (nearbySitesList.size() > 0) {
                    // A collected callback's entry is removed instead of being notified.
                    for (Iterator<WeakReference<BCMicroLocationManagerCallback>> it = mMicroLocationManagerCallbacks.iterator(); it.hasNext(); ) {
                        BCMicroLocationManagerCallback callback = it.next().get();
                        if (null != callback) {
                            callback.onDidUpdateNearbySites(nearbySitesList);
                        } else {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Replays each cached site's current state without changing monitor state; sites in neither
     * state are skipped. The application state is refreshed afterwards.
     */
    private void requestStateForAllCachedSites() {
        if(null != mSiteManager) {
            for (BCSite site : mSiteManager.getAllSites()) {
                BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
                if (sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                    enteredSite(sam, site);
                } else if (sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE) {
                    exitedSite(sam, site);
                }
            }
            ValteNorSDKService.refreshApplicationState();
        }
    }

    /**
     * Notifies only on a change from not-inside to inside, so repeated enter events for the same
     * site notify once. A null site is ignored.
     */
    final void enteredSite(BCSite site) {
        if(null != site) {
            BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
            if (sam.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                sam.enteredSite();
                enteredSite(sam, site);
            }
        }
    }
    /**
     * Only a site currently inside is exited and notified; outside or unknown sites produce no
     * event.
     */
    final void exitedSite(BCSite site) {
        BCSiteActivityMonitor sam = getSiteActivityMonitorForSite(site);
        if(sam.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
            sam.exitedSite();
            exitedSite(sam, site);
        }
    }
    /**
     * A live callback is notified when the site is monitored or its updating flag is set, and
     * updateMicroLocation runs after each notice. With three eligible callbacks,
     * updateMicroLocation therefore runs three times.
     */
    private void enteredSite(BCSiteActivityMonitor sam, BCSite site) {
        for (Iterator<Map.Entry<WeakReference<BCMicroLocationManagerCallback>, Boolean>> it = mUpdatingMicroLocationEnabled.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<WeakReference<BCMicroLocationManagerCallback>, Boolean> pair = it.next();
            BCMicroLocationManagerCallback callback = pair.getKey().get();
            boolean updatingMicroLocation = pair.getValue();

            if (null != callback && (sam.isMonitoringSite() || updatingMicroLocation)) {
                callback.onDidEnterSite(site);
                updateMicroLocation();
            }
            else if (null == callback) {
                it.remove();
            }
        }
    }
    /**
     * Mirrors enteredSite(sam, site) for exits, with the same eligibility and pruning rules.
     */
    private void exitedSite(BCSiteActivityMonitor sam, BCSite site) {
        for (Iterator<Map.Entry<WeakReference<BCMicroLocationManagerCallback>, Boolean>> it = mUpdatingMicroLocationEnabled.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<WeakReference<BCMicroLocationManagerCallback>, Boolean> pair = it.next();
            BCMicroLocationManagerCallback callback = pair.getKey().get();
            boolean updatingMicroLocation = pair.getValue();

            if (null != callback && (sam.isMonitoringSite() || updatingMicroLocation)) {
                callback.onDidExitSite(site);
                updateMicroLocation();
            }
            else if (null == callback) {
                it.remove();
            }
        }
    }

    /**
     * Last snapshot delivered to any callback. It stays null until one is sent and changes only
     * when a callback actually receives a snapshot.
     */
    private BCMicroLocation mMicroLocation;
    public BCMicroLocation getMicroLocation() {
        return mMicroLocation;
    }

    /**
     * For each live callback with its flag set, builds a snapshot from the sites whose monitors
     * are inside, resolved through the site manager. Each site carries its last ranged beacons
     * when the list is non-empty. Beacons stored under the "" key are added as well.
     */
    final void updateMicroLocation() {
        // Every callback compares with the snapshot delivered before this pass.
        BCMicroLocation lastMicroLocation = mMicroLocation;
        for (Iterator<Map.Entry<WeakReference<BCMicroLocationManagerCallback>, Boolean>> it = mUpdatingMicroLocationEnabled.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<WeakReference<BCMicroLocationManagerCallback>, Boolean> pair = it.next();
            BCMicroLocationManagerCallback callback = pair.getKey().get();
            boolean updatingMicroLocation = pair.getValue();

            if (null != callback && updatingMicroLocation) {
                List<BCSite> sites = new ArrayList<>();

                Map<String, List<BCBeacon>> beaconsForSiteID = new HashMap<>();

                // The inside monitors are queried afresh for every callback in the loop.
                List<BCSiteActivityMonitor> insideSiteActivityMonitors = getSiteActivityMonitorsWithSiteState(BCSite.BCSiteState.BC_SITE_STATE_INSIDE);

                for (BCSiteActivityMonitor sam : insideSiteActivityMonitors) {
                    if (null != mSiteManager) {
                        BCSite site = mSiteManager.getSite(sam.getSiteID());
                        if (null != site) {
                            sites.add(site);
                            if (null != sam.getLastRangedBeacons() && sam.getLastRangedBeacons().size() > 0) {
                                beaconsForSiteID.put(site.getSiteID(), sam.getLastRangedBeacons());
                            }
                        }
                    }
                }

                // The "" monitor holds beacons not tied to a known site; it is created on demand
                // here.
                BCSiteActivityMonitor sam = getSiteActivityMonitorForSiteID("");
                if (null != sam && sam.getLastRangedBeacons().size() > 0) {
                    beaconsForSiteID.put("", sam.getLastRangedBeacons());
                }

                BCMicroLocation microLocationUpdate = new BCMicroLocation();
                microLocationUpdate.setSites(sites);
                microLocationUpdate.setBeaconsForSiteID(beaconsForSiteID);
                microLocationUpdate.setTimestamp(new Date());
                if(null != mLocationManagerClient) {
                    microLocationUpdate.setLocation(mLocationManagerClient.getLastKnownLocation());
                }

                // Callbacks receive [new] on the first delivery and [previous, new] afterwards.
                List<BCMicroLocation> microLocations = new ArrayList<>();

                if(null == lastMicroLocation) {
                    microLocations.add(microLocationUpdate);
                }
                else {
                    microLocations.add(lastMicroLocation);
                    microLocations.add(microLocationUpdate);
                }

                // A snapshot is skipped only when proximity-only mode is on and nothing changed.
                // The one-element first delivery always counts as different.
                if (!microLocationsAreDifferent(microLocations) && isUpdatingMicroLocationOnlyOnProximityChanges()) {
                    continue;
                }

                callback.onDidUpdateMicroLocation(microLocations);
                mMicroLocation = microLocationUpdate;
            }
            else if (null == callback) {
                it.remove();
            }
        }
    }

    /**
     * A one-element list counts as different, and a null or empty list as unchanged. Otherwise the
     * first and last snapshots are compared: site count, then each incoming site by ID, then that
     * site's beacon list by presence and size, then each beacon by ID and proximity. For example,
     * if site S holds beacon B in both snapshots and only B's proximity changed, the result is
     * true.
     */
    private boolean microLocationsAreDifferent(List<BCMicroLocation> microLocations) {
        boolean isDifferent = false;

        if (null != microLocations && microLocations.size() != 0) {
            if (microLocations.size() == 1) {
                isDifferent = true;
            }
            else {
                BCMicroLocation outMicroLocation = microLocations.get(0);
                BCMicroLocation inMicroLocation = microLocations.get(microLocations.size() - 1);

                List<BCSite> outSites = outMicroLocation.getSites();
                List<BCSite> inSites = inMicroLocation.getSites();
                if (null == outSites && null == inSites) {
                    isDifferent = false;
                }
                else if (null == outSites && null != inSites) {
                    isDifferent = true;
                }
                else if (null != outSites && null == inSites) {
                    isDifferent = true;
                }
                else {
                    if (outSites.size() != inSites.size()) {
                        isDifferent = true;
                    }
                    else {
                        // Two empty site lists mean no change.
                        if (outSites.size() == 0 && inSites.size() == 0) {
                            isDifferent = false;
                        }
                        else {
                            BCSite outSite = null;
                            BCSite inSite = null;

                            for (Iterator<BCSite> inSitesIt = inSites.iterator(); inSitesIt.hasNext();) {
                                inSite = inSitesIt.next();
                                Iterator<BCSite> outSitesIt = outSites.iterator();
                                outSite = null;

                                while (outSitesIt.hasNext()) {
                                    BCSite currOutSite = outSitesIt.next();
                                    // Sites are matched by ID, so their order in the lists does
                                    // not matter.
                                    if (currOutSite.getSiteID().equals(inSite.getSiteID())) {
                                        outSite = currOutSite;
                                        break;
                                    }
                                }

                                // The counts are equal, so an incoming site missing from the
                                // previous snapshot also means some previous site is gone.
                                if (null == outSite) {
                                    isDifferent = true;
                                    break;
                                }

                                // A site with no ranged beacons has no key, because
                                // updateMicroLocation never stores empty lists. Absence therefore
                                // shows up as null.
                                List<BCBeacon> outBeacons = outMicroLocation.getBeaconsForSiteID().get(outSite.getSiteID());
                                List<BCBeacon> inBeacons = inMicroLocation.getBeaconsForSiteID().get(inSite.getSiteID());
                                // Neither snapshot has beacons for this site, so comparison moves
                                // on to the next site.
                                if (null == outBeacons && null == inBeacons) {
                                }
                                else if (null == outBeacons && null != inBeacons) {
                                    isDifferent = true;
                                    break;
                                }
                                else if (null != outBeacons && null == inBeacons) {
                                    isDifferent = true;
                                    break;
                                }
                                else {
                                    if (outBeacons.size() != inBeacons.size()) {
                                        isDifferent = true;
                                        break;
                                    }
                                    else {
                                        if (outSites.size() == 0 && inSites.size() == 0) {
                                            continue;
                                        }
                                        else {
                                            for (BCBeacon inBeacon : inBeacons) {
                                                BCBeacon outBeacon = null;
                                                Iterator<BCBeacon> it = outBeacons.iterator();
                                                // The loop does not break, so the last beacon in
                                                // outBeacons with a matching ID is the one compared.
                                                while (it.hasNext()) {
                                                    BCBeacon tmpBeacon = it.next();
                                                    if (tmpBeacon.getBeaconID().equals(inBeacon.getBeaconID())) {
                                                        outBeacon = tmpBeacon;
                                                    }
                                                }
                                                // A beacon that is new or changed its proximity ends
                                                // the comparison at once.
                                                if (null == outBeacon) {
                                                    return true;
                                                }
                                                if (inBeacon.getProximity() != outBeacon.getProximity()) {
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // False here means every site and beacon matched, or the site lists were empty or both
        // null.
        return isDifferent;
    }
}
