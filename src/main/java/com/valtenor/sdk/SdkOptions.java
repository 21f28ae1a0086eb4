/*
 * Holds the SDK's credentials (app ID, user name, password) and a map of string-valued options
 * that starts with defaults and is read through parsing getters. setAppId, setUserNameAndPassword
 * and initialize each push credentials into the shared RestClientHolder. initialize also creates
 * the core services and sets whether visit tracking is enabled. verifyApp runs setAppId, then
 * initialize, then remote verification, and after successful verification it may start a beacon
 * sync. The initialized flag decides whether setUserNameAndPassword pushes credentials at once or
 * leaves that to initialize.
 */
package com.valtenor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SdkOptions {
    /**
     * Stays false until initialize finishes, and is never set back to false here.
     */
    private Boolean initialized = Boolean.valueOf(false);

    /**
     * These start non-null, so the synchronized blocks in the getters always have an object to
     * lock.
     */
    private String appId = "";
    private String userName = "";
    private String password = "";
    /**
     * Every value is a String. Boolean getters use Boolean.parseBoolean, so any value other than
     * "true" in any letter case reads as false.
     */
    private Map<String, String> options = new ConcurrentHashMap<>();

    public final String getAppId() {

        synchronized (appId) {

            return appId;
        }
    }

    public final String getUserName() {

        synchronized (userName) {

            return userName;
        }
    }

    public final String getPassword() {

        synchronized (password) {

            return password;
        }
    }


    public final boolean isUseStageApi() {

        // A missing key reads as false. The constructor's defaults make sure this key and most
        // others are present from the start.
        return options.containsKey("BC_OPTION_USE_STAGE_API") ? Boolean.parseBoolean((options.get("BC_OPTION_USE_STAGE_API"))) : false;
    }

    public final boolean isMonitorValteNorRegionOnStartup() {

        return options.containsKey("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP") ? Boolean.parseBoolean(
                (options.get("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP"))) : false;
    }

    public final boolean isMonitorAllRegionsOnStartup() {

        return options.containsKey("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP") ? Boolean.parseBoolean(
                (options.get("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP"))) : false;
    }

    public final boolean isUseLocalStorage() {
        return options.containsKey("BC_OPTION_USE_LOCAL_STORAGE") ? Boolean.parseBoolean((options.get("BC_OPTION_USE_LOCAL_STORAGE"))) : false;
    }

    public final boolean isCacheAllBeaconsForApp() {
        return options.containsKey("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP") ? Boolean.parseBoolean((options.get("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP"))) : false;
    }

    public final boolean isDiscoverBeaconsNearby() {
        return options.containsKey("BC_OPTION_DISCOVER_BEACONS_NEARBY") ? Boolean.parseBoolean((options.get("BC_OPTION_DISCOVER_BEACONS_NEARBY"))) : false;
    }

    /**
     * Returns the stored value only if it parses to 30000 or more, and 60000 otherwise. For
     * example, "45000" gives 45000, while "10" or a missing key gives 60000.
     */
    public final long getCacheRefreshIntervalInSeconds() {
        if (options.containsKey("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_SECONDS")) {

            // A value that is not a number makes Long.parseLong throw NumberFormatException out of
            // this getter.
            long storedValue = Long.parseLong((options.get("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_SECONDS")));
            if (storedValue >= 30000L) {
                return storedValue;
            }
        }
        return 60000L;
    }

    public final Boolean isInitialized() {
        synchronized (initialized) {

            return this.initialized;
        }
    }

    /**
     * Defaults for the options. putOptions overwrites any of these keys the caller passes.
     */
    public SdkOptions() {
        this.options.put("BC_OPTION_USE_STAGE_API", "false");
        this.options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", "true");
        this.options.put("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP", "true");
        this.options.put("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP", "true");
        this.options.put("BC_OPTION_USE_ENERGY_SAVER_SCAN_STRATEGY", "true");
        this.options.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", "true");
        this.options.put("BC_OPTION_USE_LOCAL_STORAGE", "false");
        this.options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP", "false");
        this.options.put("BC_OPTION_DISCOVER_BEACONS_NEARBY", "true");
    }

    /**
     * Merges the caller's entries one by one, and keys not passed keep their current values.
     * Because the backing map is a ConcurrentHashMap, a null key or value throws, and entries
     * merged before it stay in place.
     */
    public final void putOptions(Map<String, String> passedOptions) {

        if ((passedOptions == null) || (passedOptions.size() == 0)) {
            return;
        }
        for (String key : passedOptions.keySet()) {

            this.options.put(key, (passedOptions.get(key)));
        }
    }

    /**
     * The new credentials are pushed to the API client at once. The user-name form is used only when
     * both user name and password are non-blank.
     */
    public final void setAppId(String appID) {

        synchronized (appId) {
            this.appId = appID;
        }

        // Unlike setUserNameAndPassword, this does not check the initialized flag, so the client
        // receives credentials even before initialize runs.
        RestClientHolder client = ServiceLocator.InstanceHolder.INSTANCE.getApiClient();
        if ((!BCAccountManagerHelper.isBlank(getUserName())) && (!BCAccountManagerHelper.isBlank(getPassword()))) {


            client.setCredentialsWithUserName(appID, getUserName(), getPassword());
        } else {
            client.setCredentials(appID);
        }
    }

    public final void setUserNameAndPassword(String newUserName, String newPassword) {


        synchronized (userName) {
            this.userName = newUserName;
        }
        synchronized (password) {
            this.password = newPassword;
        }


        // Without an app ID, or before initialize has finished, the new pair is only stored.
        // initialize applies it later.
        if ((BCAccountManagerHelper.isBlank(getAppId())) || (!isInitialized().booleanValue())) {
            return;
        }


        RestClientHolder client = ServiceLocator.InstanceHolder.INSTANCE.getApiClient();
        client.setCredentialsWithUserName(getAppId(), getUserName(), getPassword());
    }

    /**
     * Order matters: setAppId stores and pushes the token, initialize builds the services that the
     * verification callback relies on, and only then is the account manager asked to verify.
     */
    public final void verifyApp(String appToken) {
        setAppId(appToken);
        initialize();

        // With a blank token, setAppId and initialize still run, but no remote verification
        // happens.
        if (!BCAccountManagerHelper.isBlank(getAppId())) {

            BCAccountManager accountManager = ServiceLocator.InstanceHolder.INSTANCE.getAccountManager();
            accountManager.verifyAppWithToken(appToken, new BCAccountManagerCallback()
            {
                @Override
                public final void onDidVerifyApp(BCApp verifiedApp)
                {
                    // After verification, a beacon sync runs only when the cache-all option is
                    // true. It passes the beacon manager's last cache update time, presumably so
                    // the sync can start from there.
                    if (isCacheAllBeaconsForApp()) {

                        BCBeaconManager beaconManager = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager();
                        BeaconApiClient apiClient = ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient();
                        apiClient.syncBeacons(beaconManager.getCacheUpdatedAt());
                    }
                }

                @Override
                public final void onDidLogInPerson(BCPerson person) {}

                // Verification errors, person logins and logoffs are ignored here.
                @Override
                public final void onDidFailWithError(BCError error) {}

                @Override
                public final void onDidLogOff() {}
            });
        }
    }

    /**
     * Credentials are applied again here, in case the user name and password arrived before
     * initialization.
     */
    public final void initialize() {

        RestClientHolder client = ServiceLocator.InstanceHolder.INSTANCE.getApiClient();
        if (!BCAccountManagerHelper.isBlank(getAppId())) {
            if ((!BCAccountManagerHelper.isBlank(getUserName())) && (!BCAccountManagerHelper.isBlank(getPassword()))) {

                client.setCredentialsWithUserName(getAppId(), getUserName(), getPassword());
            } else {
                client.setCredentials(getAppId());
            }
        }


        // Touch the services so they are created before tracking is configured.
        ServiceLocator.InstanceHolder.INSTANCE.getLocationManagerClient();
        ServiceLocator.InstanceHolder.INSTANCE.getIdentityProvider();
        ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager();
        ServiceLocator.InstanceHolder.INSTANCE.getSiteManager();
        ServiceLocator.InstanceHolder.INSTANCE.getTaskExecutor();
        ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient();

        BeaconSightingCache tracker = ServiceLocator.InstanceHolder.INSTANCE.getBeaconSightingCache();
        // Tracking follows this option, which defaults to "true" in the constructor, and reads as
        // false if the key is absent.
        tracker.setEnabled(this.options.containsKey("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED") ? Boolean.parseBoolean(
                (this.options.get("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED"))) : false);

        // The flag is set last, so setUserNameAndPassword pushes credentials only after everything
        // above has run.
        synchronized (initialized) {
            this.initialized = Boolean.valueOf(true);
        }
    }
}
