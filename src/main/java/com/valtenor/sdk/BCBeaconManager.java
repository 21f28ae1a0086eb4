package com.valtenor.sdk;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps beacons in memory under generated upper-cased identifiers, with index maps from
 * upper-cased Bluetooth address and iBeacon key to those identifiers. It also drives ranging,
 * region monitoring and server syncs.
 */
class BCBeaconManager {

	/**
	 * This map owns the beacons. The two index maps hold only identifiers, so every lookup takes
	 * two steps, and an index entry whose identifier is gone yields null.
	 */
	private Map<String, BCBeacon> beaconsByIdentifier;
	private Map<String, String> identifiersByIBeaconKey;
	private Map<String, String> identifiersByAddress;

	EventTriggerDispatcher eventListener;
    BeaconEventListener siteListener;

    private BeaconManagerListener regionListener;

	private BeaconApiClient apiClient;
	private BCBeaconRegionManager regionManager;
    private BeaconStore beaconStore;

	private RegionTracker regionTracker;

	private volatile Boolean monitoring, ranging;

	private Map<BCBeaconRegion, BeaconRegionState> regionStates;

	private Map<String, Date> siteModifiedAt, siteSyncedAt;

	/**
	 * These locks are static and so shared by every instance, while the dates they guard belong to
	 * each instance.
	 */
	private static final ReentrantReadWriteLock dateLock = new ReentrantReadWriteLock();
	private static final ReentrantReadWriteLock modifiedLock = new ReentrantReadWriteLock();
	private static final Lock dateReadLock = dateLock.readLock();
	private static final Lock dateWriteLock = dateLock.writeLock();
	private static final Lock modifiedReadLock = modifiedLock.readLock();
	private static final Lock modifiedWriteLock = modifiedLock.writeLock();
	
	/**
	 * A null cacheUpdatedAt means no full cache update has been recorded since creation or the
	 * last stopScanning. hasSyncHistory and isCacheStale both treat null that way.
	 */
	private volatile Date cacheUpdatedAt, latestModifiedAt;

    private BCBeaconRegion defaultRegion;

    /**
     * Returns null until the service context exists. The lookup is retried on each call, so
     * callers check for null every time.
     */
    private BeaconStore getBeaconStore() {
        if (beaconStore == null && ValteNorSDKService.getServiceContext() != null)
            beaconStore = ServiceLocator.InstanceHolder.INSTANCE.getInstance(BeaconStore.class);
		return beaconStore;
	}

	final boolean isMonitoring() {
		synchronized(monitoring) {
			return monitoring.booleanValue();
		}
	}

	private void setMonitoring(boolean monitoring) {
		synchronized(this.monitoring) {
			this.monitoring = monitoring;
		}
	}
	
	private boolean isRanging() {
		synchronized(ranging) {
			return ranging.booleanValue();
		}
	}

	private void setRanging(boolean ranging) {
		synchronized(this.ranging) {
			this.ranging = ranging;
		}
	}
	
    public final Date getCacheUpdatedAt() {
	    dateReadLock.lock();
	    try {
		   return cacheUpdatedAt;
	    } finally {
			dateReadLock.unlock();
	    }
    }

	private void setCacheUpdatedAt(Date cacheUpdatedAt) {
	    dateWriteLock.lock();
	    try {
		    this.cacheUpdatedAt = cacheUpdatedAt;
	    } finally {
		    dateWriteLock.unlock();
	    }
    }

	public final Date getLatestModifiedAt() {
		modifiedReadLock.lock();
		try {
			return latestModifiedAt;
		} finally {
			modifiedReadLock.unlock();
		}
    }
	
	/**
	 * Created once and reused, so start and stop region monitoring add and remove the same key.
	 */
	private BCBeaconRegion getDefaultRegion(){
		if (defaultRegion == null){
			defaultRegion = new BCBeaconRegion("61687109-905F-4436-91F8-E602F514C96D", "com.valteNor.beaconRegion1");
            defaultRegion.setNotifyOnEntry(true);
            defaultRegion.setNotifyOnExit(true);
		}
		return defaultRegion;
	}

