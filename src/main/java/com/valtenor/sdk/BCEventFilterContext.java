/*
 * Mutable holder passed along a chain of event filters; every field is set and read through plain
 * accessors, without copies or checks, so a list or map handed in is the same object later filters
 * see.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What a chain of event filters works on: the event, the trigger's firing history, the beacons
 * still passing and the known sites by id. The state starts incomplete.
 */
public class BCEventFilterContext {

    private BCEvent event;
    /**
     * Both trigger dates stay null until set.
     */
    private Date firstTriggeredAt;
    private Date lastTriggeredAt;
    /**
     * Stays 0 until setTriggeredCount is called.
     */
    private int triggeredCount;
    private List<BCBeacon> beaconsToFilter;
    private Map<String, BCSite> siteForSiteID;
    /**
     * Starts incomplete so a context whose filters never set a state still reports one; it is null
     * only if set to null.
     */
    private BCTriggeredEvent.BCTriggerState triggerState = BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE;

    public BCEvent getEvent() {
        return event;
    }

    public void setEvent(BCEvent event) {
        this.event = event;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        this.firstTriggeredAt = firstTriggeredAt;
    }

    public Date getLastTriggeredAt() {
        return lastTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        this.lastTriggeredAt = lastTriggeredAt;
    }

    public void setTriggeredCount(int triggeredCount) {
        this.triggeredCount = triggeredCount;
    }

    public List<BCBeacon> getBeaconsToFilter() {
        return beaconsToFilter;
    }

    /**
     * Stores the list itself; changing it afterwards also changes what getBeaconsToFilter returns.
     */
    public void setBeaconsToFilter(List<BCBeacon> beaconsToFilter) {
        this.beaconsToFilter = beaconsToFilter;
    }

    public Map<String, BCSite> getSiteForSiteID() {
        return siteForSiteID;
    }

    public void setSiteForSiteID(Map<String, BCSite> siteForSiteID) {
        this.siteForSiteID = siteForSiteID;
    }

    public BCTriggeredEvent.BCTriggerState getTriggerState() {
        return triggerState;
    }

    public void setTriggerState(BCTriggeredEvent.BCTriggerState triggerState) {
        this.triggerState = triggerState;
    }
}
