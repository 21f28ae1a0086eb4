package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages events triggered while monitoring beacons, and events logged for upload.
 * <p/>
 * <p>Access the shared instance using {@link #getInstance()}</p>
 * <p>Event triggers should be added to the manager via {@link #monitorEventWithTrigger(BCTrigger, BCEventManagerCallback)}</p>
 */
public class BCEventManager {
    public enum BCEventPriority {
        BC_EVENT_PRIORITY_NORMAL, BC_EVENT_PRIORITY_HIGH
    }

    private static final String BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER = "";

    private EventTriggerDispatcher mEventTriggerDispatcher;
    private List<BCEvent> mLoggedEvents;
    BCSiteManager mSiteManager;
    private BCBeaconManager mBeaconManager;
    Map<String, EventMonitor> mEventMonitors;
    Set<WeakReference<BCEventManagerCallback>> mEventManagerCallbacks;

    private UploadManager mUploadOperationManager;
    private IdentityProvider mIdentityProvider;

    /**
     * Get a reference to the shared {@link com.valtenor.sdk.BCEventManager} instance.
     *
     * @return Returns the shared reference to the event manager.
     */
    public static BCEventManager getInstance() {
        // The holder class defers construction until the first call. Class initialisation makes
        // that construction happen once, even with concurrent callers.
        return InstanceHolder.INSTANCE;
    }

    static final class InstanceHolder {
        static final BCEventManager INSTANCE = new BCEventManager();
    }

    private BCEventManager() {
        mEventTriggerDispatcher = new EventTriggerDispatcher(this);
        // Callbacks are held weakly. The caller must keep its own reference, or a collected
        // delegate silently stops receiving events.
        mEventManagerCallbacks = Collections.synchronizedSet(new HashSet<WeakReference<BCEventManagerCallback>>());
        // A concurrent map because the dispatcher iterates the monitors, and removes expired ones,
        // while callers may add or remove triggers.
        mEventMonitors = new ConcurrentHashMap<>();
        mLoggedEvents = Collections.synchronizedList(new ArrayList<BCEvent>());
        mIdentityProvider = ServiceLocator.InstanceHolder.INSTANCE.getIdentityProvider();
        mUploadOperationManager = ServiceLocator.InstanceHolder.INSTANCE.getTaskExecutor();
        mSiteManager = ServiceLocator.InstanceHolder.INSTANCE.getSiteManager();
        mBeaconManager = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager();

        // Monitors are evaluated from the first beacon update after the singleton is created.
        mBeaconManager.setEventListener(mEventTriggerDispatcher);
    }

    /**
     * Registers an event trigger to be monitored during the lifecycle of the Event Manager.
     * <p/>
     * <p>Every event monitor added is checked each time the Beacon Manager processes the beacons in range.</p>
     *
     * @param trigger  The trigger you wish to have checked for events related to the beacon manager.
     * @param delegate The delegate to receive callbacks when the beacon trigger is fired
     */
    public void monitorEventWithTrigger(BCTrigger trigger, BCEventManagerCallback delegate) {
        EventMonitor monitor = new EventMonitor();
        monitor.trigger = trigger;

        // Callbacks are not tied to a trigger: every registered delegate receives events from
        // every monitored trigger. A null delegate is ignored.
        registerEventManagerCallback(delegate);
        // Keyed by event identifier, so a trigger whose identifier is already in use replaces that
        // monitor and its firing history.
        mEventMonitors.put(trigger.getEventIdentifier(), monitor);
    }

    /**
     * Returns the event identifiers of all triggers currently being monitored.
     *
     * @return The event identifiers of all triggers currently being monitored.
     */
    public List<String> getAllMonitoredEventIdentifiers() {
        return new ArrayList<String>(mEventMonitors.keySet());
    }

    /**
     * Removes an existing event from monitoring by the BCEventManager.
     *
     * @param eventIdentifier An event identifier of a trigger that was previously added
     *                        to the event manager.
     */
    public void removeMonitoredEvent(String eventIdentifier) {
        mEventMonitors.remove(eventIdentifier);
    }

    /**
     * Removes all triggers from monitoring by the BCEventManager.
     */
    public void removeAllMonitoredEvents() {
        mEventMonitors.clear();
    }


    /**
     * Queue a single event to be posted.
     * <p/>
     * <p>
     * The device and session identifiers are set on the event, and a missing custom device
     * identifier is set to an empty string.
     * </p>
     * <p>
     * The event will be posted immediately if it is of high priority and pending events
     * will also be posted.
     * </p>
     *
     * @param event           The event that will be logged.
     * @param eventPriority   The priority of the event - high priority events are immediately posted. Normal events are queued to be sent.
     */
    public void logEvent(BCEvent event, BCEventPriority eventPriority) {
        event.setDeviceUUID(mIdentityProvider.getDeviceId());
        event.setSessionUUID(mIdentityProvider.getAnonymousId());

        if (event.getCustomDeviceIdentifier() == null) {
            event.setCustomDeviceIdentifier(BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER);
        }

        // A high-priority event goes to the front and flushes the whole queue, including normal
        // events waiting before it. Normal events stay queued until then.
        if (eventPriority == BCEventPriority.BC_EVENT_PRIORITY_HIGH) {
            mLoggedEvents.add(0, event);
            postAllEvents();
        } else {
            mLoggedEvents.add(event);
        }
    }

    /**
     * Requests the latest logged event for a specific identifier. Currently has no effect.
     *
     * @param eventIdentifier The identifier of the event to be fetched.
     */
    public void getLatestLoggedEventWithIdentifier(String eventIdentifier) {
        getLatestLoggedEventWithIdentifier(eventIdentifier, null);
    }

    /**
     * Requests the latest logged event for a specific event identifier and custom device identifier. Currently has no effect.
     *
     * @param eventIdentifier The identifier of the event to be fetched.
     * @param customDeviceIdentifier The identifier of the custom device.
     */
    public void getLatestLoggedEventWithIdentifier(String eventIdentifier, String customDeviceIdentifier) {
    }

    private void registerEventManagerCallback(BCEventManagerCallback delegate) {
        if (delegate != null) {
            // WeakReference compares by identity, so without removing first the same delegate
            // would be added, and notified, twice. This also drops collected entries.
            unregisterEventManagerCallback(delegate);

            mEventManagerCallbacks.add(new WeakReference<>(delegate));
        }
    }

    // removes the given callback and any callbacks that have been garbage collected
    private void unregisterEventManagerCallback(BCEventManagerCallback delegate) {
        if (delegate != null) {
            // The synchronized set needs its own lock held while it is iterated.
            synchronized (mEventManagerCallbacks) {
                Iterator<WeakReference<BCEventManagerCallback>> iter = mEventManagerCallbacks.iterator();
                while (iter.hasNext()) {
                    WeakReference<BCEventManagerCallback> item = iter.next();
                    BCEventManagerCallback callback = item.get();
                    if (callback == null || callback == delegate) {
                        iter.remove();
                    }
                }
            }
        }
    }

    private void postAllEvents() {
        // Held while iterating, so events logged meanwhile wait for the lock instead of being lost.
        synchronized (mLoggedEvents) {
            if (mLoggedEvents.size() > 0) {
                Iterator<BCEvent> iter = mLoggedEvents.iterator();
                while (iter.hasNext()) {
                    BCEvent event = iter.next();
                    mUploadOperationManager.enqueueEvent(event);
                    // Each event leaves the queue once it has been handed to the upload manager.
                    iter.remove();
                }
            }
        }
    }
}
