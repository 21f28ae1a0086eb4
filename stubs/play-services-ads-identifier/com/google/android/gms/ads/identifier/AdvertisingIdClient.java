// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient (an ad
// service): answers as a device without Google Play services, so callers take their fallback.
package com.google.android.gms.ads.identifier;

import java.io.IOException;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class AdvertisingIdClient {

    /** Google Play services' ConnectionResult.SERVICE_MISSING. */
    private static final int SERVICE_MISSING = 1;

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException,
            IllegalStateException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
    }

    /** The advertising id and the user's limit-ad-tracking choice. */
    public static final class Info {

        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