    public BCBeaconManager() {
        new LocationCallback() {
            @Override
            public final void onLocationReceived(Location myLocation) {

            }

            @Override
            public final void onNoLocation() {

            }
        };

		monitoring = Boolean.FALSE;
		ranging = Boolean.FALSE;

        // Must exist before the tracker and the region manager are given it, so that both report
        // back to this manager.
        regionListener = new BeaconManagerListener(this);
		regionTracker = new RegionTracker(this, regionListener);

		beaconsByIdentifier = new ConcurrentHashMap<>();
		identifiersByIBeaconKey = new ConcurrentHashMap<>();
		identifiersByAddress = new ConcurrentHashMap<>();
		regionStates = new ConcurrentHashMap<>();

		siteModifiedAt = new ConcurrentHashMap<>();
		siteSyncedAt = new ConcurrentHashMap<>();

		apiClient = ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient();
		
		regionManager = ServiceLocator.InstanceHolder.INSTANCE.getBeaconRegionManager();
		regionManager.setListener(regionListener);
    }

    /**
     * Sets the site manager listener.
     * @param siteManagerListener the listener to notify
     */
    public final void setSiteManagerListener(BeaconEventListener siteManagerListener) {
        this.siteListener = siteManagerListener;
    }

    /**
     * Sets the event manager listener.
     * @param eventManagerListener the listener to notify
     */
    public final void setEventListener(EventTriggerDispatcher eventManagerListener){
        this.eventListener = eventManagerListener;
    }

    /**
     * Starts the ranging of beacons.
     */
    public final void startScanning() {
		// Does nothing while already ranging. Without location authorization ranging stays false,
		// so a later call tries again.
		if (!isRanging()) {
			ServiceLocator.InstanceHolder.INSTANCE.initialize();
			if (LocationManagerClient.isAuthorized()) {
				if (!regionTracker.isMonitoringEnabled()) {
					regionTracker.setMonitoringEnabled(true);
					// the ranging thread is started only once
					if (RegionTracker.rangingThread == null) {
						RegionTracker.rangingThread = new Thread(regionTracker.rangingTask, "BeaconRangerThread");
						RegionTracker.rangingThread.setPriority(Thread.MIN_PRIORITY);
						RegionTracker.rangingThread.start();
					}
				}

				setRanging(true);

				// Syncs only after a recorded full cache update or when the config caches all
				// beacons. In the latter case the date passed may be null.
				if (hasSyncHistory()) {
					apiClient.syncBeacons(getCacheUpdatedAt());
				}
			}
		}
    }

    /**
     * Stops the beacon ranging cycle and clears the beacon cache
     */
    public final void stopScanning() {
		if (isRanging()) {
			if (regionTracker.isMonitoringEnabled()) {
				regionTracker.setMonitoringEnabled(false);
				// Clearing the static reference lets the next startScanning start a new thread.
				if (RegionTracker.rangingThread != null) {
					RegionTracker.rangingThread.interrupt();
					RegionTracker.rangingThread = null;
				}
			}

			// Drops all beacons, indexes and site dates, so afterwards sync history comes only
			// from the config flag.
			beaconsByIdentifier.clear();
			identifiersByIBeaconKey.clear();
			identifiersByAddress.clear();
			setCacheUpdatedAt(null);

			siteSyncedAt.clear();
			siteModifiedAt.clear();

			setRanging(false);

			if (siteListener != null) {
				siteListener.onSitesCleared();
			}
		}
    }

    /**
     * Adds the default region to the monitored regions
     */
    public final void startRegionMonitoring(){
        addRegionEntry(getDefaultRegion());
    }

    /**
     * Removes the default region from the monitored regions
     */
    public final void stopRegionMonitoring(){
        BCBeaconRegion beaconRegion = getDefaultRegion();
        if (regionStates.containsKey(beaconRegion)){
            regionStates.remove(beaconRegion);
        }
    }

