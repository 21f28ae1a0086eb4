/*
 * Evaluates every monitored trigger against one batch of beacons and notifies registered callbacks
 * when a trigger fires. BCEventManager constructs the dispatcher and registers it as its beacon
 * manager's event listener. For each EventMonitor, processBeacons builds a fresh
 * BCEventFilterContext from the monitor's counters and a site map, then checks expiry and the
 * validity window, then runs the trigger's filters as a pipeline. A firing updates the monitor's
 * timestamps and count, fills missing event fields from the first surviving beacon, and calls each
 * live callback. Expired monitors are removed from the manager's map during the same pass.
 */
package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class EventTriggerDispatcher {

    /**
     * Reads and mutates the manager's package-private monitor map, site manager and callback set
     * directly, so their locking and concurrency rules apply here too.
     */
    final BCEventManager eventManager;

    EventTriggerDispatcher(BCEventManager manager) {
        eventManager = manager;
    }

    public void processBeacons(List<BCBeacon> beacons) {
        final List<BCSite> sites = eventManager.mSiteManager.getAllSites();

        for (EventMonitor monitor : eventManager.mEventMonitors.values()) {
            BCTriggeredEvent triggeredEvent = new BCTriggeredEvent();

            BCEventFilterContext eventContext = new BCEventFilterContext();
            eventContext.setEvent(new BCEvent());
            eventContext.getEvent().setEventIdentifier(monitor.trigger.getEventIdentifier());
            eventContext.setFirstTriggeredAt(monitor.firstTriggeredAt);
            eventContext.setLastTriggeredAt(monitor.lastTriggeredAt);
            eventContext.setTriggeredCount(monitor.triggeredCount);
            eventContext.setBeaconsToFilter(beacons);
            // Keyed by site ID, so if two sites share an ID the later one in the list replaces the
            // earlier one.
            Map<String, BCSite> siteMap = new HashMap<>();
            for (BCSite site : sites) {
                siteMap.put(site.getSiteID(), site);
            }
            eventContext.setSiteForSiteID(siteMap);

            triggeredEvent.setEvent(eventContext.getEvent());

            // check expiry
            if (monitor.triggeredCount > monitor.trigger.getRepeatCount()
                    || (monitor.trigger.getExpiresAt() != null
                    && monitor.trigger.getExpiresAt().getTime() < new Date().getTime())) {
                // Example: with repeatCount 2 the count goes 0 to 1 to 2 to 3 over three firings,
                // and on the next pass 3 > 2 expires it, so the trigger fires three times.
                triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED);
            } else if (monitor.trigger.getValidFrom() != null
                    && monitor.trigger.getValidFrom().getTime() > new Date().getTime()) {
                // Filters are not run and the monitor's counters stay unchanged, so the trigger
                // can still fire once validFrom has passed.
                triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
            } else {

                // The output list of each filter becomes the input of the next, so filter order
                // changes the result.
                for (BCEventFilter filter : monitor.trigger.getFilters()) {
                    if (eventContext.getBeaconsToFilter() == null
                            || eventContext.getBeaconsToFilter().size() == 0) {
                        if (filter.shouldApplyFilterWhenNoBeaconsRemaining()) {
                            // A null list is replaced with an empty one so that filters which
                            // match on absence still receive a list.
                            eventContext.setBeaconsToFilter(new ArrayList<BCBeacon>());
                        } else {
                            // Skipping leaves the list null or empty, so the trigger cannot reach
                            // the triggered state on this pass.
                            continue;
                        }
                    }

                    // Any per-beacon state the filter keeps lives in that BCEventFilter instance
                    // and carries over to later passes.
                    List<BCBeacon> filteredBeacons = filter.filterBeaconsForEvent(eventContext);
                    eventContext.setBeaconsToFilter(filteredBeacons);
                }

                // default is incomplete, but if all filters succeed, set to triggered
                if (eventContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE
                        && eventContext.getBeaconsToFilter() != null
                        && eventContext.getBeaconsToFilter().size() > 0) {
                    // The trigger fires only if at least one beacon survived every filter.
                    eventContext.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED);
                }

                triggeredEvent.setTriggerState(eventContext.getTriggerState());

                // move the status of the trigger along
                if (triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
                    // The next pass copies this into the context, which
                    // filterByMinTimeIntervalBetweenTriggers compares against.
                    monitor.lastTriggeredAt = new Date();
                    if (monitor.firstTriggeredAt == null) {
                        monitor.firstTriggeredAt = monitor.lastTriggeredAt;
                    }
                    // This count is compared against the repeat count in the expiry check on later
                    // passes.
                    monitor.triggeredCount += 1;

                    triggeredEvent.setFirstTriggeredAt(monitor.firstTriggeredAt);
                    triggeredEvent.setLastTriggeredAt(monitor.lastTriggeredAt);
                    triggeredEvent.setTriggeredCount(monitor.triggeredCount);
                    triggeredEvent.setFilteredMicroLocation(EventMonitor.buildFilteredMicroLocation(eventContext));
                    triggeredEvent.setEvent(eventContext.getEvent());

                    BCEvent event = triggeredEvent.getEvent();
                    if (event != null && eventContext != null && eventContext.getBeaconsToFilter().size() != 0) {
                        // The first surviving beacon supplies defaults; event fields already set
                        // are kept.
                        BCBeacon mainBeacon = eventContext.getBeaconsToFilter().get(0);

                        if (BCAccountManagerHelper.isBlank(event.getSiteID())) {
                            event.setSiteID(mainBeacon.getSiteID());
                        }

                        if (BCAccountManagerHelper.isBlank(event.getBeaconID())) {
                            event.setBeaconID(mainBeacon.getBeaconID());
                        }

                        if (BCAccountManagerHelper.isBlank(event.getCategoryID()) && mainBeacon.getCategories() != null && mainBeacon.getCategories().length > 0) {
                            event.setCategoryID(mainBeacon.getCategories()[0].getCategoryID());
                        }

                        if (event.getRSSI() == null) {
                            event.setRSSI(mainBeacon.getRSSI());
                        }

                        // A negative accuracy is treated as missing and replaced by the beacon's
                        // value.
                        if (event.getAccuracy() == null || event.getAccuracy() < 0) {
                            event.setAccuracy(mainBeacon.getAccuracy());
                        }
                    }
                } else {
                    triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
                }
            }

            if (triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED) {
                // Removing from the ConcurrentHashMap while iterating its values does not throw,
                // and the expired trigger gets no callback.
                eventManager.removeMonitoredEvent(monitor.trigger.getEventIdentifier());
            }

            if (triggeredEvent != null && triggeredEvent.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
                // The synchronized set needs its own lock held while it is iterated.
                synchronized (eventManager.mEventManagerCallbacks) {
                    // Callbacks run while the set's lock is held, so registering a callback waits
                    // until dispatch finishes, and references whose callback was collected are
                    // pruned here.
                    Iterator<WeakReference<BCEventManagerCallback>> iter = eventManager.mEventManagerCallbacks.iterator();
                    while (iter.hasNext()) {
                        WeakReference<BCEventManagerCallback> item = iter.next();
                        BCEventManagerCallback callback = item.get();
                        if (callback != null) {
                            callback.triggeredEvent(triggeredEvent);
                        } else {
                            iter.remove();
                        }
                    }
                }
            }
        }
    }
}
