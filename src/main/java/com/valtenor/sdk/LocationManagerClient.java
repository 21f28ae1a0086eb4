/*
 * Connects a BCLocationManager to the SDK's beacon services. The constructor wires a callback that
 * forwards each received location to the beacon API client, or reports authorization to the beacon
 * manager when no location arrives. startUpdates and stopUpdates register and unregister the
 * manager's listener on the network provider, guarded by a running flag so repeated calls do
 * nothing. The static queries read the static manager set by the constructor, so an instance must
 * exist before isAuthorized or getLastKnownLocation is called.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * For turning on and off location updates and also checking if location
 * permission has been granted by the end-user. See also:
 * BCLocationManager.java
 */
class LocationManagerClient {

    /**
     * Shared by every instance and the static methods; each construction replaces it.
     */
    private static BCLocationManager locationManager;
    private LocationCallback listener;
    private Boolean running;

    private boolean isRunning() {
        boolean result = false;

        synchronized(running) {
            result = running.booleanValue();
        }

        return result;

    }

    private void setRunning(boolean runningValue) {

        synchronized(running) {
            running = runningValue;
        }

    }

    public LocationManagerClient() {

        listener = new LocationCallback() {

            @Override
            public void onLocationReceived(Location location) {
                try {
                    // Failures are logged, not rethrown, so an upload error stays inside the
                    // location callback.
                    ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient().updateLocation(location);
                } catch (Exception e) {
                    Log.e("BCLocationManagerClient", e.toString());
                }
            }

            @Override
            public void onNoLocation() {
                // Without a location, the beacon manager is told whichever authorization state
                // isAuthorized reports.
                if (isAuthorized()) {
                    ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().onLocationAuthorized();
                } else {
                    ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager().onLocationUnauthorized();
                }
            }
        };

        locationManager = new BCLocationManager(listener);
        BCLocationManager.getLocationManager();
        this.running = false;
    }

    public static boolean isLocationServicesEnabled() {
        return BCLocationManager.hasLocationPermission();
    }

    public final void startUpdates() {
        if (!isRunning()) {
            if (BCLocationManager.getLocationManager() != null) {
                // Arguments are minimum time 0 ms and minimum distance 1000 m, so updates arrive
                // only after the device moves about a kilometre.
                BCLocationManager.getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 1000.0F, locationManager.locationListener);
            }
            // Set even when no system manager was found, so a second start is skipped until
            // stopUpdates runs.
            setRunning(true);
        }
    }

    public final void stopUpdates() {
        if (isRunning()) {
            if (BCLocationManager.getLocationManager() != null) {
                BCLocationManager.getLocationManager().removeUpdates(locationManager.locationListener);
            }
            if (BCLocationManager.getLocationManager() != null) {
                BCLocationManager.getLocationManager().removeUpdates(locationManager.locationListener);
            }
            setRunning(false);
        }
    }

    public static boolean isAuthorized() {
        // Both the permission check and an AUTHORIZED status must hold.
        return locationManager.hasLocationPermission() &&
                (locationManager.getAuthorizationStatus() == BCLocationManager.BCAuthorizationStatus.AUTHORIZED);
    }

    public static BCLocationManager.BCAuthorizationStatus getAuthorizationStatus() {
        return BCLocationManager.getAuthorizationStatus();
    }

    public static Location getLastKnownLocation() {
        if (locationManager.getLocationManager() == null) {
            return null;
        }
        else {
            return locationManager.getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }
}
