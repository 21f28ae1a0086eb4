/*
 * Models a queued API request whose lifecycle state and operation type are each guarded by their
 * own read/write lock. The constructor builds one completion callback. On success it picks the
 * manager cache to fill from the operation type and the bundle keys, then marks the operation
 * finished and routes a notification to the API client or the task executor by the same type.
 * dispatch hands that callback to the concrete subclass, and needsExecution lets a caller skip
 * operations whose data is already cached and synced. The operation type should be set before
 * dispatch, because every branch of the callback reads it.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base for queued API operations. It keeps its state and type behind separate read/write locks.
 * One shared callback writes each result into the matching manager's cache and then notifies the
 * BeaconApiClient or the task executor, depending on the operation type.
 */
abstract class BCOperation
{
	/**
	 * Lifecycle states; a new operation starts in READY, and the shared callback moves it to
	 * FINISHED on both success and failure.
	 */
	public enum BCOperationState
	{
		BC_OPERATION_PAUSED_STATE,
		BC_OPERATION_READY_STATE,
		BC_OPERATION_EXECUTING_STATE,
		BC_OPERATION_FINISHED_STATE,
		BC_OPERATION_CANCELLED_STATE,
	};

	/**
	 * Selects what the callback caches and whom it notifies. Only the CACHE_* and POST_* types are
	 * handled in this class; the rest pass through the callback with no cache write or
	 * notification beyond the state change.
	 */
	public enum BCOperationType
	{
		BC_OPERATION_TYPE_UNKNOWN,

		BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION,
		BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID,
		BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
		BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS,
		BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY,
		BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
		BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP,
		BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP,
		BC_OPERATION_TYPE_POST_BEACON_VISITS,
		BC_OPERATION_TYPE_POST_MARKERS,
		BC_OPERATION_TYPE_POST_EVENTS,
		BC_OPERATION_TYPE_CACHE_BEACON_REGIONS,

	    // Login
		BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
		BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN,

		// StaticResources
		BC_OPERATION_TYPE_GET_PLATFORM_TYPES,
		BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES,
		BC_OPERATION_TYPE_GET_TARGET_SPEEDS,
		BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES,
		BC_OPERATION_TYPE_GET_BEACON_MODES,

		// BCBeacon update
		BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID,
		BC_OPERATION_TYPE_GET_BEACON_VERSION_WITH_VERSION,
		BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION,
		BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION_UPDATE_WITH_VERSION,
		BC_OPERATION_TYPE_LATEST_VERSION_OF_BEACON,

		// BCAccount
		BC_OPERATION_TYPE_GET_APP_TOKEN,
		BC_OPERATION_TYPE_GET_TEAMS,
		BC_OPERATION_TYPE_GET_APPS,
		BC_OPERATION_TYPE_GET_TEAMMATES,
		BC_OPERATION_TYPE_GET_SITES,
		BC_OPERATION_TYPE_GET_CATEGORIES,
		BC_OPERATION_TYPE_GET_BEACONS,
		BC_OPERATION_TYPE_GET_TEAM_INVITES,
		BC_OPERATION_TYPE_SEND_TEAM_INVITE,
		BC_OPERATION_TYPE_GET_ALERTS,
		BC_OPERATION_TYPE_GET_TEAM_INSIGHTS,
		BC_OPERATION_TYPE_GET_SITE_INSIGHTS,
		BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS,
		BC_OPERATION_TYPE_GET_BEACON_INSIGHTS,
		BC_OPERATION_TYPE_GET_APP_INSIGHTS,
		BC_OPERATION_TYPE_CREATE_BEACON,
		BC_OPERATION_TYPE_UPDATE_BEACON,
		BC_OPERATION_TYPE_DELETE_BEACON,
		BC_OPERATION_TYPE_CREATE_TEAM,
		BC_OPERATION_TYPE_UPDATE_TEAM,
		BC_OPERATION_TYPE_DELETE_TEAM,
		BC_OPERATION_TYPE_SWITCH_TO_TEAM,
		BC_OPERATION_TYPE_CREATE_APP,
		BC_OPERATION_TYPE_UPDATE_APP,
		BC_OPERATION_TYPE_DELETE_APP,
		BC_OPERATION_TYPE_CREATE_SITE,
		BC_OPERATION_TYPE_UPDATE_SITE,
		BC_OPERATION_TYPE_DELETE_SITE,
		BC_OPERATION_TYPE_CREATE_CATEGORY,
		BC_OPERATION_TYPE_CREATE_CATEGORIES,
		BC_OPERATION_TYPE_UPDATE_CATEGORY,
		BC_OPERATION_TYPE_DELETE_CATEGORY
	}

