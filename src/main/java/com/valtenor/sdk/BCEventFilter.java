package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A filter used in defining Event Triggers within a {@link BCTrigger}.
 * <p/>
 * Each BCEventFilter holds an {@link IBCEventFilter} delegate that takes the current list of beacons
 * and returns a new, filtered list of beacons.
 * <p/>
 * A BCTrigger can have multiple BCEventFilters applied to it in the form of a list. These filters are applied in sequential order in a
 * pipeline style fashion, where the output beacons of one filter become the source input of the next filter.
 * <p/>
 * A filter keeps its state across invocations of monitoring.
 * For example: if a filter was configured with {@link #filterByMinTimeIntervalBetweenTriggers(long)} then it will not pass any beacons on until
 * the time has elapsed.
 * <p/>
 * Filters may enforce a hold-off time between triggers or matches, or use the rolling state to time the duration of a filter.
 */
public class BCEventFilter {

    /**
     * Returns the \p IBCEventFilter used to filter beacons for this trigger.
     *
     * @return An instance of an object implementing IBCEventFilter, used to filter beacons to this trigger.
     * @see IBCEventFilter
     */
    public IBCEventFilter getBeaconsToFilterForEvent() {
        return mBeaconsToFilterForEvent;
    }

    /**
     * Sets the \p IBCEventFilter delegate object used to filter beacons for a {@link BCTrigger}.
     *
     * @param beaconsToFilterForEvent The filter delegate.
     * @see IBCEventFilter
     */
    public void setBeaconsToFilterForEvent(IBCEventFilter beaconsToFilterForEvent) {
        this.mBeaconsToFilterForEvent = beaconsToFilterForEvent;
    }

    /**
     * Prevents the filter from running when there are no remaining beacons to filter.
     * <p/>
     * By default, this flag is false - which prevents the filter from running when no
     * beacons remain from the previous tier or filter. If your filter causes matches
     * to occur based on the absence of beacons - in example a \p timeOut filter based on
     * time of the last beacon seen, you will need to set this to true.
     *
     * @return true if this filter can run when no beacons remain, false by default.
     */
    public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
        return mShouldApplyFilterWhenNoBeaconsRemaining;
    }

    /**
     * Prevents the filter from running when there are no remaining beacons to filter.
     * <p/>
     * By default, this flag is false - which prevents the filter from running when no
     * beacons remain from the previous tier or filter. If your filter causes matches
     * to occur based on the absence of beacons - in example a \p timeOut filter based on
     * time of the last beacon seen, you will need to set this to true.
     *
     * @param shouldRunWhenNoBeaconsRemaining Set to true to run this filter if there are no beacons remaining from the previous tier or filter, false otherwise.
     */
    public void setShouldApplyFilterWhenNoBeaconsRemaining(boolean shouldRunWhenNoBeaconsRemaining) {
        this.mShouldApplyFilterWhenNoBeaconsRemaining = shouldRunWhenNoBeaconsRemaining;
    }

    /**
     * The runtime state of the filter, keyed by beacon ID, containing any references to accrued matches or time over successive calls.
     * eg. firstHeard, lastHeard, lastMatch
     */
    private Map<String, Map<String, Object>> mFilterState;

    /**
     * The filter delegate object
     */
    private IBCEventFilter mBeaconsToFilterForEvent;

    /**
     * Defaults to false. EventTriggerDispatcher reads this flag, not the delegate's own
     * shouldApplyFilterWhenNoBeaconsRemaining, when deciding whether to skip this filter on an
     * empty list. None of the factories below set it.
     */
    private boolean mShouldApplyFilterWhenNoBeaconsRemaining;

    /**
     * Filters the beacons of the given context through the filter's delegate, using the filter's state.
     *
     * @param eventContext The event context holding the beacons to filter.
     * @return The beacons that pass the filter, or an empty list if no filter delegate is set.
     */
    public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext) {
        // Created lazily and kept for the life of this object, so per-beacon timing survives
        // between calls. None of the filters here remove entries, so the map holds one entry for
        // every beacon ID ever seen. A single BCEventFilter added to two triggers shares this
        // state between them.
        if (mFilterState == null) {
            mFilterState = new HashMap<>();
        }

        // With no delegate every beacon is dropped, so later filters in the chain see no beacons.
        return getBeaconsToFilterForEvent() != null
                ? getBeaconsToFilterForEvent().filterBeaconsForEvent(eventContext, mFilterState)
                : new ArrayList<BCBeacon>();
    }


    // region Public Filters

    /**
     * Creates a BCEventFilter which filters beacons based on the result of the function.
     *
     * @param predicate A predicate for beacons, taking a {@link BCBeacon} and returning a boolean.
     * @return Returns a BCEventFilter which filters beacons based on the predicate block.
     */
    public static <T> BCEventFilter filterByPredicate(final BCPredicate<BCBeacon> predicate) {
        // The delegate ignores filterState, so filters built this way keep no per-beacon state.
        BCEventFilter filter = new BCEventFilter();

        filter.setBeaconsToFilterForEvent(new IBCEventFilter() {

            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<String, Map<String, Object>> filterState) {
                return BCAccountManagerHelper.filter(eventContext.getBeaconsToFilter(), predicate);
            }

            @Override
            public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
                return false;
            }
        });

        return filter;
    }

    /**
     * Creates a filter that will only return the beacons that match the specified proximity.
     *
     * @param proximity The beacon proximity that matches.
     * @return Returns a BCEventFilter which filters beacons based on the proximity.
     */
    public static BCEventFilter filterByProximity(final BCBeacon.BCProximity proximity) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon t) {
                return t.getProximity() == proximity;
            }
        });
    }

    /**
     * Creates a filter that will only return the beacons that match one of the specified proximities.
     *
     * @param proximities The beacon proximities that match.
     * @return Returns a BCEventFilter which filters beacons based on the proximity.
     */
    public static BCEventFilter filterByProximities(final List<BCBeacon.BCProximity> proximities) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon t) {
                // Matching uses List.contains, so an empty list matches no beacon.
                return proximities.contains(t.getProximity());
            }
        });
    }

    /**
     * Creates a filter that will only return the beacons that have a category with one of the given names.
     *
     * @param categoryNames The beacon category names that match.
     * @return Returns a BCEventFilter which filters beacons based on the category names.
     */
    public static BCEventFilter filterByCategoriesNamed(final List<String> categoryNames) {
        BCEventFilter filter = new BCEventFilter();

        filter.setBeaconsToFilterForEvent(new IBCEventFilter() {

            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<String, Map<String, Object>> filterState) {
                BCPredicate<List<BCCategory>> categoryPredicate = new BCPredicate<List<BCCategory>>() {
                    @Override
                    public boolean apply(List<BCCategory> t) {
                        boolean match = false;

                        // A beacon matches if any one of its categories is named in the list. A
                        // beacon with no categories never matches.
                        for (BCCategory cat : t) {
                            if (categoryNames.contains(cat.getName())) {
                                match = true;
                                break;
                            }
                        }
                        return match;
                    }
                };

                List<BCBeacon> filteredBeacons = new ArrayList<>();
                // manual filtering as the predicate applies to the beacon's categories
                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {

                    if (beaconHasCategoryMatchingPredicate(beacon, categoryPredicate)) {
                        filteredBeacons.add(beacon);
                    }
                }

                return filteredBeacons;
            }

            @Override
            public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
                return false;
            }
        });

        return filter;
    }

    /**
     * Creates a filter that will only return the beacons that have a category with one of the given category identifiers.
     *
     * @param categoryIDs The beacon category identifiers that match.
     * @return Returns a BCEventFilter which filters beacons based on the category identifiers.
     */
    public static BCEventFilter filterByCategoriesWithIDs(final List<String> categoryIDs) {
        BCEventFilter filter = new BCEventFilter();

        filter.setBeaconsToFilterForEvent(new IBCEventFilter() {

            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<String, Map<String, Object>> filterState) {

                BCPredicate<List<BCCategory>> categoryPredicate = new BCPredicate<List<BCCategory>>() {
                    @Override
                    public boolean apply(List<BCCategory> t) {
                        boolean match = false;

                        // Same rule as the name filter, but it compares category identifiers.
                        for (BCCategory cat : t) {
                            if (categoryIDs.contains(cat.getCategoryID())) {
                                match = true;
                                break;
                            }
                        }
                        return match;
                    }
                };

                List<BCBeacon> filteredBeacons = new ArrayList<>();
                // manual filtering as the predicate applies to the beacon's categories
                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {

                    if (beaconHasCategoryMatchingPredicate(beacon, categoryPredicate)) {
                        filteredBeacons.add(beacon);
                    }
                }

                return filteredBeacons;
            }

            @Override
            public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
                return false;
            }
        });

        return filter;
    }

    /**
     * Creates a filter that will only return the beacons that are in a {@link BCSite} that matches the given predicate.
     *
     * @param sitePredicate A predicate matching {@link BCSite BCSites} to the given criteria.
     * @return Returns a BCEventFilter which filters beacons based on the sitePredicate.
     */
    public static BCEventFilter filterBySitesWithPredicate(final BCPredicate<BCSite> sitePredicate) {
        BCEventFilter filter = new BCEventFilter();

        filter.setBeaconsToFilterForEvent(new IBCEventFilter() {

            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<String, Map<String, Object>> filterState) {
                // filter sites
                final List<BCSite> sites = BCAccountManagerHelper.filter(new ArrayList<>(eventContext.getSiteForSiteID().values()), sitePredicate);

                // manual predicate checking the site ID matches
                BCPredicate<BCBeacon> sitePredicate = new BCPredicate<BCBeacon>() {
                    @Override
                    public boolean apply(BCBeacon beacon) {
                        boolean match = false;

                        for (BCSite site : sites) {
                            // Only sites in the context's site map can match. A beacon whose site
                            // is missing from that map is dropped even if the predicate would
                            // accept the site.
                            if (site.getSiteID().equals(beacon.getSiteID())) {
                                match = true;
                                break;
                            }
                        }
                        return match;
                    }
                };

                // This sitePredicate is the local beacon predicate, which shadows the parameter.
                // The parameter was already applied to the sites list above.
                return BCAccountManagerHelper.filter(eventContext.getBeaconsToFilter(), sitePredicate);
            }

            @Override
            public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
                return false;
            }
        });

        return filter;
    }

    /**
     * Creates a filter that will only return the beacons whose site name is one of the given site names.
     *
     * @param siteNames A list of beacon site names to be matched.
     * @return Returns a BCEventFilter which filters beacons based on the site names.
     */
    public static BCEventFilter filterBySitesNamed(final List<String> siteNames) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon t) {
                // Compares names, so beacons in different sites that share a name all match.
                return siteNames.contains(t.getSiteName());
            }
        });
    }

    /**
     * Creates a filter that will only return the beacons whose site identifier is one of the given site identifiers.
     *
     * @param siteIDs A list of the site identifiers to be matched. Identifiers, not names.
     * @return Returns a BCEventFilter which filters beacons based on the site identifiers.
     */
    public static BCEventFilter filterBySitesWithIDs(final List<String> siteIDs) {
        return filterByPredicate(new BCPredicate<BCBeacon>() {
            @Override
            public boolean apply(BCBeacon t) {
                return siteIDs.contains(t.getSiteID());
            }
        });
    }

    /**
     * Creates a filter that only returns a beacon once it has been heard for longer than the given minimum time.
     * If a beacon has not been heard for longer than the given maximum time, its timer is reset.
     *
     * @param minTimeIntervalMatched    Minimum time in milliseconds a beacon must have been heard before it is returned.
     * @param maxTimeIntervalNotMatched Maximum time in milliseconds between sightings of a beacon before its timer resets.
     * @return Returns a BCEventFilter
     */
    public static BCEventFilter filterByMinTimeIntervalMatched(final long minTimeIntervalMatched, final long maxTimeIntervalNotMatched) {
        BCEventFilter filter = new BCEventFilter();

        filter.setBeaconsToFilterForEvent(new IBCEventFilter() {

            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<String, Map<String, Object>> filterState) {
                List<BCBeacon> filteredBeacons = new ArrayList<>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    // A sighting here means a call in which earlier filters passed this beacon,
                    // not a raw radio sighting.
                    Map<String, Object> state = filterState.get(beacon.getBeaconID());
                    if (state == null) {
                        state = new HashMap<>();
                        filterState.put(beacon.getBeaconID(), state);
                    }

                    Date firstHeard = (Date) state.get("firstHeard");
                    Date lastHeard = (Date) state.get("lastHeard");

                    // if more time than our timeout has elapsed from lastHeard, reset first heard as well.
                    if (lastHeard != null) {
                        // Gaps are measured between calls that include this beacon. Because the
                        // dispatcher skips this filter when no beacons remain, an empty pass does
                        // not advance lastHeard.
                        long delta = new Date().getTime() - lastHeard.getTime();
                        if (delta > maxTimeIntervalNotMatched) {
                            firstHeard = null;
                        }
                    }

                    Date now = new Date();
                    if (firstHeard == null) {
                        firstHeard = now;
                    }

                    // we are flagging the timeout period based on lastHeard
                    lastHeard = now;

                    state.put("firstHeard", firstHeard);
                    state.put("lastHeard", lastHeard);

                    // Example with max 5000 and min 3000: sightings at 0, 2000 and 4000 ms keep
                    // firstHeard at 0, and the beacon passes at 4000 because 4000 > 3000. A
                    // silence longer than 5000 ms restarts the count from the next sighting.
                    long beaconInSightTime = new Date().getTime() - firstHeard.getTime();
                    if (beaconInSightTime > minTimeIntervalMatched) {
                        filteredBeacons.add(beacon);
                    }
                }
                return filteredBeacons;
            }

            @Override
            public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
                return false;
            }
        });

        return filter;
    }

    /**
     * Creates a filter that returns a beacon at most once per the given time interval.
     *
     * @param   minTimeIntervalBetweenMatches The Minimum time interval between matches in milliseconds.
     * @return Returns a BCEventFilter
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenMatches(final long minTimeIntervalBetweenMatches) {
        BCEventFilter filter = new BCEventFilter();

        filter.setBeaconsToFilterForEvent(new IBCEventFilter() {

            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<String, Map<String, Object>> filterState) {
                List<BCBeacon> filteredBeacons = new ArrayList<>();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    Map<String, Object> state = filterState.get(beacon.getBeaconID());
                    if (state == null) {
                        state = new HashMap<>();
                        filterState.put(beacon.getBeaconID(), state);
                    }

                    Date lastMatch = (Date) state.get("lastMatch");

                    if (lastMatch != null) {
                        // The interval runs from the last time the beacon was returned, not from
                        // its last sighting, because lastMatch is only replaced when the beacon
                        // passes. Example with 10000: returned at 0, held back at 5000 and 10000,
                        // returned again at 10001.
                        if (new Date().getTime() - lastMatch.getTime() > minTimeIntervalBetweenMatches) {
                            lastMatch = null;
                        }
                    }

                    if (lastMatch == null) {
                        lastMatch = new Date();

                        // add the beacon to our filtered list
                        filteredBeacons.add(beacon);

                    }

                    state.put("lastMatch", lastMatch);
                }
                return filteredBeacons;
            }

            @Override
            public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
                return false;
            }
        });

        return filter;
    }

    /**
     * Creates a filter that will only trigger every X milliseconds as defined by the timeInterval parameter.
     *
     * @param minTimeIntervalBetweenTriggers The Minimum time interval between event triggers in milliseconds.
     * @return Returns a BCEventFilter
     */
    public static BCEventFilter filterByMinTimeIntervalBetweenTriggers(final long minTimeIntervalBetweenTriggers) {
        BCEventFilter filter = new BCEventFilter();

        filter.setBeaconsToFilterForEvent(new IBCEventFilter() {

            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<String, Map<String, Object>> filterState) {
                // The hold-off uses the trigger's last firing time from the context rather than
                // filterState, so it applies to the whole trigger, not to each beacon. It returns
                // the incoming list itself when passing and null when blocked. The dispatcher
                // treats null as no beacons, so later unflagged filters are skipped and the
                // trigger does not fire.
                List<BCBeacon> filteredBeacons = null;
                if (eventContext.getLastTriggeredAt() == null) {
                    filteredBeacons = eventContext.getBeaconsToFilter();
                } else {
                    long lastTriggeredMillis = eventContext.getLastTriggeredAt().getTime();

                    boolean isFilterPassed = (new Date().getTime() - lastTriggeredMillis) > minTimeIntervalBetweenTriggers;
                    if (isFilterPassed) {
                        filteredBeacons = eventContext.getBeaconsToFilter();
                    }
                }
                return filteredBeacons;
            }

            @Override
            public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
                return false;
            }
        });

        return filter;
    }

    /**
     * Creates a BCEventFilter which filters beacons to a single beacon instance, the first in the list of beacons to filter.
     * <p/>
     * This filter is useful for ensuring that only one beacon is returned in the beacons set,
     * so that event monitoring occurs against only one beacon at once.
     *
     * @return Returns an instance of BCEventFilter filtering to the closest beacon.
     */
    public static BCEventFilter filterByClosestBeacon() {
        BCEventFilter filter = new BCEventFilter();

        filter.setBeaconsToFilterForEvent(new IBCEventFilter() {

            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<String, Map<String, Object>> filterState) {
                List<BCBeacon> filteredBeacons = new ArrayList<>();
                // Keeps the first beacon of the incoming list, so the list's order decides which
                // beacon survives.
                if (eventContext.getBeaconsToFilter().size() > 0) {
                    filteredBeacons.add(eventContext.getBeaconsToFilter().get(0));
                } else {
                    // Returns null, not an empty list, when nothing comes in. The dispatcher
                    // handles both the same way.
                    filteredBeacons = null;
                }
                return filteredBeacons;
            }

            @Override
            public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
                return false;
            }
        });

        return filter;
    }

    /**
     * Creates a BCEventFilter which applies an accuracy value smoothed over a certain time interval to copies of the beacons.
     * A beacon is only returned once more than one accuracy value has been collected for it.
     *
     * @param timeInterval Time interval in milliseconds to calculate an aggregated smoothed value on.
     * @return Returns an instance of BCEventFilter applying smoothed accuracy values.
     */
    public static BCEventFilter filterApplySmoothedAccuracyOverTimeInterval(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();

        filter.setBeaconsToFilterForEvent(new IBCEventFilter() {

            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<String, Map<String, Object>> filterState) {
                List<BCBeacon> filteredBeacons = new ArrayList<>();

                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    // The smoothed accuracy is set on the object returned by copy(), and that
                    // object is what this filter returns. The beacon in the incoming list is not
                    // modified here.
                    BCBeacon newBeacon = beacon.copy();
                    Map<String, Object> state = filterState.get(newBeacon.getBeaconID());
                    if (state == null) {
                        state = new HashMap<>();
                        filterState.put(newBeacon.getBeaconID(), state);
                    }

                    Date lastMatch = (Date) state.get("lastMatch");
                    List<Double> accuracyValues = null;
                    List<Long> accuracyTimes = null;

                    // History is kept only while calls for this beacon arrive less than
                    // timeInterval apart. A longer gap starts a fresh list, so the beacon must be
                    // collected twice more before it passes again.
                    if (lastMatch != null) {
                        if ((new Date().getTime() - lastMatch.getTime()) < timeInterval) {
                            accuracyValues = (List<Double>) state.get("accuracyValues");
                            accuracyTimes = (List<Long>) state.get("accuracyTimes");
                        }
                    }

                    // if we have no existing accuracy values, initialize the collection
                    if (accuracyValues == null) {
                        accuracyValues = new ArrayList<>();
                        accuracyTimes = new ArrayList<>();
                    }

                    dropValuesOlderThan(timeInterval, accuracyValues, accuracyTimes);

                    // the old values have been trimmed, let's add our latest value
                    accuracyValues.add(newBeacon.getAccuracy());
                    accuracyTimes.add(new Date().getTime());

                    double arraySum = 0;
                    double count = 0;

                    for (double curr : accuracyValues) {
                        // Values of -1 or less are left out of the average. If none remain, the
                        // copy keeps its own accuracy.
                        if (curr > -1) {
                            arraySum += curr;
                            count += 1;
                        }
                    }

                    // calculate the accuracy value and store its object
                    if (count > 0) {
                        newBeacon.setAccuracy((arraySum / count));
                    }

                    state.put("accuracyValues", accuracyValues);
                    state.put("accuracyTimes", accuracyTimes);
                    state.put("lastMatch", new Date());

                    // Example: stored values 2.0 and -1.0 plus a new 4.0 average to 3.0 over a
                    // count of 2, so the copy is returned. A first sighting gives a count of 1 and
                    // is held back.
                    if (count > 1) {
                        filteredBeacons.add(newBeacon);
                    }
                }

                return filteredBeacons;
            }

            @Override
            public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
                return false;
            }
        });

        return filter;
    }

    /**
     * Creates a BCEventFilter which applies an RSSI value smoothed over a certain time interval, and an accuracy derived from it, to the beacons.
     * A beacon is only returned once more than one RSSI value has been collected for it.
     *
     * @param timeInterval Time interval in milliseconds to calculate an aggregated smoothed value on.
     * @return Returns an instance of BCEventFilter applying smoothed RSSI values.
     */
    public static BCEventFilter filterApplySmoothedRSSIOverTimeInterval(final long timeInterval) {
        BCEventFilter filter = new BCEventFilter();

        filter.setBeaconsToFilterForEvent(new IBCEventFilter() {

            @Override
            public List<BCBeacon> filterBeaconsForEvent(BCEventFilterContext eventContext, Map<String, Map<String, Object>> filterState) {
                List<BCBeacon> filteredBeacons = new ArrayList<>();
                for (BCBeacon beacon : eventContext.getBeaconsToFilter()) {
                    // Unlike the accuracy filter, this one sets RSSI and accuracy on the incoming
                    // beacon objects themselves.
                    Map<String, Object> state = filterState.get(beacon.getBeaconID());
                    if (state == null) {
                        state = new HashMap<>();
                        filterState.put(beacon.getBeaconID(), state);
                    }

                    Date lastMatch = (Date) state.get("lastMatch");
                    List<Integer> rssiValues = null;
                    List<Long> rssiTimes = null;

                    if (lastMatch != null) {
                        // if we are still in the same timeframe, add this value to the array and filter
                        if ((new Date().getTime() - lastMatch.getTime()) < timeInterval) {
                            rssiValues = (List<Integer>) state.get("rssiValues");
                            rssiTimes = (List<Long>) state.get("rssiTimes");
                        }
                    }

                    // if we have no existing rssi values, initialize the collection
                    if (rssiValues == null) {
                        rssiValues = new ArrayList<>();
                        rssiTimes = new ArrayList<>();
                    }

                    dropValuesOlderThan(timeInterval, rssiValues, rssiTimes);

                    rssiValues.add(beacon.getRSSI());
                    rssiTimes.add(new Date().getTime());

                    int arraySum = 0;
                    int count = 0;

                    for (int curr : rssiValues) {
                        // Only negative readings count. Zero or positive RSSI values are stored
                        // but left out of the average.
                        if (curr < 0) {
                            arraySum = arraySum + curr;
                            count += 1;
                        }
                    }

                    if (count > 0) {
                        double rssi = arraySum / count;
                        // Log-distance estimate. With an average of -79 and a measured power at
                        // one metre of -59, the exponent is (-79 - -59) / -20 = 1, giving 10.0.
                        double accuracy = Math.pow(10.0, (rssi - beacon.getBeaconLoudness().getMeasuredPowerAt1Meter()) / -20.0);
                        beacon.setRSSI((int) rssi);
                        beacon.setAccuracy(accuracy);
                    }

                    state.put("rssiValues", rssiValues);
                    state.put("rssiTimes", rssiTimes);
                    state.put("lastMatch", new Date());

                    // Needs two usable readings within the window, as the accuracy filter does.
                    if (count > 1) {
                        filteredBeacons.add(beacon);
                    }
                }

                return filteredBeacons;
            }

            @Override
            public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
                return false;
            }
        });

        return filter;
    }



    //endregion

    //region Utilities

    /**
     * Drops the values older than timeInterval, with their times; times[i] is when values[i] was
     * added.
     */
    private static void dropValuesOlderThan(long timeInterval, List<?> values, List<Long> times) {
        Iterator<?> v = values.iterator();
        Iterator<Long> t = times.iterator();
        while (v.hasNext()) {
            v.next();
            if (new Date().getTime() - t.next() > timeInterval) {
                v.remove();
                t.remove();
            }
        }
    }

    private static boolean beaconHasCategoryMatchingPredicate(final BCBeacon beacon, BCPredicate<List<BCCategory>> predicate) {
        // getCategories returns an array. It is wrapped as a list so the same predicate type
        // serves both category filters.
        List<BCCategory> categories = beacon.getCategories() == null ? new ArrayList<BCCategory>()
                : Arrays.asList(beacon.getCategories());

        return predicate.apply(categories);
    }

    //endregion
}