    /**
     * Enables region monitoring
     */
    public final void enableMonitoring(){ setMonitoring(true); }

    /**
     * Disables region monitoring
     */
    public final void disableMonitoring(){ setMonitoring(false); }

    /**
     * Returns a copy of all cached beacons
     * @return ArrayList of {@link BCBeacon}
     */
	public final List<BCBeacon> getAllBeacons() {
		// A snapshot, so callers may remove beacons while iterating it.
		return new ArrayList<>(beaconsByIdentifier.values());
	}

    /**
     * Returns the BCBeacon object for the specified identifier string, or null if no such beacon exists
     */
	public final BCBeacon getBeaconByIdentifier(String identifier) {
		return beaconsByIdentifier.get(identifier);
	}

    /**
     * Returns the BCBeacon object for the specified Bluetooth address, or null if no such beacon was found
     */
	public final BCBeacon getBeaconByAddress(String bluetoothAddress) {
		BCBeacon beaconRef = null;

		if (!BCAccountManagerHelper.isBlank(bluetoothAddress)) {
			// Addresses are stored upper-cased, so the lookup upper-cases with the default locale
			// too.
			String identifier = identifiersByAddress.get(bluetoothAddress.toUpperCase(Locale.getDefault()));

			if (identifier != null) {
				beaconRef = beaconsByIdentifier.get(identifier);
			}
		}

		return beaconRef;
	}

    /**
     * Returns the BCBeacon object to which this iBeacon key is assigned, or null if no such beacon was found
     */
	public final BCBeacon getBeaconByIBeaconKey(String iBeaconKey) {
		BCBeacon beaconRef = null;

		if (!BCAccountManagerHelper.isBlank(iBeaconKey)) {
			// Keys are stored upper-cased, so the lookup upper-cases with the default locale too.
			String identifier = identifiersByIBeaconKey.get(iBeaconKey.toUpperCase(Locale.getDefault()));

			if (identifier != null) {
				beaconRef = beaconsByIdentifier.get(identifier);
			}
		}

		return beaconRef;
	}

    /**
     * Returns the identifier String under which given beacon is cached
     */
	public final String findCachedIdentifier(BCBeacon beacon) {
		// Tries the address first, then the key. Returns null for a null beacon or when neither
		// matches.
		String identifier = null;

		if (beacon != null) {
			if (!BCAccountManagerHelper.isBlank(beacon.getBluetoothAddress())) {
				identifier = identifiersByAddress.get(beacon.getBluetoothAddress().toUpperCase(Locale.getDefault()));
			}

			if (BCAccountManagerHelper.isBlank(identifier) && !BCAccountManagerHelper.isBlank(beacon.getIBeaconKey())) {
				identifier = identifiersByIBeaconKey.get(beacon.getIBeaconKey().toUpperCase(Locale.getDefault()));
			}
		}

		return identifier;
	}

    /**
     * Determines if the beacon cache is considered stale due to cache refresh interval
     * @return true if the beacon cache is considered stale
     */
	public final boolean isCacheStale() {
		return getCacheUpdatedAt() == null || (new Date().getTime() - getCacheUpdatedAt().getTime()) > ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().getCacheRefreshIntervalInSeconds();
	}

    /**
     * Purges all beacons saved in the memory cache and database
     */
    public final void purgeAllBeacons() {
		for (BCBeacon beacon : getAllBeacons()) {
			if (getBeaconStore() != null) {
                getBeaconStore().deleteBeacon(beacon);
            }
            removeCachedBeacon(beacon);
		}
    }

    /**
     * Location became available: ranging starts (a no-op while already ranging).
     */
	final void onLocationAuthorized() {
		startScanning();
	}

	final void onLocationUnauthorized() {
		stopScanning();
	}

    /**
     * Reports whether the cache has been updated or all beacons of the app are to be cached.
     */
	boolean hasSyncHistory() {
		return getCacheUpdatedAt() != null || ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().isCacheAllBeaconsForApp();
	}

