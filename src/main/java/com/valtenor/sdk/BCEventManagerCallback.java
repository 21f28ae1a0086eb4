package com.valtenor.sdk;

/**
 * Called from EventTriggerDispatcher.processBeacons, once per registered callback for each trigger
 * that fires.
 */
public interface BCEventManagerCallback {
    /**
     * Called when the conditions of a monitored {@link BCTrigger} have been met by the beacons processed
     * by the {@link BCBeaconManager}.
     *
     * @param event The triggered event, holding the event of the trigger that initiated the callback.
     */
    void triggeredEvent(BCTriggeredEvent event);
}
