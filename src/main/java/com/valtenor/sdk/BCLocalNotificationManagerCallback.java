package com.valtenor.sdk;

/**
 * Told when a scheduled local notification has been shown.
 */
public interface BCLocalNotificationManagerCallback {
    void onDidNotify(int localNotificationID);
}
