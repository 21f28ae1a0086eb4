/*
 * Gives static checks of whether location can be used, and wraps a LocationListener that relays
 * updates to a caller-supplied LocationCallback. The system LocationManager is fetched lazily from
 * the SDK service context and cached in a static field shared by all instances.
 */
package com.valtenor.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class BCLocationManager {
    private static LocationManager locationManager;

    /**
     * Returns null while the service context is absent; the lookup is retried on each call until
     * it succeeds, and after that the cached instance is reused.
     */
    static LocationManager getLocationManager() {
        if (locationManager == null && ValteNorSDKService.getServiceContext() != null) {
            locationManager = (LocationManager)ValteNorSDKService.getServiceContext().getSystemService(Context.LOCATION_SERVICE);
        }
        return  locationManager;
    }

    public enum BCAuthorizationStatus {
        AUTHORIZED,
        NOT_DETERMINED
    }

    LocationCallback callback;
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationReceived(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Any status change, whatever its status value, is reported as no location.
            callback.onNoLocation();
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public BCLocationManager(LocationCallback callback) {
        this.callback = callback;
    }

    public static BCAuthorizationStatus getAuthorizationStatus() {
        // Returns AUTHORIZED only when the manager exists and the network provider is enabled;
        // otherwise it returns NOT_DETERMINED.
        return getLocationManager() == null ? BCAuthorizationStatus.NOT_DETERMINED : getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? BCAuthorizationStatus.AUTHORIZED : BCAuthorizationStatus.NOT_DETERMINED;
    }

    public static boolean hasLocationPermission() {
        // Because && binds tighter than ?:, the provider check runs only after the manager, the
        // service context and the fine-location grant all pass; any failure yields false.
        return getLocationManager() != null
                && ValteNorSDKService.getServiceContext() != null
                && ValteNorSDKService.getServiceContext().getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, ValteNorSDKService.getServiceContext().getPackageName()) == PackageManager.PERMISSION_GRANTED
                ? getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;
    }
}