	/**
	 * With sync history, a stale cache triggers one full sync and nothing else, and a fresh cache
	 * stops here unless nearby discovery is on. Otherwise only one of site, address or key is
	 * used, in that order. Request exceptions are logged and swallowed.
	 */
	private void refreshBeaconFromServer(String siteIdentifier, String bluetoothAddress, String iBeaconKey) {
        if (hasSyncHistory()) {
			if (isCacheStale()) {
				apiClient.syncBeacons(getLatestModifiedAt());
				return;
			}

            if (!ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().isDiscoverBeaconsNearby()) {
				return;
			}
		}

        if (!BCAccountManagerHelper.isBlank(siteIdentifier)) {
			Date date = siteSyncedAt.get(siteIdentifier);
			boolean isCacheStale = date==null || (new Date().getTime() - date.getTime()) > ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().getCacheRefreshIntervalInSeconds();

			if (isCacheStale) {
				try {
					// The modified date is null for a site never recorded and is passed on as is.
					apiClient.syncSiteBeacons(siteIdentifier, siteModifiedAt.get(siteIdentifier));
				} catch (Exception e) {
					Log.e(BCBeaconManager.class.getSimpleName(), e.toString());
				}
			}
		} else if (!BCAccountManagerHelper.isBlank(bluetoothAddress) && ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().isDiscoverBeaconsNearby()){
			try {
				apiClient.requestBeaconByAddress(bluetoothAddress);
			} catch (Exception e){
				Log.e(BCBeaconManager.class.getSimpleName(), e.toString());
			}
		} else if (!BCAccountManagerHelper.isBlank(iBeaconKey) && ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().isDiscoverBeaconsNearby()){
            try {
                apiClient.requestBeaconByIBeaconKey(iBeaconKey);
            } catch (Exception e){
                Log.e(BCBeaconManager.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Skips a null beacon or one with neither address nor key. An unknown beacon is stored under a
     * new random identifier and reported found. A known one is updated only when the incoming copy
     * is synced; otherwise SKIPPED is returned.
     */
    private BCBeaconCachingStatus cacheBeacon(BCBeacon beacon) {
		BCBeaconCachingStatus ret = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SKIPPED;

        if (beacon != null && (!BCAccountManagerHelper.isBlank(beacon.getIBeaconKey()) || !BCAccountManagerHelper.isBlank(beacon.getBluetoothAddress()))) {
			BCBeacon cachedBeacon = null;

            if (!BCAccountManagerHelper.isBlank(beacon.getBluetoothAddress())) {
                cachedBeacon = getBeaconByAddress(beacon.getBluetoothAddress());
            }

            if (cachedBeacon == null && !BCAccountManagerHelper.isBlank(beacon.getIBeaconKey())) {
                cachedBeacon = getBeaconByIBeaconKey(beacon.getIBeaconKey());
            }

            if (cachedBeacon == null) {
                String identifier = UUID.randomUUID().toString().toUpperCase(Locale.getDefault());
				beaconsByIdentifier.put(identifier, beacon);

                if (!BCAccountManagerHelper.isBlank(beacon.getBluetoothAddress())) {
					identifiersByAddress.put(beacon.getBluetoothAddress().toUpperCase(Locale.getDefault()), identifier);
				}

                if (!BCAccountManagerHelper.isBlank(beacon.getIBeaconKey())) {
					identifiersByIBeaconKey.put(beacon.getIBeaconKey().toUpperCase(Locale.getDefault()), identifier);
				}

                beacon.setCachedAt(new Date());
				ret = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED;
				if (siteListener != null) {
                    siteListener.onBeaconFound(beacon);
				}
            } else if (beacon.getSyncStatus() == BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                // The cached instance stays in the maps and only API properties are copied onto
                // it, so references already handed out see the update.
                cachedBeacon.copyApiPropertiesFromBeacon(beacon);
                String identifier = findCachedIdentifier(cachedBeacon);

                if (!BCAccountManagerHelper.isBlank(cachedBeacon.getBluetoothAddress())) {
					identifiersByAddress.put(cachedBeacon.getBluetoothAddress().toUpperCase(Locale.getDefault()), identifier);
				}

                if (!BCAccountManagerHelper.isBlank(cachedBeacon.getIBeaconKey())) {
					identifiersByIBeaconKey.put(cachedBeacon.getIBeaconKey().toUpperCase(Locale.getDefault()), identifier);
				}

				ret = BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SYNCED;

                if (getBeaconStore() != null) {
                    getBeaconStore().saveBeacon(cachedBeacon);
                }

                if (siteListener != null) {
                    siteListener.onBeaconSynced(cachedBeacon);
                }
			}
		}
		return ret;
    }

    /**
     * Caches the given beacons and notifies the site listener of newly cached and synced beacons.
     * A null or empty list is ignored.
     *
     * @param beacons list of {@link BCBeacon}
     * @param siteIdentifier site whose update time is recorded when not refreshing all
     * @param refreshAll whether to record an update of the whole cache
     */
	public final void cacheBeacons(List<BCBeacon> beacons, String siteIdentifier, boolean refreshAll) {
		if (beacons != null) {
			if (beacons.size() > 0) {
				List<BCBeacon> foundBeacons = new ArrayList<>();
				List<BCBeacon> foundAndSyncedBeacons = new ArrayList<>();
				for (BCBeacon beacon : beacons) {
					BCBeaconCachingStatus status = cacheBeacon(beacon);
					if (status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_CACHED) {
						foundBeacons.add(beacon);
					} else if (status == BCBeaconCachingStatus.BC_BEACON_CACHING_STATUS_SYNCED) {
						// cacheBeacon kept the existing instance, so that instance is looked up
						// again to report it instead of the incoming copy.
						BCBeacon cachedBeacon = getBeaconByAddress(beacon.getBluetoothAddress());
						if (cachedBeacon == null) {
                            cachedBeacon = getBeaconByIBeaconKey(beacon.getIBeaconKey());
						}

						if (cachedBeacon != null) {
							foundAndSyncedBeacons.add(cachedBeacon);
                        }
					}
				}

                // Timestamps are recorded after the loop so they cover every beacon cached in this
                // call.
                if (refreshAll) {
					recordCacheUpdate();
				} else if (siteIdentifier != null) {
					recordSiteUpdate(siteIdentifier);
				}
				
				if (foundBeacons.size() > 0) {
					siteListener.onBeaconsFound(foundBeacons);
				}
				
				if (foundAndSyncedBeacons.size() > 0) {
					siteListener.onBeaconsSynced(foundAndSyncedBeacons);
				}
			}
		}
    }

    /**
     * Requests a refresh of the beacons of the given site.
     *
     * @param siteIdentifier
     */
    public final void refreshSite(String siteIdentifier) {
        if (!BCAccountManagerHelper.isBlank(siteIdentifier)) {
			refreshBeaconFromServer(siteIdentifier, null, null);
		}
    }

    /**
     * Remove all beacons from the cache for the specified site
     * @param siteIdentifier
     */
	public final void removeSiteBeacons(String siteIdentifier) {
		if (!BCAccountManagerHelper.isBlank(siteIdentifier)) {
			List<BCBeacon> siteBeacons = BCAccountManagerHelper.filterBeacons(getAllBeacons(), siteIdentifier);

			if (siteBeacons != null && siteBeacons.size() > 0) {
				for (BCBeacon beacon : siteBeacons) {
					removeCachedBeacon(beacon);
				}
			}
		}
	}

	/**
	 * Passes the given region and time to the region tracker on entering the region.
	 * @param regionIdentifier the region ID
	 * @param timestampMs the time passed to the region tracker
	 */
	public final void enterRegion(String regionIdentifier, long timestampMs) {
		if (!BCAccountManagerHelper.isBlank(regionIdentifier)) {
			regionTracker.enterRegion(regionIdentifier, timestampMs);
		}
	}
	
	/**
	 * Passes the given region and time to the region tracker on leaving the region.
	 * @param regionIdentifier the region ID
	 * @param timestampMs the time passed to the region tracker
	 */
	public final void exitRegion(String regionIdentifier, long timestampMs) {
        if (!BCAccountManagerHelper.isBlank(regionIdentifier)) {
			regionTracker.exitRegion(regionIdentifier, timestampMs);
		}
	}

    /**
     * Handles a beacon advertisement received from a bluetooth scan
     * @param bluetoothAddress the peripheral identifier of the sender
     * @param valteNorAdData the parsed advertisement data
     * @param rssi The received signal strength in dBm
     * @param regionIdentifier the region the beacon was ranged in
     */
	public final void onBeaconDiscovered(String bluetoothAddress, Map<String, String> valteNorAdData, int rssi, String regionIdentifier) {
        String proximityUUID = valteNorAdData.get("BC_ADVERTISEMENT_DATA_PROXIMITY_UUID_STRING_KEY");
		Integer major = null, minor = null;
        // A missing major or minor stays null. A non-numeric value makes Integer.parseInt throw
        // out of this method.
        if (valteNorAdData.get("BC_ADVERTISEMENT_DATA_MAJOR_KEY") != null) {
			major = Integer.parseInt(valteNorAdData.get("BC_ADVERTISEMENT_DATA_MAJOR_KEY"));
        }
        if (valteNorAdData.get("BC_ADVERTISEMENT_DATA_MINOR_KEY") != null) {
			minor = Integer.parseInt(valteNorAdData.get("BC_ADVERTISEMENT_DATA_MINOR_KEY"));
		}
        String bluetoothAddressData = valteNorAdData.get("BC_ADVERTISEMENT_DATA_BLUETOOTH_ADDRESS_STRING_KEY");

		String iBeaconKey = BCAccountManagerHelper.formatIdentifier(proximityUUID, major, minor);

		BCBeacon beacon = null;
		Date date = new Date();
        
		if (!BCAccountManagerHelper.isBlank(bluetoothAddressData)) { //look up beacon by bluetooth address first
            beacon = getBeaconByAddress(bluetoothAddressData);
		}
		
		if (beacon == null && !BCAccountManagerHelper.isBlank(iBeaconKey)) { //if no beacon was found by bluetooth address, and iBeaconKey is not null, look up by iBeaconKey
            beacon = getBeaconByIBeaconKey(iBeaconKey);
		}

		// For a known beacon, refreshes discovery data and, while it is unsynced or only restored,
		// requests its record by address, else by key.
		if (beacon != null) {
			beacon.setLastDiscoveredAt(date);
			beacon.setPeripheralIdentifier(bluetoothAddress);
			beacon.setValteNorAdData(valteNorAdData);
			if (beacon.getFirstDiscoveredAt() == null) {
				BCAccountManagerHelper.isBlank(beacon.getBluetoothAddress());
				BCAccountManagerHelper.isBlank(beacon.getIBeaconKey());
				beacon.setFirstDiscoveredAt(date);
			}
			if (beacon.getSyncStatus() == BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED || beacon.getSyncStatus() == BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
				if (!BCAccountManagerHelper.isBlank(beacon.getBluetoothAddress())) {
					try {
						apiClient.requestBeaconByAddress(beacon.getBluetoothAddress());
					} catch (Exception e) {
						Log.e(BCBeaconManager.class.getSimpleName(), e.toString());
					}
                } else if (!BCAccountManagerHelper.isBlank(beacon.getIBeaconKey())) {
                    try {
                        apiClient.requestBeaconByIBeaconKey(beacon.getIBeaconKey());
                    } catch (Exception e) {
                        Log.e(BCBeaconManager.class.getSimpleName(), e.toString());
                    }
                }
			}

		} else if (BCAccountManagerHelper.isBlank(iBeaconKey) && BCAccountManagerHelper.isBlank(bluetoothAddressData)) {
            return; //we did not find a beacon, nor does our ad data have anything we can use to uniquely identify this beacon
        } else { //lazy load
			if (getBeaconStore() != null) { //if DB is available, look up by ibeacon key / bluetooth address
				// The store is tried by key first, whereas the memory lookup above tries the
				// address first.
				if (!BCAccountManagerHelper.isBlank(iBeaconKey)) {
					beacon = getBeaconStore().findByIBeaconKey(iBeaconKey);
				}

				if (beacon == null && !BCAccountManagerHelper.isBlank(bluetoothAddressData)) {
					beacon = getBeaconStore().findByBluetoothAddress(bluetoothAddressData);
				}
			}

			if (beacon == null) {
				beacon = new BCBeacon();
			}

			beacon.setProximityUUIDString(proximityUUID);
			beacon.setMajor(major);
			beacon.setMinor(minor);
			beacon.setBluetoothAddress(bluetoothAddressData);
			beacon.setLastDiscoveredAt(date);
			beacon.setPeripheralIdentifier(bluetoothAddress);
			beacon.setValteNorAdData(valteNorAdData);
			if (beacon.getFirstDiscoveredAt() == null) {
				beacon.setFirstDiscoveredAt(date);
			}

			cacheBeacon(beacon);

			refreshBeaconFromServer(null, beacon.getBluetoothAddress(), beacon.getIBeaconKey());
			if (!BCAccountManagerHelper.isBlank(beacon.getBluetoothAddress())) {
				try {
					apiClient.requestBeaconByAddress(beacon.getBluetoothAddress());
				} catch (Exception e) {
					Log.e(BCBeaconManager.class.getSimpleName(), e.toString());
				}
            } else if (!BCAccountManagerHelper.isBlank(beacon.getIBeaconKey())) {
                try {
                    apiClient.requestBeaconByIBeaconKey(beacon.getIBeaconKey());
                } catch (Exception e) {
                    Log.e(BCBeaconManager.class.getSimpleName(), e.toString());
                }
            }
        }

		// update the range daemon state
		if (beacon != null && (beacon.getSyncStatus() == BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_SYNCED || beacon.getSyncStatus() == BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_RESTORED)) {
			// Only synced or restored beacons feed RSSI stats, keyed by cache identifier.
			String identifier = findCachedIdentifier(beacon);
			if (!BCAccountManagerHelper.isBlank(regionIdentifier)) {
				RegionEntry rangedRegion = regionTracker.regionEntries.get(regionIdentifier);
				// An unranged region replaces the current one: the current region is exited and
				// the new one entered, both stamped with now in milliseconds.
				if (rangedRegion == null) {
					regionTracker.exitRegion(regionTracker.getCurrentRegion(), new Date().getTime());
					regionTracker.enterRegion(regionIdentifier, new Date().getTime());
					rangedRegion = regionTracker.regionEntries.get(regionIdentifier);
				}
				RssiStats stats = rangedRegion.beaconStates.get(identifier);
				if (stats == null) {
					stats = new RssiStats();
					rangedRegion.beaconStates.put(identifier, stats);
				}
				// only RSSI values between -100 and -30 dBm are counted
				if (rssi >= -100 && rssi <= -30) {
					stats.sampleCount++;
					stats.rssiSum += rssi;
					// Averages all counted samples. For example, -60, -70 and -65 give a sum of
					// -195 over 3 samples, which averages to -65.
					stats.averageRssi = (int) Math.round((double) stats.rssiSum / stats.sampleCount);
					// Weights the previous value 1 and the average 3, with integer division
					// truncating toward zero. For example, previous -81 and average -60 give -261
					// / 4 = -65. A previousRssi of 0 or above uses the average alone.
					if (stats.previousRssi < 0) {
						stats.smoothedRssi = (stats.previousRssi + stats.averageRssi * 3) / 4;
					} else {
						stats.smoothedRssi = stats.averageRssi;
					}
				}
			}
		}
	}
	
	/**
	 * Removes the beacon (corresponding to the provided {@link BCBeacon} instance) from the caching system.
	 * 
	 * @param beacon
	 */
	private void removeCachedBeacon(BCBeacon beacon) {
		if (beacon != null) {
			String iBeaconKey = beacon.getIBeaconKey();
			if (!BCAccountManagerHelper.isBlank(iBeaconKey)) {
				String identifier = identifiersByIBeaconKey.get(iBeaconKey);
				if (identifier != null) {
					identifiersByIBeaconKey.remove(identifier);
					beaconsByIdentifier.remove(identifier);
				}
			}

			String bluetoothAddress = beacon.getBluetoothAddress();
			if (!BCAccountManagerHelper.isBlank(bluetoothAddress)) {
				String identifier = identifiersByAddress.get(bluetoothAddress);
				if (identifier != null) {
					identifiersByAddress.remove(identifier);
					beaconsByIdentifier.remove(identifier);
				}
			}
		}
    }

	/**
	 * The diff tests keep the smallest modifiedAt: a stored 5000 ms and a beacon at 3000 ms give a
	 * diff of 2000, which is above 0, so 3000 is kept. A null start gives diff 1, so the first
	 * beacon is always taken.
	 */
	private void recordCacheUpdate() {
		Date date = new Date();
		Date latestModified = null;
		
		for (BCBeacon beacon : BCAccountManagerHelper.filterBySynced(getAllBeacons(), true)) {
			if (beacon.getSiteID() != null) {
				Date modified = siteModifiedAt.get(beacon.getSiteID());
				long diff;
				if (modified == null) {
					diff = 1;
				} else {
					diff = modified.getTime() - beacon.getModifiedAt().getTime();
				}

				if (diff > 0) {
					siteModifiedAt.put(beacon.getSiteID(), beacon.getModifiedAt());
				}

				siteSyncedAt.put(beacon.getSiteID(), date);
			}

            long diff;
            if (latestModified == null) {
				diff = 1;
			} else {
                diff = latestModified.getTime() - beacon.getModifiedAt().getTime();
			}

			if (diff > 0) {
				latestModified = beacon.getModifiedAt();
			}
		}

		// Set even when no beacon passed the filter, in which case latestModifiedAt becomes null.
		setCacheUpdatedAt(date);

		modifiedWriteLock.lock();
		try {
			latestModifiedAt = latestModified;
		} finally {
			modifiedWriteLock.unlock();
		}
	}
	
	/**
	 * Keeps the smallest modifiedAt over this site's flagged beacons. siteModifiedAt is left alone
	 * when none match, but siteSyncedAt is always set to now.
	 */
	private void recordSiteUpdate(String siteIdentifier) {
		Date latestModified = null;

		for (BCBeacon beacon : BCAccountManagerHelper.filterBySynced(BCAccountManagerHelper.filterBeacons(getAllBeacons(), siteIdentifier), true)) {
            long diff;
            if (latestModified == null) {
				diff = 1;
			} else {
                diff = latestModified.getTime() - beacon.getModifiedAt().getTime();
			}

			if (diff > 0) {
				latestModified = beacon.getModifiedAt();
			}
		}

		if (latestModified != null) {
			siteModifiedAt.put(siteIdentifier, latestModified);
		}

		siteSyncedAt.put(siteIdentifier, new Date());
	}

    /**
     * Re-adding an equal region replaces its entry with a fresh one, resetting its state.
     */
    void addRegionEntry(BCBeaconRegion beaconRegion) {
        if (regionStates.containsKey(beaconRegion)) {
			regionStates.remove(beaconRegion);
		}

		regionStates.put(beaconRegion, new BeaconRegionState(null, false));

	}

    /**
     * The result of caching a beacon.
     */
    public enum BCBeaconCachingStatus {
        BC_BEACON_CACHING_STATUS_SKIPPED,
        BC_BEACON_CACHING_STATUS_CACHED,
        BC_BEACON_CACHING_STATUS_SYNCED
    }

}
