package com.valtenor.sdk;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One node in the region chain. parentKey names the region that was exited before this one was
 * entered.
 */
final class RegionEntry {
	String					key;
	String					parentKey;
	Map<String, RssiStats>	beaconStates;
	Date					createdAt;

	public RegionEntry(String identifier, String parent, Date created) {
		beaconStates = new ConcurrentHashMap<String, RssiStats>();
		key = identifier;
		parentKey = parent;
		createdAt = created;
	}

	/**
	 * A null parent is a no-op. Parent stats overwrite entries with the same id, each wrapped
	 * in a new RssiStats.
	 */
	public final void mergeFrom(RegionEntry parent) {
		if (parent == null)
			return;
		Map<String, RssiStats> prevStates = parent.beaconStates;
		for (String id : prevStates.keySet()) {
			beaconStates.put(id, new RssiStats(prevStates.get(id)));
		}
	}
}
