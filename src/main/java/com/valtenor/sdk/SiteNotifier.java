/*
 * Turns a site's discovered beacons into at most one posted Android notification per call. It asks
 * the local notification manager for the first matching scheduled notification, builds and posts
 * it, and tells the callbacks registered under that notification's ID. It then cancels the
 * notification in the manager so it is not matched again.
 */
package com.valtenor.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SiteNotifier {
    final BCLocalNotificationManager manager;

    SiteNotifier(final BCLocalNotificationManager aManager) {
        manager = aManager;
    }

    public void notifyForSite(BCSite site, List<BCBeacon> beacons) {
        final BCLocalNotification notification = manager.findFirstLocalNotificationForBeacons(beacons, site);



        // Nothing is posted when no notification matches or the service has not started, since
        // every later step needs the service context.
        if (notification != null && ValteNorSDKService.getServiceContext() != null) {
            // The stack builder object will contain an artificial back stack for the
            // started Activity.
            // This ensures that navigating backward from the Activity leads out of
            // your application to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ValteNorSDKService.getServiceContext());
            // The content intent must be set and must name a component here, because its component
            // is read to build the parent stack.
            stackBuilder.addParentStack(notification.getContentIntent().getComponent());
            stackBuilder.addNextIntent(notification.getContentIntent());

            // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of any matching pending
            // intent the system already holds.
            PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ValteNorSDKService.getServiceContext())
                    .setContentTitle(notification.getAlertContentTitle())
                    .setContentText(notification.getAlertContentText())
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            if (notification.getAlertSmallIcon() == null) {
                // Falls back to the app's launcher icon; if the package lookup throws, the
                // resource stays 0 and is still passed to the builder.
                int smallIconResource = 0;
                try {
                    smallIconResource = ValteNorSDKService.getServiceContext()
                            .getPackageManager()
                            .getPackageInfo(ValteNorSDKService.getServiceContext().getPackageName(), 0).applicationInfo.icon;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("BCLocalNotificationManager", e.toString());
                }
                notificationBuilder.setSmallIcon(smallIconResource);
            } else {
                notificationBuilder.setSmallIcon(notification.getAlertSmallIcon());
            }

            if (notification.getAlertSound() == null) {
                // When the notification has no sound of its own, it plays the device's current
                // default notification sound.
                Uri defaultSound = RingtoneManager.getActualDefaultRingtoneUri(ValteNorSDKService.getServiceContext(), RingtoneManager.TYPE_NOTIFICATION);
                notificationBuilder.setSound(defaultSound);
            } else {
                notificationBuilder.setSound(notification.getAlertSound());
            }

            NotificationManager notificationManager = (NotificationManager) ValteNorSDKService.getServiceContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Posting under the local notification's ID means a later post with the same ID
            // replaces this one in the shade.
            notificationManager.notify(notification.getID(), notificationBuilder.build());

            // notify callbacks that a local notification was fired
            Iterator<Map.Entry<Integer, WeakReference<BCLocalNotificationManagerCallback>>> it = manager.mLocalNotificationManagerCallbacks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, WeakReference<BCLocalNotificationManagerCallback> > entry = it.next();
                // Only callbacks registered under the fired ID are called; one whose weak
                // reference has been cleared is removed from the shared map during iteration.
                if(entry.getKey() == notification.getID()) {
                    BCLocalNotificationManagerCallback notificationCallback = entry.getValue().get();
                    if (notificationCallback != null) {
                        notificationCallback.onDidNotify(notification.getID());
                    } else {
                        // drop callbacks that were garbage collected
                        it.remove();
                    }
                }
            }

            // now that the local notifications has fired we should cancel the local notification
            manager.cancelLocalNotification(notification.getID());
        }
    }
}
