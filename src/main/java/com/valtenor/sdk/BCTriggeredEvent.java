/*
 * Holds the result of one trigger evaluation as plain mutable state. It has one enum for the
 * outcome, the event it belongs to, the times and count of firing, and the micro-location the
 * filters kept; setters fill it in.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * The outcome of running one trigger's filters against a batch of ranged beacons, handed to
 * BCEventManagerCallback.triggeredEvent.
 */
public class BCTriggeredEvent {

    /**
     * The state starts as INCOMPLETE, and a setter moves it to TRIGGERED or EXPIRED.
     */
    public enum BCTriggerState {
        BC_TRIGGER_STATE_INCOMPLETE,
        BC_TRIGGER_STATE_TRIGGERED,
        BC_TRIGGER_STATE_EXPIRED
    }

    private BCEvent event;
    /**
     * A result whose filters never changed the state reads as INCOMPLETE, not null.
     */
    private BCTriggerState triggerState = BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE;
    private Date firstTriggeredAt;
    private Date lastTriggeredAt;
    /**
     * This count is zero until it is set.
     */
    private int triggeredCount;
    /**
     * These are the beacons left after filtering, grouped by site. This field can be null until
     * the setter runs.
     */
    private BCMicroLocation filteredMicroLocation;

    public BCEvent getEvent() {
        return event;
    }

    public void setEvent(BCEvent event) {
        this.event = event;
    }

    public BCTriggerState getTriggerState() {
        return triggerState;
    }

    public void setTriggerState(BCTriggerState triggerState) {
        this.triggerState = triggerState;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        this.firstTriggeredAt = firstTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        this.lastTriggeredAt = lastTriggeredAt;
    }

    public void setTriggeredCount(int triggeredCount) {
        this.triggeredCount = triggeredCount;
    }

    public void setFilteredMicroLocation(BCMicroLocation filteredMicroLocation) {
        this.filteredMicroLocation = filteredMicroLocation;
    }
}
