package com.valtenor.sdk;

import android.location.Location;

/**
 * Defines callbacks for receiving location updates
 */
interface LocationCallback {

    void onLocationReceived(Location location);

    /**
     * Called when no location is available, in place of onLocationReceived.
     */
    void onNoLocation();
}
