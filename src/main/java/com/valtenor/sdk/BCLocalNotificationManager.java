package com.valtenor.sdk;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BCLocalNotificationManager is a singleton class that manages local notifications. Beacons can be paired with {@link BCLocalNotification} objects to enable this feature. This allows you to automatically alert users when they are in range of categorized beacons. Local notifications will only fire once.
 *
 * @see BCLocalNotification
 * @see BCLocalNotificationManagerCallback
 */
public class BCLocalNotificationManager {
    private static final String TAG = "BCLocalNotificationManager";

    //region Getters & Setters
    /**
     *
     * @return An instance of BCLocalNotificationManager
     */
    public static BCLocalNotificationManager getInstance() {
        // Returns the shared instance, created once when InstanceHolder is first loaded.
        return InstanceHolder.instance;
    }

    /**
     *
     * @return A new instance of BCLocalNotificationManager
     */
    public static BCLocalNotificationManager newInstance() {
        // Creates a separate manager with its own notification map; its constructor also passes
        // its own SiteNotifier to the site manager.
        return new BCLocalNotificationManager();
    }

    /**
     * Static and shared by every manager instance; null until the first
     * registerForBackgroundNotifications call; holds one entry per context.
     */
    private static Map<Context, Map.Entry<Integer, Notification>> mApplicationNotifications;

    /**
     * Retrieves the application notifications dictionary set by {@link #registerForBackgroundNotifications(Context, int, Notification)}. Dictionary will be null until a notification has been registered.
     *
     * @return a dictionary of application notifications.
     */

    public static Map<Context, Map.Entry<Integer, Notification>> getApplicationNotifications() {
        return mApplicationNotifications;
    }
    //endregion

    //region Members
    private SiteNotifier mSiteNotifier = new SiteNotifier(this);
    /**
     * Package-private so SiteNotifier can walk it when a notification fires. Keyed by local
     * notification ID, so only one callback per ID is kept and a later registration replaces the
     * earlier one. Weak references let callbacks be collected while still registered.
     */
    Map<Integer, WeakReference<BCLocalNotificationManagerCallback>> mLocalNotificationManagerCallbacks;
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback;
    // mLocalNotifications maps each managed local notification's ID to the notification.
    private Map<Integer, BCLocalNotification> mLocalNotifications;

    private BCSiteManager mSiteManager;
    //endregion

    private BCLocalNotificationManager() {
        //region mValteNorSDKServiceCallback
        mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
            @Override
            public final void onDidEnterASite() {
            }

            @Override
            public final void onDidExitAllSites() {
            }

            @Override
            public void onDidEnterForeground() {

            }

            @Override
            public void onDidEnterBackground() {

            }

            @Override
            public void onScanStart(String scanID, long timeStamp) {

            }

            @Override
            public void onScanStop(String scanID, long timeStamp) {

            }

            @Override
            public void onScanResult(String scanResult) {

            }

            @Override
            public void onDidFailWithError(BCError error) {

            }

            @Override
            public final void onDidStartService() {
                // Saves every notification held in memory once the service starts, including those
                // scheduled while no service context existed.
                if (mLocalNotifications != null)
                    saveLocalNotificationsToStorage(new ArrayList<>(mLocalNotifications.values()));
            }
        };
        //endregion

        mLocalNotificationManagerCallbacks = new ConcurrentHashMap<>();
        // Concurrent maps let callbacks and notifications be iterated while entries are removed,
        // but they accept no null keys or values.
        mLocalNotifications = new ConcurrentHashMap<>();

