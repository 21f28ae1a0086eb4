package com.valtenor.sdk;

import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

/**
 * Manages the anonymous id and the device id used by the SDK.
 * 
 */

class IdentityProvider {

  // ********************* MEMBER FIELDS ********************* //

  private String anonymousId = "";
  /**
   * An empty string means not yet set. isBlank checks rely on this initial value.
   */
  private String deviceId = "";

  // ********************* INTERNAL/EXTERNAL INTERFACE ********************* //


  /**
   * Creates a new IdentityProvider object. Starts the AdvertisingIdTask if no device id is set.
   */
  public IdentityProvider() {

    // deviceId is still "" at this point, so the advertising-id task always starts on
    // construction.
    if (BCAccountManagerHelper.isBlank(this.getDeviceId())) {
      new AdvertisingIdTask().execute();
    }

  }

  /**
   * Gets the anonymous Id for a user.
   * 
   * @return The anonymousId for the device.
   */
  public final String getAnonymousId() {

    synchronized (this.anonymousId) {
      if (BCAccountManagerHelper.isBlank(this.anonymousId)) {
        this.anonymousId = UUID.randomUUID().toString();
        // The format is "bc:" plus a random UUID, e.g. 3 + 36 = 39 characters. It is generated
        // once per instance and kept only in memory.
        this.anonymousId = "bc:" + this.anonymousId;
      }
      return this.anonymousId;
    }

  }

  /**
   * Gets the deviceID for a user.
   * 
   * @return The deviceID for the device.
   */
  public final String getDeviceId() {
    synchronized (this.deviceId) {
      return this.deviceId;
    }
  }

  /**
   * Sets the device ID. Falls back to the Android id, then to a random id, when the given id is blank.
   * 
   * @param aid The advertisingID to set.
   */
  public final void setDeviceId(String aid) {
    synchronized (this.deviceId) {
      this.deviceId = aid;

      // Fallback order: the given id, then ANDROID_ID, then a random id.
      if (BCAccountManagerHelper.isBlank(this.deviceId)) {

        try {
          if (ValteNorSDKService.getServiceContext() != null) {
            this.deviceId =
                Settings.Secure.getString(ValteNorSDKService.getServiceContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
          }
        } catch (Exception ex) {
          Log.e("BCIdentityProvider", ex.toString());
        }
      }

      // The prefix records the origin: "bc:" for a random id, "aid:" otherwise. "abc" becomes
      // "aid:abc". Passing an already-prefixed value adds a second prefix.
      if (BCAccountManagerHelper.isBlank(this.deviceId)) {
        this.deviceId = "bc:" + UUID.randomUUID().toString();
      } else {
        this.deviceId = "aid:" + this.deviceId;
      }
    }
  }

}
