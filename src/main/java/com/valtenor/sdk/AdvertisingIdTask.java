/*
 * Fetches the device's advertising ID from Google Play services on a background thread and, back
 * on the main thread, hands it to the identity provider as the device ID unless it is blank.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;


final class AdvertisingIdTask extends AsyncTask<Object, Integer, String> {

    @Override
    protected String doInBackground(Object... objects) {
        return fetchAdvertisingId();
    }

    // set result of advertising Id to SDK
    @Override
    protected void onPostExecute(String result) {
        if (!BCAccountManagerHelper.isBlank(result)) {
            ServiceLocator.InstanceHolder.INSTANCE.getIdentityProvider().setDeviceId(result);
        }
    }

    /**
     * Returns an empty string when the service context is null, when limit-ad-tracking is on, or
     * when Play services or the lookup throws; onPostExecute then skips it, leaving the device ID
     * as it was.
     */
    private static String fetchAdvertisingId() {
        String result = "";
        try {
            if (ValteNorSDKService.getServiceContext() != null) {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ValteNorSDKService.getServiceContext());
                // check if user has opted out of tracking
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    result = adInfo.getId();
                }
            }
        } catch (IllegalStateException | GooglePlayServicesRepairableException |GooglePlayServicesNotAvailableException e) {
            Log.e("GetAdvertisingIdTask", e.toString());
        } catch (IOException e) {
            Log.e("GetAdvertisingIdTask", e.toString());
        }
        return result;
    }
}