	/**
	 * State and type use separate locks, so reading one never waits on a writer of the other.
	 */
	private final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
	private final Lock stateReadLock = stateLock.readLock();
	private final Lock stateWriteLock = stateLock.writeLock();
	private final ReentrantReadWriteLock typeLock = new ReentrantReadWriteLock();
	private final Lock typeReadLock = typeLock.readLock();
	private final Lock typeWriteLock = typeLock.writeLock();
	/**
	 * Set to false by the constructor and read through getActive; nothing in this class sets it to
	 * true.
	 */
	volatile Boolean active;
	/**
	 * Starts as the empty string; callers set a path-like value such as "teams" or "teams/" plus
	 * an ID.
	 */
	private volatile String identifier;
    private volatile BCOperationType operationType;
    private volatile BCOperationState state;

	/**
	 * Built once in the constructor and handed to subclasses by dispatch; it captures this
	 * operation as self.
	 */
	private OperationCallback callback;

	public final String getIdentifier() {
		String value;
		synchronized(this.identifier){
			value = this.identifier;
		}
		return value;
	}

	public final void setIdentifier(final String value) {
		synchronized(this.identifier){
			this.identifier = value;
		}
	}

	public final Boolean getActive() {
		Boolean value;
		synchronized(this.active){
			value = this.active;
		}
		return value;
	}