        mSiteManager = ServiceLocator.InstanceHolder.INSTANCE.getSiteManager();
        // Site events from the site manager reach SiteNotifier.notifyForSite, which is where
        // scheduled notifications are fired.
        mSiteManager.setNotificationListener(mSiteNotifier);
    }

    /**
     * Schedules a new local notification with the given options. If no fire-after date is set, the current date is used as the fire-after date.
     * The small icon, sound and content intent of the local notification determine what is shown to the user once the local notification is fired.
     *
     * @param localNotification The {@link BCLocalNotification} to be scheduled.
     */
    public void scheduleLocalNotification(BCLocalNotification localNotification) {
        scheduleLocalNotification(localNotification, true);
    }

    /**
     * Schedules a new local notification with the given options.
     *
     * @param localNotification                  The {@link BCLocalNotification} to be scheduled.
     * @param storeLocalNotificationToPreferences Whether or not to store the local notification to {@link Context#getSharedPreferences(String, int) preferences}.
     */
    public void scheduleLocalNotification(BCLocalNotification localNotification,
                                          boolean storeLocalNotificationToPreferences) {

        // Changes the caller's object: an unset fire-after date becomes the time of scheduling.
        if (localNotification.getFireAfter() == null){
            localNotification.setFireAfter(new Date()); // now
        }

        // A notification with an ID already scheduled replaces the earlier one.
        mLocalNotifications.put(localNotification.getID(), localNotification);

        //region Store Local Notification To Preferences
        if (storeLocalNotificationToPreferences){
            // Storage needs the service context; without it, saving waits for onDidStartService,
            // which then stores all notifications in memory.
            if (ValteNorSDKService.getServiceContext() == null){
                // store once the service has started
                ValteNorSDKService.registerValteNorSDKServiceCallback(mValteNorSDKServiceCallback);
            }
            else {
                List<BCLocalNotification> localNotifications = new ArrayList<>();
                localNotifications.add(localNotification);
                saveLocalNotificationsToStorage(localNotifications);
            }
        }
        //endregion
    }

    /**
     * Registers a new callback that is called when the local notification with the given ID fires.
     *
     * @param tag      ID of the local notification the callback is registered for
     * @param callback callback that will be called when that local notification fires.
     */
    public void registerLocalNotificationManagerCallback(int tag, BCLocalNotificationManagerCallback callback) {
        // A null callback is ignored rather than stored.
        if (callback != null) {
            mLocalNotificationManagerCallbacks.put(tag, new WeakReference<>(callback));
        }
    }

    /**
     * Remove a BCLocalNotificationManagerCallback
     *
     * @param tag tag that identifies the callback
     */
    public void removeValteNorSDKCallback(int tag) {
        Iterator<Map.Entry<Integer, WeakReference<BCLocalNotificationManagerCallback>>> it = mLocalNotificationManagerCallbacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, WeakReference<BCLocalNotificationManagerCallback>> entry = it.next();
            // The Integer key is unboxed here, so IDs are compared by value.
            if (entry.getKey() == tag) {
                it.remove();
            }

            // also drop callbacks that were garbage collected
            else if (entry.getValue().get() == null) {
                it.remove();
            }
        }
    }

    /**
     * Cancels a specific local notification.
     *
     * @param localNotificationID The ID that identifies the local notification to cancel.
     */
    public void cancelLocalNotification(int localNotificationID) {
        // Storage removal is skipped when there is no service context, but the notification is
        // still dropped from memory.
        if (mLocalNotifications.containsKey(localNotificationID)) {
            // remove from preference storage
            removeLocalNotificationFromStorage(mLocalNotifications.get(localNotificationID));
            // remove from list
            mLocalNotifications.remove(localNotificationID);
        }
    }

    /**
     * Cancels all scheduled local notifications.
     */
    public void cancelAllLocalNotifications() {
        for (BCLocalNotification localNotification : mLocalNotifications.values()) {
            removeLocalNotificationFromStorage(localNotification);
        }

        mLocalNotifications.clear();
    }

    /**
     * Drops all scheduled local notifications from memory only; those stored in preferences are
     * scheduled again on the next start of the service.
     */
    void clearScheduledLocalNotifications() {
        mLocalNotifications.clear();
    }

    /**
     * Retrieves all scheduled local notifications.
     *
     * @return A collection of locally scheduled notifications.
     */
    public List<BCLocalNotification> getScheduledLocalNotifications(){
        // Returns a copy; changing the list does not change what is scheduled.
        return new ArrayList<>(mLocalNotifications.values());
    }

    /**
     * Registers a notification and its ID for the given context.
     *
     * @param context        The context the notification is registered for.
     */
     public static void registerForBackgroundNotifications(Context context, int notificationId, Notification notification) {
        // One entry per context; registering again for the same context replaces its ID and
        // notification.
        if (mApplicationNotifications == null)
            mApplicationNotifications = new ConcurrentHashMap<>();

        Map.Entry<Integer,Notification> entry = new AbstractMap.SimpleEntry<>(notificationId,notification);
        mApplicationNotifications.put(context, entry);
    }

    /**
     * Removes the notification registered for the given context. Registered notifications are kept in a static variable.
     */
    public static void removeBackgroundNotification(Context context) {
        if (mApplicationNotifications != null) {
            mApplicationNotifications.remove(context);
        }
    }

    /**
     * Requires a non-null service context; callers check it first. Each field goes under
     * "BCLocalNotification_<id>_<field>", e.g. ID 7 stores its fire-after time in milliseconds
     * under "BCLocalNotification_7_FireAfter". Only non-null fields are written, and the ID is
     * added to the set under "BCLocalNotification_LocalNotificationsSet".
     */
    private void saveLocalNotificationsToStorage(List<BCLocalNotification> localNotifications) {

        String applicationPackageName = ValteNorSDKService.getServiceContext().getPackageName();
        SharedPreferences localNotificationsStore = ValteNorSDKService.getServiceContext().getSharedPreferences(applicationPackageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor localNotificationsStoreEditor = localNotificationsStore.edit();

        Set<String> localNotificationsSet = new HashSet<>(localNotificationsStore.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));

        for (BCLocalNotification localNotification : localNotifications){
            String localNotificationID = String.valueOf(localNotification.getID());

            // add to set
            localNotificationsSet.add(localNotificationID);

            // store local notification
            if (localNotification.getFireInSite() != null){
                localNotificationsStoreEditor.putString(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationID), localNotification.getFireInSite().getSiteID());
                localNotificationsStoreEditor.putString(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationID), localNotification.getFireInSite().getName());
            }

            if (localNotification.getFireAfter() != null) {
                localNotificationsStoreEditor.putLong(String.format("BCLocalNotification_%s_FireAfter", localNotificationID), localNotification.getFireAfter().getTime());
            }

            if (localNotification.getFireInCategories() != null){
                Set<String> whereCategoriesStringSet = new HashSet<>();
                for (BCCategory whereCategory : localNotification.getFireInCategories()){
                    // Only category names are stored, not the category objects.
                    whereCategoriesStringSet.add(whereCategory.getName());
                }
                localNotificationsStoreEditor.putStringSet(String.format("BCLocalNotification_%s_FireInCategories", localNotificationID), whereCategoriesStringSet);
            }

            if (localNotification.getFireInProximity() != null) {
                // stored as the string form of the proximity
                localNotificationsStoreEditor.putString(String.format("BCLocalNotification_%s_FireInProximity", localNotificationID), localNotification.getFireInProximity().toString());
            }

            if (localNotification.getAlertContentTitle() != null){
                localNotificationsStoreEditor.putString(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationID), localNotification.getAlertContentTitle());
            }

            if (localNotification.getAlertContentText() != null){
                localNotificationsStoreEditor.putString(String.format("BCLocalNotification_%s_AlertContentText", localNotificationID), localNotification.getAlertContentText());
            }

            if (localNotification.getAlertSmallIcon() != null){
                localNotificationsStoreEditor.putString(String.format("BCLocalNotification_%s_AlertSmallIcon", localNotificationID), localNotification.getAlertSmallIcon().toString());
            }

            if (localNotification.getAlertSound() != null){
                localNotificationsStoreEditor.putString(String.format("BCLocalNotification_%s_AlertSound", localNotificationID), localNotification.getAlertSound().toString());
            }

            if (localNotification.getContentIntent() != null){
                // Only the component class name of the content intent is stored, not its extras or
                // flags.
                localNotificationsStoreEditor.putString(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationID), localNotification.getContentIntent().getComponent().getClassName());
            }
        }

        localNotificationsStoreEditor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationsSet);
        localNotificationsStoreEditor.commit(); // writes synchronously
    }

    /**
     * Does nothing when the service context is null.
     */
    private void removeLocalNotificationFromStorage(BCLocalNotification localNotification) {
        if (ValteNorSDKService.getServiceContext() != null) {
            String applicationPackageName = ValteNorSDKService.getServiceContext().getPackageName();
            SharedPreferences localNotificationsStore = ValteNorSDKService.getServiceContext().getSharedPreferences(applicationPackageName, Context.MODE_PRIVATE);
            String localNotificationID = String.valueOf(localNotification.getID());
            SharedPreferences.Editor localNotificationsStoreEditor = localNotificationsStore.edit();
            localNotificationsStoreEditor.remove(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationID));
            localNotificationsStoreEditor.remove(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationID));
            localNotificationsStoreEditor.remove(String.format("BCLocalNotification_%s_FireAfter", localNotificationID));
            localNotificationsStoreEditor.remove(String.format("BCLocalNotification_%s_FireInCategories", localNotificationID));
            localNotificationsStoreEditor.remove(String.format("BCLocalNotification_%s_FireInProximity", localNotificationID));
            localNotificationsStoreEditor.remove(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationID));
            localNotificationsStoreEditor.remove(String.format("BCLocalNotification_%s_AlertContentText", localNotificationID));
            localNotificationsStoreEditor.remove(String.format("BCLocalNotification_%s_AlertSmallIcon", localNotificationID));
            localNotificationsStoreEditor.remove(String.format("BCLocalNotification_%s_AlertSound", localNotificationID));
            localNotificationsStoreEditor.remove(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationID));
            Set<String> localNotificationsSet = new HashSet<>(localNotificationsStore.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>()));
            localNotificationsSet.remove(localNotificationID);
            localNotificationsStoreEditor.putStringSet("BCLocalNotification_LocalNotificationsSet", localNotificationsSet);
            localNotificationsStoreEditor.commit(); // writes synchronously
        }
    }

    //region Checks

    /**
     * Find the first local notification for the given list of beacons and categories.
     *
     * @param results    The beacon results to evaluate.
     * @param currentSite The BCSite the beacons belong to.
     * @return The local notification that was found for the beacons or NULL.
     */
     final BCLocalNotification findFirstLocalNotificationForBeacons(List<BCBeacon> results, BCSite currentSite){
        // Returns null when nothing is scheduled, no beacons were given, no site was given, or no
        // notification passes the site and date filter. Otherwise returns the first match,
        // searching notifications in the order the filter returns them.
        final BCLocalNotification result;
        // no local notifications scheduled
        if (mLocalNotifications.size() == 0) {
            result = null;
        }
        // no beacons discovered
        else if (results == null || results.size() == 0) {
            result = null;
        }
        // no site supplied
        else if (currentSite == null) {
            result = null;
        }
        else {
            // keep the local notifications that apply to the current site at the current date
            List<BCLocalNotification> localNotifications = BCAccountManagerHelper.filterLocalNotifications(new ArrayList<>(mLocalNotifications.values()), currentSite, new Date());
            if (localNotifications.size() <= 0){
                // none apply
                result = null;
            }
            else {
                BCLocalNotification firstMatch = null;

                findResult:
                for (BCLocalNotification localNotification : localNotifications) {
                    // Notifications without fire-in categories never match here.
                    if ((localNotification.getFireInCategories()==null) || (localNotification.getFireInCategories().size()<=0))
                        continue;

                    for (BCBeacon discoveredBeacon : results) {
                        // Beacons without categories, or outside the notification's requested
                        // proximity, are skipped.
                        if ((discoveredBeacon.getCategories()!=null) && (discoveredBeacon.getCategories().length>0) &&
                                (shouldNotifyForRequestedProximity(localNotification.getFireInProximity(), discoveredBeacon.getProximity())) ) {
                            for (BCCategory cat : discoveredBeacon.getCategories()){
                                boolean fireNotification = false;
                                for (BCCategory fireInCategory : localNotification.getFireInCategories()) {
                                    // Categories match by exact, case-sensitive name.
                                    if (fireInCategory.getName().equals(cat.getName())) {
                                        fireNotification = true;
                                        break;
                                    }
                                }

                                if (fireNotification){
                                    firstMatch = localNotification;
                                    // The labeled break leaves all loops on the first match.
                                    break findResult;
                                }
                            }
                        }
                    }
                }

                result = firstMatch;
            }
        }

        return result;
    }

    /**
     * The requested proximity is the farthest distance allowed: IMMEDIATE matches only immediate,
     * NEAR matches immediate or near, FAR matches any known distance, and UNKNOWN matches
     * everything. A beacon of unknown proximity matches only a request for UNKNOWN.
     * requestedProximity must not be null, because a switch on a null enum throws
     * NullPointerException.
     */
    private boolean shouldNotifyForRequestedProximity(BCBeacon.BCProximity requestedProximity, BCBeacon.BCProximity discoveredProximity) {
        boolean shouldNotify = false;
        switch (requestedProximity) {
            case BC_PROXIMITY_IMMEDIATE:
                shouldNotify = (discoveredProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE);
                break;
            case BC_PROXIMITY_NEAR:
                shouldNotify = (discoveredProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) || (discoveredProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
                break;

            case BC_PROXIMITY_FAR:
                shouldNotify = (discoveredProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) || (discoveredProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) || (discoveredProximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR);
                break;

            case BC_PROXIMITY_UNKNOWN:
                shouldNotify = true;
                break;

        }
        return shouldNotify;
    }
    //endregion

    //region InstanceHolder
    static final class InstanceHolder {
        /**
         * Initialized on first access by the JVM's class loading, which runs it once.
         */
        static final BCLocalNotificationManager instance = new BCLocalNotificationManager();
    }
    //endregion
}
