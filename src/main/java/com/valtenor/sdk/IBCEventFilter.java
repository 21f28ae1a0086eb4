package com.valtenor.sdk;

import java.util.List;
import java.util.Map;

/**
 * Each implementation narrows the beacons considered for an event.
 */
interface IBCEventFilter {
	boolean shouldApplyFilterWhenNoBeaconsRemaining();

	/**
	 * Beacon state maps are keyed by beacon ID.
	 */
	List<BCBeacon> filterBeaconsForEvent(final BCEventFilterContext filterContext, final Map<String, Map<String, Object>> filterState);
}