    /**
     * Leaves operationType null until setOperationType is called. With a null type no branch of
     * the callback matches, so finishing only changes the state.
     */
    public BCOperation(){
		final BCOperation self = this;
		this.callback = new OperationCallback() {
			@Override
			public final void onSuccess (Bundle responseData) {
				if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
					// Fetching every beacon for the app is the only beacon path that passes true
					// as the last cacheBeacons argument; the partial lookups below pass false.
					ArrayList<BCBeacon> beacons = responseData.getParcelableArrayList("ValteNorSDK_BEACONS");
					ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().cacheBeacons(beacons, null, true);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
					ArrayList<BCBeacon> beacons = responseData.getParcelableArrayList("ValteNorSDK_BEACONS");
					// For a site lookup the site id comes from the operation itself; for the two
					// nearby-beacon lookups it is taken from the first returned beacon. For
					// example, a response of three beacons whose first is in site S caches all
					// three under S.
					String siteId = null;
					if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID){
						siteId = ((PaginatedOperation)self).siteId;
					} else if (beacons.size() > 0) {
						siteId = beacons.get(0).getSiteID();
					}

					ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().cacheBeacons(beacons, siteId, false);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
					ArrayList<BCSite> sites = responseData.getParcelableArrayList("ValteNorSDK_SITES");
					// The cached location is updated only after the sites are stored. If
					// cacheSites throws, the exception is logged and the old location stays, so
					// the 250 m check in needsExecution still compares against the earlier point.
					try
					{
						ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().cacheSites(sites, false);
						BeaconApiClient.setCachedLocation(((PaginatedOperation)self).location);
					}
					catch (Exception e)
					{
						Log.e("BCOperation", e.toString());
					}
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
					ArrayList<BCSite> sites = responseData.getParcelableArrayList("ValteNorSDK_SITES");
					try
					{
						// True marks this as the full site list, unlike the nearby and single-site
						// paths, which pass false.
						ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().cacheSites(sites, true);
					}
					catch (Exception e)
					{
						Log.e("BCOperation", e.toString());
					}
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS){
					ArrayList<BCBeaconRegion> beaconRegions = responseData.getParcelableArrayList("ValteNorSDK_BEACON_REGIONS");
					try{
						ServiceLocator.InstanceHolder.INSTANCE.getBeaconRegionManager().cacheRegions(beaconRegions);
					}catch(Exception e){
						Log.e("BCOperation", e.toString());
					}
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
					// A single beacon is wrapped in a one-element list so it goes through the same
					// cacheBeacons path, with no site id.
					BCBeacon beacon = responseData.getParcelable("ValteNorSDK_BEACON");
					List<BCBeacon> temp = new ArrayList<BCBeacon>();
					temp.add(beacon);
					ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().cacheBeacons(temp, null, false);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
					BCSite site = responseData.getParcelable("ValteNorSDK_SITE");
					try
					{
						List<BCSite> temp = new ArrayList<BCSite>();
						temp.add(site);
						ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().cacheSites(temp, false);
					}
					catch (Exception e)
					{
						Log.e("BCOperation", e.toString());
					}
				}

				// Finished is set before the API client or executor is notified, so a listener that
				// checks isFinished already sees true.
				self.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
				// Beacon-cache types go to onBeaconOperationFinished, site types to
				// onSiteOperationFinished and regions to their own method, and false is passed as
				// the second argument on every path.
				if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
					ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().onBeaconOperationFinished(self, false);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
					ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().onSiteOperationFinished(self, false);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS){
					ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().onBeaconRegionOperationFinished(self, false);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
					ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().onSiteOperationFinished(self, false);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
					// Each completed post, successful or not, queues the next upload of the same
					// kind, since onFailure repeats this branch.
					ServiceLocator.InstanceHolder.INSTANCE.getTaskExecutor().queueBeaconVisitUpload();
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_MARKERS) {
					ServiceLocator.InstanceHolder.INSTANCE.getTaskExecutor().queueMarkersUpload();
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS){
					ServiceLocator.InstanceHolder.INSTANCE.getTaskExecutor().queueEventsUpload();
				}
			}

			@Override
			public final void onResult (Bundle result) {

			}

			@Override
			public final void onFailure (BCError error) {
				// Failure sends the same notifications as success but leaves the caches untouched.
				// The API client's bookkeeping therefore does not depend on the outcome.
				self.setState(BCOperationState.BC_OPERATION_FINISHED_STATE);
				if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
					ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().onBeaconOperationFinished(self, false);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP ||
						self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
					ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().onSiteOperationFinished(self, false);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS){
					ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().onBeaconRegionOperationFinished(self, false);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
					ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().onSiteOperationFinished(self, false);
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
					ServiceLocator.InstanceHolder.INSTANCE.getTaskExecutor().queueBeaconVisitUpload();
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_MARKERS) {
					ServiceLocator.InstanceHolder.INSTANCE.getTaskExecutor().queueMarkersUpload();
				} else if (self.getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
					ServiceLocator.InstanceHolder.INSTANCE.getTaskExecutor().queueEventsUpload();
				}

			}
		};

		this.identifier = "";
		this.active = false;
		this.state = BCOperationState.BC_OPERATION_READY_STATE;
	}

	/**
	 * Reads under the state read lock, so many readers can check isFinished or isCancelled at once
	 * while setState excludes them.
	 */
	public final BCOperationState getState()
	{
		stateReadLock.lock();
		try {
			return state;
		} finally {
			stateReadLock.unlock();
		}
	}

	public final void setState(BCOperationState newState)
	{
		stateWriteLock.lock();
		try {
			this.state = newState;
		} finally {
			stateWriteLock.unlock();
		}
	}

	public final BCOperationType getOperationType()
	{
		typeReadLock.lock();
		try {
			return operationType;
		} finally {
			typeReadLock.unlock();
		}
	}

	/**
	 * Call before dispatch or start; the callback and needsExecution both branch on this value.
	 */
	public final void setOperationType(BCOperationType newType)
	{
		typeWriteLock.lock();
		try {
			this.operationType = newType;
		} finally {
			typeWriteLock.unlock();
		}
	}

	/**
	 * Only these three subclasses are started; any other subclass does nothing here.
	 * AppRequestOperation is given no handler.
	 */
	public final void dispatch(final OperationHandler handler) {
	    if (this instanceof PaginatedOperation){
		    ((PaginatedOperation)this).start(this.callback, handler);
	    } else if (this instanceof AppRequestOperation){
		    ((AppRequestOperation)this).execute(this.callback);
	    } else if (this instanceof PostObjectsOperation){
		    ((PostObjectsOperation)this).start(this.callback, handler);
	    }
	}

	/**
	 * Both callback paths set FINISHED, so this turns true after either outcome; a cancelled
	 * operation reports false here.
	 */
	public final boolean isFinished()
	{
		return getState() == BCOperationState.BC_OPERATION_FINISHED_STATE;
	}

	public final boolean isCancelled()
	{
		return getState() == BCOperationState.BC_OPERATION_CANCELLED_STATE;
	}

	/**
	 * Answers whether a network call is still wanted. It returns false when the data the operation
	 * would fetch is already cached and synced, and true for any type or subclass not listed.
	 */
	public final boolean needsExecution()
	{
		if (this instanceof PaginatedOperation){
			PaginatedOperation op = (PaginatedOperation)this;
			BCBeacon beacon;
			if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP)
			{
				if (!ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().hasSyncHistory())
					return false;
			}
			else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY)
			{
				// A nearby lookup is skipped only if the keyed beacon is both cached and synced; a
				// cached but unsynced beacon still triggers the fetch.
				beacon = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().getBeaconByIBeaconKey(op.ibeaconKey);
				if (beacon != null && beacon.isSynced())
					return false;
			}
			else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS)
			{
				beacon = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().getBeaconByAddress(op.bluetoothAddress);
				if (beacon != null && beacon.isSynced())
					return false;
			}
			else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID)
			{
				// Any cached beacon belonging to op.siteId is enough to skip the site's fetch;
				// with no beacons cached at all the filter is not run and the fetch proceeds.
				List<BCBeacon> beacons = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().getAllBeacons();
				if (beacons != null && beacons.size() > 0)
				{
					beacons = BCAccountManagerHelper.filterBeacons(beacons, op.siteId);
					if (beacons != null && beacons.size() > 0)
						return false;
				}
			}
			else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP)
			{
				if (!ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().isAllSitesCached())
					return false;
			}
			else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION)
			{
				// Example: a request 120 m from the cached location returns false and is skipped,
				// while one 300 m away returns true. With no cached location it always runs; the
				// cached location is set by the sites-nearby success path above.
				double minMetersToFetchSites = 250.0;
				if (BeaconApiClient.getCachedLocation() != null && op.location.distanceTo(BeaconApiClient.getCachedLocation()) < minMetersToFetchSites)
					return false;
			}
		} else if (this instanceof AppRequestOperation) {
			AppRequestOperation op = (AppRequestOperation)this;
			if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS){
				// lookupKey is used as the Bluetooth address for this lookup.
				BCBeacon beacon = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().getBeaconByAddress(op.lookupKey);
				if (beacon != null && beacon.isSynced()){
					return false;
				}
			} else if (op.getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID){
				// lookupKey is used as the site id for this lookup.
				BCSite site = ServiceLocator.InstanceHolder.INSTANCE.getSiteManager().getSite(op.lookupKey);
				if (site != null && site.isSynced()){
					return false;
				}
			}
		}

		// Reached for every case not ruled out above, including subclasses other than these two.
		return true;
	}

	/**
	 * Subclass hook; nothing in this class calls it.
	 */
	abstract void perform();
}
