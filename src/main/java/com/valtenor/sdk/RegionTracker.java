package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks entered regions as a chain linked by parentKey. While monitoring is enabled, rangingTask
 * reports that region's beacons to the listener about once a second.
 */
final class RegionTracker {
	BeaconManagerListener	listener;

	/**
	 * The last region we were told we entered.
	 */
	private volatile String	currentRegion;

	/**
	 * The region we were in most recently (before currentRegion).
	 */
	private volatile String	previousRegion;

	/**
	 * Convenience to check currentRegion and also acquire lock.
	 */
	String getCurrentRegion() {
		// Every lock here is taken on the field's current value, so these fields must never be
		// null. The constructor seeds them with "" and false.
		synchronized (currentRegion) {
			return currentRegion;
		}
	}

	private void setCurrentRegion(String region) {
		synchronized (currentRegion) {
			currentRegion = region;
		}
	}

	/**
	 * Convenience to check previousRegion and also acquire lock.
	 */
	String getPreviousRegion() {
		synchronized (previousRegion) {
			return previousRegion;
		}
	}

	private volatile Boolean	reportingPreviousRegion;

	/**
	 * Convenience to check reportingPreviousRegion and also acquire lock.
	 */
	boolean isReportingPreviousRegion() {
		synchronized (reportingPreviousRegion) {
			return reportingPreviousRegion;
		}
	}

	/**
	 * Convenience to set reportingPreviousRegion and also acquire lock.
	 */
	void setReportingPreviousRegion(boolean reporting) {
		synchronized (reportingPreviousRegion) {
			reportingPreviousRegion = reporting;
		}
	}

	private volatile Boolean	monitoringEnabled;

	/**
	 * Convenience to check monitoringEnabled and also acquire lock.
	 */
	boolean isMonitoringEnabled() {
		synchronized (monitoringEnabled) {
			return monitoringEnabled;
		}
	}

	/**
	 * Convenience to set monitoringEnabled and also acquire lock.
	 */
	void setMonitoringEnabled(boolean enabled) {
		synchronized (monitoringEnabled) {
			monitoringEnabled = enabled;
		}
	}

	BCBeaconManager				beaconManager;
	Map<String, RegionEntry>	regionEntries;

	public RegionTracker(BCBeaconManager beaconManager, BeaconManagerListener listener) {
		this.listener = listener;
		this.currentRegion = "";
		this.previousRegion = "";
		this.reportingPreviousRegion = false;
		this.monitoringEnabled = false;
		this.beaconManager = beaconManager;
		this.regionEntries = new ConcurrentHashMap<String, RegionEntry>();
	}

	/**
	 * Blank identifiers are ignored. The parent of a new entry is the region last exited.
	 * Re-entering a region that is already known keeps its existing entry and createdAt.
	 */
	public final void enterRegion(String identifier, long timestampMs) {
		if (BCAccountManagerHelper.isBlank(identifier))
			return;
		setCurrentRegion(identifier);
		RegionEntry re = regionEntries.get(identifier);
		if (re == null) {
			String parentKey = getPreviousRegion();
			re = new RegionEntry(identifier, parentKey, new Date(timestampMs));
			if (!BCAccountManagerHelper.isBlank(parentKey)) {
				RegionEntry parent = regionEntries.get(parentKey);
				// Only clear if regions are more than 1 minute old -- time to
				// move to brand new context
				if (parent != null && parent.createdAt != null) {
					// Example: parent created at 10000 ms and entry at 75000 ms gives 65000 >
					// 60000, so every entry is cleared, the parent included. The new entry then
					// starts empty with a parentKey that points at nothing.
					if ((timestampMs - parent.createdAt.getTime()) > 60000L) {
						regionEntries.clear();
					} else {
						re.mergeFrom(parent);
					}
				}
			}
			regionEntries.put(identifier, re);
		}
	}

	public final void exitRegion(String identifier, long timestampMs) {
		if (BCAccountManagerHelper.isBlank(identifier))
			return;
		RegionEntry re = regionEntries.get(identifier);
		if (re != null) {
			// nothing to do for this...
			Date exitTime = new Date(timestampMs);
		}
		// Setting previousRegion and clearing currentRegion makes the next ranging pass report the
		// exited region one more time, because setReportingPreviousRegion(true) switches the pass to
		// previousRegion.
		synchronized (previousRegion) {
			previousRegion = identifier;
		}
		setCurrentRegion("");
		setReportingPreviousRegion(true);

		re = regionEntries.get(identifier);
		// While more than 5 entries remain, the loop walks up from the exited entry and removes
		// the first one whose parent is blank or missing, which is the root of the chain. Each
		// exit removes at most one entry.
		while (re != null && regionEntries.size() > 5) {
			if (BCAccountManagerHelper.isBlank(re.parentKey)) {
				// no more -- we are done
				regionEntries.remove(re.key);
				break;
			}
			RegionEntry parent = regionEntries.get(re.parentKey);
			if (parent == null) {
				// don't have parent
				regionEntries.remove(re.key);
				break;
			}
			re = regionEntries.get(re.parentKey);
		}
	}

