package com.valtenor.sdk;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * This class provides a static interface to the ValteNorSDK via the {@link com.valtenor.sdk.ValteNorSDKService ValteNorSDKService}
 * Provides the required intent extras to start and stop the {@link com.valtenor.sdk.ValteNorSDKService ValteNorSDKService},
 * along with the optional BC_OPTION_* string constants to modify the SDK behavior.
 * <p>
 *
 * To use the SDK, first call {@link #startPurringWithAppToken(Context, String) ValteNorSDK.startPurringWithAppToken())}
 * example:
 * </p>
 * <pre>
 * ValteNorSDK.startPurringWithAppToken(this.getApplicationContext(), "APP_TOKEN");
 * </pre>
 * or
 * <pre>
 * public class MyApplication extends Application
 * {
 * 	&#064;Override
 * 	public void onCreate()
 * 	{
 * 		super.onCreate();
 *
 * 		ValteNorSDK.startPurringWithAppToken(this.getApplicationContext(), "APP_TOKEN");
 * 	}
 * }
 * </pre>
 * <p>
 * Then to cleanly exit the SDK, call the {@link #stopPurring() ValteNorSDK.stopPurring()}
 * </p>
 * <pre>
 * ValteNorSDK.stopPurring();
 * </pre>
 * <p>
 * Optional parameters can be set identified with the string constants <code>ValteNorSDK.BC_OPTION_*</code>
 * </p>
 * <pre>
 * Map<String, String> hashMap = new HashMap<String, String>();
 * hashMap.put(ValteNorSDK.BC_OPTION_DISCOVER_BEACONS_NEARBY, "YES");
 * hashMap.put(ValteNorSDK.BC_OPTION_CACHE_ALL_BEACONS_FOR_APP, "NO");
 *
 * ValteNorSDK.setOptions(hashMap);
 * </pre>
 *
 *
 */
public class ValteNorSDK {
    /**
     * Compile-time constant; code guarded by DBG is dropped while this is false.
     */
    public static final boolean DBG = false;
    private static final String TAG = "ValteNorSDK";

    /**
     * Intent action strings. Receivers match on the exact text, so changing a value breaks
     * existing listeners.
     */
    public static final String ACTION_DID_START_VALTENOR_SDK_SERVICE = "com.valtenor.sdk.ACTION_DID_START_VALTENOR_SDK_SERVICE";
    public static final String ACTION_DID_CACHE_SITE = "com.valtenor.sdk.ACTION_DID_CACHE_SITE";
    public static final String ACTION_DID_REMOVE_CACHED_SITE = "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE";
    /**
     * Intent extra keys, all prefixed "ValteNorSDK_" so they cannot collide with the host app's
     * own extras.
     */
    public static final String EXTRA_JSON_DATA = "ValteNorSDK_JSON_DATA";
    public static final String EXTRA_OPERATION_TYPE = "ValteNorSDK_OPERATION_TYPE";
    public static final String EXTRA_ERROR = "ValteNorSDK_ERROR";
    public static final String EXTRA_APP_TOKEN = "ValteNorSDK_APP_TOKEN";
    public static final String EXTRA_SITE_ID = "ValteNorSDK_SITE_ID";
    public static final String EXTRA_UUID = "ValteNorSDK_UUID";
    public static final String EXTRA_RSSI = "ValteNorSDK_RSSI";
    public static final String EXTRA_SCAN_RECORD = "ValteNorSDK_SCAN_RECORD";
    public static final String EXTRA_APP = "ValteNorSDK_APP";
    public static final String EXTRA_SITE = "ValteNorSDK_SITE";
    public static final String EXTRA_BEACON = "ValteNorSDK_BEACON";
    public static final String EXTRA_MICRO_LOCATION = "ValteNorSDK_MICRO_LOCATION";
    public static final String EXTRA_CATEGORY = "ValteNorSDK_CATEGORY";
    public static final String EXTRA_MARKERS = "ValteNorSDK_MARKERS";
    public static final String EXTRA_PERSON = "ValteNorSDK_PERSON";
    public static final String EXTRA_TEAM = "ValteNorSDK_TEAM";
    public static final String EXTRA_TEAMMATES = "ValteNorSDK_TEAMMATES";
    public static final String EXTRA_TEAM_INVITE = "ValteNorSDK_TEAM_INVITE";
    public static final String EXTRA_ALERTS = "ValteNorSDK_ALERTS";
    public static final String EXTRA_BEACONS = "ValteNorSDK_BEACONS";
    public static final String EXTRA_APPS = "ValteNorSDK_APPS";
    public static final String EXTRA_TEAMS = "ValteNorSDK_TEAMS";
    public static final String EXTRA_TEAM_INVITES = "ValteNorSDK_TEAM_INVITES";
    public static final String EXTRA_DEVICE = "ValteNorSDK_DEVICE";
    public static final String EXTRA_BEACON_REGIONS = "ValteNorSDK_BEACON_REGIONS";
    public static final String EXTRA_BEACON_REGION = "ValteNorSDK_BEACON_REGION";
    public static final String EXTRA_MICRO_LOCATIONS = "ValteNorSDK_MICRO_LOCATIONS";
    public static final String EXTRA_BEACON_MODES = "ValteNorSDK_BEACON_MODES";
    public static final String EXTRA_SITE_ACCESS_TYPES = "ValteNorSDK_SITE_ACCESS_TYPES";
    public static final String EXTRA_TARGET_SPEEDS = "ValteNorSDK_TARGET_SPEEDS";
    public static final String EXTRA_PLATFORM_TYPES = "ValteNorSDK_PLATFORM_TYPES";
    public static final String EXTRA_SITES = "ValteNorSDK_SITES";
    public static final String EXTRA_CATEGORIES = "ValteNorSDK_CATEGORIES";
    public static final String EXTRA_EVENTS = "ValteNorSDK_EVENTS";
    public static final String EXTRA_BEACON_LOUDNESSES = "ValteNorSDK_BEACON_LOUDNESSES";
    public static final String EXTRA_APP_INSIGHTS = "ValteNorSDK_APP_INSIGHTS";
    public static final String EXTRA_SITE_INSIGHTS = "ValteNorSDK_SITE_INSIGHTS";
    public static final String EXTRA_CATEGORY_INSIGHTS = "ValteNorSDK_CATEGORY_INSIGHTS";
    public static final String EXTRA_TEAM_INSIGHTS = "ValteNorSDK_TEAM_INSIGHTS";
    public static final String EXTRA_BEACON_INSIGHTS = "ValteNorSDK_BEACON_INSIGHTS";
    public static final String EXTRA_BEACON_VISITS = "ValteNorSDK_BEACON_VISITS";
    /**
     * Keys for setOptions. The examples pass "YES"/"NO" string values, not booleans.
     */
    public static final String BC_OPTION_USE_LOCAL_STORAGE = "BC_OPTION_USE_LOCAL_STORAGE";
    public static final String BC_OPTION_USE_ENERGY_SAVER_SCAN_STRATEGY = "BC_OPTION_USE_ENERGY_SAVER_SCAN_STRATEGY";
    public static final String BC_OPTION_DISCOVER_BEACONS_NEARBY = "BC_OPTION_DISCOVER_BEACONS_NEARBY";
    public static final String BC_OPTION_CROWD_SOURCE_BEACON_UPDATES = "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES";
    public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";
    public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";
    public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";
    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_APP = "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP";
    public static final String BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_SECONDS = "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_SECONDS";
    public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";

    /**
     * Scan-state codes 0 to 4 are compared as plain ints, so existing values must not be
     * renumbered.
     */
    public static final int BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE = 0;
    public static final int BC_SCAN_STATE_APP_FOREGROUNDED = 1;
    public static final int BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE = 2;
    public static final int BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE = 3;
    public static final int BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE = 4;

    // Weak reference to the application context
    private static WeakReference<Context> mWeakApplicationContext;


    /**
     * Gets the Application Context.
     * @return The Application Context.
     */
    public static Context getApplicationContext() {
        // Returns null if neither start method has run yet, or if the context has since been
        // garbage collected.
        Context applicationContext = null;

        if (mWeakApplicationContext != null) {
            applicationContext = mWeakApplicationContext.get();
        }

        return applicationContext;
    }

    /**
     * You may set multiple optional start-up parameters for the ValteNorSDK Service Library.
     * @param options The options defined in this class and their values.
     *
     * @example
     * <pre>
     * Map<String, String> hashMap = new HashMap<String, String>();
     * hashMap.put(ValteNorSDK.BC_OPTION_USE_LOCAL_STORAGE, "YES");
     * hashMap.put(ValteNorSDK.BC_OPTION_DISCOVER_BEACONS_NEARBY, "YES");
     * hashMap.put(ValteNorSDK.BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP, "YES");
     *
     * ValteNorSDK.setOptions(hashMap);
     * </pre>
     */
    public static void setOptions(final Map<String, String> options) {
        // Options go into the shared config. Those meant to shape startup have to be set before
        // startPurring or startPurringWithAppToken.
        ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().putOptions(options);
    }

    /**
     * Sets the App Token for the ValteNorSDK Service Library.
     * @param appToken contains your APP TOKEN string.
     * @example
     * <pre>
     * ValteNorSDK.setAppToken("APP_TOKEN");
     * </pre>
     */
    public static void setAppToken(final String appToken) {
        final SdkOptions sdkConfig = ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig();

        // Cached beacons are purged only when a non-blank app id is already stored and the new
        // token differs from it. Setting the same token again, or setting one for the first time,
        // keeps the cache.
        if (!BCAccountManagerHelper.isBlank(sdkConfig.getAppId()) && !sdkConfig.getAppId().equals(appToken)) {
            ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().purgeAllBeacons();
        }

        sdkConfig.setAppId(appToken);
    }

    /**
     * Sets the user name and password for the ValteNorSDK Service Library.
     * @param userName contains your user name.
     * @param password contains your password.
     * @example
     * <pre>
     * ValteNorSDK.setCredentialsWithUserName("USER_NAME", "PASSWORD");
     * </pre>
     */
    public static void setCredentialsWithUserName(final String userName, final String password) {
        final SdkOptions sdkConfig = ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig();

        // The purge needs both stored values to be non-blank and both to differ. Changing only the
        // user name or only the password leaves the cached beacons in place.
        if (!BCAccountManagerHelper.isBlank(sdkConfig.getUserName()) && !sdkConfig.getUserName().equals(userName)) {
            if (!BCAccountManagerHelper.isBlank(sdkConfig.getPassword()) && !sdkConfig.getPassword().equals(password)) {
                ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().purgeAllBeacons();
            }
        }

        // The new credentials are stored whether or not a purge happened.
        sdkConfig.setUserNameAndPassword(userName, password);
    }

    /**
     * Status of the ValteNorSDK Service Library.
     */
    public enum BCStatus {
        /**
         *  ValteNor Service Library has never been started.
         */
        BC_STATUS_NEVER_PURRED,
        /**
         *  ValteNor Service Library is running.
         */
        BC_STATUS_PURRING,
        /**
         *  ValteNor Service Library is running with errors.
         */
        BC_STATUS_PURRING_WITH_ERRORS
    }

    /**
     * Status of the APP TOKEN verification.
     */
    public enum BCAppTokenVerificationStatus {
        /**
         *  No APP TOKEN was provided.
         */
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED,
        /**
         *  APP TOKEN has not been verified yet.
         */
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED,
        /**
         *  APP TOKEN is valid.
         */
        BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED,
        /**
         *  APP TOKEN is invalid.
         */
        BC_APP_TOKEN_VERIFICATION_STATUS_INVALID
    }

    /**
     * This is the method to start the
     * {@link com.valtenor.sdk.ValteNorSDKService ValteNorSDKService}
     * The ValteNorSDKService will continue to run until {@link #stopPurring() stopPurring()} is called.
     * Any {@link #BC_OPTION_USE_LOCAL_STORAGE BC_OPTION_USE_LOCAL_STORAGE}
     * should be passed before calling this function,
     * {@link com.valtenor.sdk.ValteNorSDK#setAppToken(String) setAppToken}
     * must be called.
     *
     * @param context This is the Application Context
     *
     * @example
     * <pre>
     * ValteNorSDK.startPurring(this.getApplicationContext());
     * </pre>
     */
    public static void startPurring(final Context context) {
        // The context is kept weakly so the SDK does not keep it alive. It is recorded before the
        // service starts so that stopPurring can reach it later. A null context throws here.
        mWeakApplicationContext = new WeakReference<Context>(context);
        context.startService(new Intent(context, ValteNorSDKService.class));
    }

    /**
     * This is the method to start the
     * {@link com.valtenor.sdk.ValteNorSDKService ValteNorSDKService}
     * using an APP_TOKEN string.
     * The ValteNorSDKService will continue to run until stopPurring is called.
     * Any BC_OPTION options should be passed before calling this function.
     *
     * @param context This is the Application Context
     * @param appToken contains your APP TOKEN string.
     *
     * @example
     * <pre>
     * ValteNorSDK.startPurringWithAppToken(((Context) this), "APP_TOKEN");
     * </pre>
     */
    public static void startPurringWithAppToken(final Context context, final String appToken) {
        mWeakApplicationContext = new WeakReference<Context>(context);
        final Intent intent = new Intent(context, ValteNorSDKService.class);

        // The token is passed to the service as an intent extra and is not written to the shared
        // config by this method.
        intent.putExtra(EXTRA_APP_TOKEN, appToken);
        context.startService(intent);
    }

    /**
     * This is the method to stop the
     * {@link com.valtenor.sdk.ValteNorSDKService ValteNorSDKService}
     *
     * @example
     * <pre>
     * ValteNorSDK.stopPurring();
     * </pre>
     */
    public static void stopPurring() {
        // If no start method was called, or the context has been collected, this does nothing and
        // the service is not stopped by this call.
        if (mWeakApplicationContext != null) {
            final Context context = mWeakApplicationContext.get();
            if (context != null) {
                final Intent intent = new Intent(context, ValteNorSDKService.class);
                context.stopService(intent);
            }
        }
    }
}
