/*
 * Keeps a concurrent map of beacon regions keyed by identifier, fills it from the region lists
 * passed to cacheRegions, and tells a listener about each region it adds. refresh marks a load as
 * pending, records when it started, and asks the beacon API client for regions when the app id is
 * not blank. cacheRegions clears the pending flag once a whole list has been processed. Both
 * reading proximity UUIDs and each caching pass call refresh again when a load has been pending
 * for more than five seconds, so a load that gets no answer is requested again.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class BCBeaconRegionManager {

    public enum BCBeaconRegionCachingStatus {
        BC_BEACON_REGION_CACHING_STATUS_UNKNOWN,
        BC_BEACON_REGION_CACHING_STATUS_CACHED
    }

    private BeaconManagerListener listener;
    private Map<String, BCBeaconRegion> regions;

    private Date lastRefreshedAt;
    private boolean loading;

    public BCBeaconRegionManager() {
        this.regions = new ConcurrentHashMap<String, BCBeaconRegion>();
    }

    public final void setListener(BeaconManagerListener listener) {
        this.listener = listener;
    }

    /**
     * The flag and timestamp are set before the request so that isStale measures from this call.
     * With a blank app id no request goes out, but the flag stays set, so a stale check five
     * seconds later calls refresh again.
     */
    public final void refresh() {
        loading = true;
        lastRefreshedAt = new Date();
        String sdkKey = ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().getAppId();
        if (!BCAccountManagerHelper.isBlank(sdkKey)) {
            ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().requestBeaconRegions(sdkKey);
        }
    }

    /**
     * The result is a new set, so regions that share a UUID give one entry. The values are copied
     * into a list before the loop, so the loop does not walk the live map.
     */
    public final Set<String> getProximityUUIDs() {
        Set<String> proximityUUIDStrings = new HashSet<String>();
        if (isStale()) {
            refresh();
        }
        for (BCBeaconRegion beaconRegion : new ArrayList<BCBeaconRegion>(regions.values())) {
            proximityUUIDStrings.add(beaconRegion.getProximityUUIDString());
        }
        return proximityUUIDStrings;
    }

    /**
     * A null list or a null element throws. Elements before a null element have already been
     * cached and registered one by one, but the batch registerRegions call is skipped and loading
     * stays true. A region whose identifier is already in the map is left out, so the first copy
     * and its cachedAt are kept.
     */
    public final void cacheRegions(List<BCBeaconRegion> beaconRegions) throws Exception {
        if (beaconRegions == null) {
            throw new Exception("Expected List<BCBeaconRegion> is null");
        }
        List<BCBeaconRegion> addedRegions = new ArrayList<BCBeaconRegion>();
        for (BCBeaconRegion region : beaconRegions) {
            if (region == null) {
                throw new Exception("Expected BCBeaconRegion is null");
            }
            if (!(region instanceof BCBeaconRegion)) {
                throw new Exception("Expected an object of type BCBeaconRegion, got " +
                        region.getClass().getName());
            }
            BCBeaconRegionCachingStatus cachingStatus = BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_UNKNOWN;
            String regionKey = region.getIdentifier();
            if (isStale()) {
                refresh();
            }
            BCBeaconRegion oldRegion = null;
            // A blank identifier skips the lookup, and the region is handled as new.
            if (BCAccountManagerHelper.isBlank(regionKey)) {
                oldRegion = null;
            } else {
                oldRegion = regions.get(regionKey);
            }
            if (oldRegion == null) {
                // Add new region
                regions.put(region.getIdentifier(), region);
                region.setCachedAt(new Date());
                cachingStatus = BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_CACHED;
                // Each new region is registered on its own here, and again in the batch call after
                // the loop.
                if (listener != null) {
                    listener.registerRegion(region);
                }
            }
            if (cachingStatus == BCBeaconRegionCachingStatus.BC_BEACON_REGION_CACHING_STATUS_CACHED) {
                addedRegions.add(region);
            }
        }
        if (addedRegions.size() > 0) {
            if (listener != null) {
                listener.registerRegions(addedRegions);
            }
        }
        // This is only reached when every element passed the checks, and it ends the pending load
        // started by refresh.
        loading = false;
    }

    // A refresh counts as stale when it has been pending for more than five seconds.
    private boolean isStale() {
        // Example: loading is set at t=0. A check at 5001 ms gives 5001 > 5000, which is stale,
        // while a check at exactly 5000 ms is not. When loading is false the && never reads
        // lastRefreshedAt, so it may still be null.
        long timeout = 5 * 1000;
        return loading && (new Date().getTime() - lastRefreshedAt.getTime() > timeout);
    }
}