	static Thread	rangingThread;
	final Runnable	rangingTask	= new Runnable() {
									public final void run() {
										// Stops when monitoring is disabled or the thread is
										// interrupted. With a blank region id a pass sends no
										// notification.
										while (isMonitoringEnabled() && !Thread.currentThread().isInterrupted()) {
											// this is where we "range"
											String regionId = getCurrentRegion();
											if (isReportingPreviousRegion()) {
												regionId = getPreviousRegion();
											}
											if (!BCAccountManagerHelper.isBlank(regionId)) {
												List<BCBeacon> beaconsToRange = new ArrayList<BCBeacon>();
												RegionEntry re = regionEntries.get(regionId);
												if (re != null) {
													for (String beaconIdentifier : re.beaconStates.keySet()) {
														RssiStats rssiStats = re.beaconStates.get(beaconIdentifier);
														BCBeacon beacon = beaconManager.getBeaconByIdentifier(beaconIdentifier);
														if (beacon != null) {
															// The timestamps are set on the managed beacon
															// itself, before the copy is taken, so the copy
															// carries them too.
															beacon.setLastRangedAt(new Date());
															if (beacon.getFirstRangedAt() == null) {
																beacon.setFirstRangedAt(new Date());
															}
															BCBeacon copy = beacon.copy();
															// A negative smoothedRssi is used as the RSSI. With
															// a path-loss exponent of 2, RSSI -69 and 1 m power
															// -59 give 10^(-10/-20) ≈ 3.16 m, which is FAR. RSSI
															// -59 gives 1 m, which is NEAR.
															if (rssiStats.smoothedRssi < 0) {
																copy.setRSSI(rssiStats.smoothedRssi);
																int measuredPower = beacon.getMeasuredPowerAt1MeterFromBCAdData();
																// log-distance path loss estimate from RSSI and 1 m reference power
																copy.setAccuracy(Math.pow(10d, (float) (copy.getRSSI().intValue() - measuredPower) / (-10f * 2f)));
																double dist = copy.getAccuracy();

																// Bands are (0, 0.5) immediate, [0.5, 3) near and
																// above 3 far. Exactly 3.0, or any non-positive
																// value, falls to unknown.
																if (dist > 0f && dist < 0.5f) {
																	copy.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);
																} else if (dist >= 0.5f && dist < 3f) {
																	copy.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
																} else if (dist > 3f) {
																	copy.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_FAR);
																} else {
																	copy.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
																}
																beaconsToRange.add(copy);
															} else {
																// Checks at most 3 ancestors and stops before the
																// root, the one with a blank parentKey. If an
																// ancestor has no stats for the beacon or a
																// negative averageRssi, the beacon is reported with
																// RSSI 0 and accuracy -1.
																if (!BCAccountManagerHelper.isBlank(re.parentKey)) {
																	RegionEntry parent = regionEntries.get(re.parentKey);
																	for (int depth = 0; parent != null; depth++) {
																		if (BCAccountManagerHelper.isBlank(parent.parentKey) || depth >= 3) {
																			break;
																		}
																		RssiStats parentStats = parent.beaconStates.get(beaconIdentifier);
																		if (parentStats == null || parentStats.averageRssi < 0) {
																			copy.setRSSI(0);
																			copy.setAccuracy(-1d);
																			copy.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
																			beaconsToRange.add(copy);
																			break;
																		}
																		parent = regionEntries.get(parent.parentKey);
																	}
																}
															}
														}
													}
												}
												// Sorted nearest first. Negative accuracy means
												// unknown and is placed last.
												Collections.sort(beaconsToRange, new Comparator<BCBeacon>() {
													public final int compare(BCBeacon beacon1, BCBeacon beacon2) {
														if (beacon1.getAccuracy() < 0d || beacon2.getAccuracy() < 0d) {
															if (beacon1.getAccuracy() < 0d && beacon2.getAccuracy() < 0d) {
																return 0;
															} else if (beacon1.getAccuracy() < 0d) {
																return 1;
															} else if (beacon2.getAccuracy() < 0d) {
																return -1;
															}
														}
														return beacon1.getAccuracy().compareTo(beacon2.getAccuracy());
													}
												});
												listener.notifyBeaconsUpdated(beaconsToRange);
												// Reset after one pass, so the exited region is
												// reported only once. Later passes use
												// currentRegion.
												setReportingPreviousRegion(false);
											}
											try {
												Thread.sleep(1000);
											} catch (InterruptedException e) {
												// Restores the interrupt flag before leaving the
												// loop so that the thread's owner can still see it.
												Thread.currentThread().interrupt();
												break;
											}
										}
									}
								};
}
