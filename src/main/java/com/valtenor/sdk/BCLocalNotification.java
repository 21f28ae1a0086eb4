/*
 * Describes a local notification: where and after when it may fire and what the alert shows. The
 * id is fixed at construction and is the only thing equals and hashCode look at; every other field
 * is a mutable setting with no checks.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

import android.content.Intent;
import android.net.Uri;

/**
 * A notification to show when the device is in a site (optionally near beacons of given
 * categories, within a proximity) after a given time. Two notifications with the same id are
 * equal. The proximity defaults to BC_PROXIMITY_UNKNOWN, which matches any beacon.
 */
public class BCLocalNotification {

    /**
     * Final, since it is the identity; changing it would break sets and maps holding this
     * notification.
     */
    private final int id;
    private BCSite fireInSite;
    /**
     * Stored as given; the Date is not copied, so mutating it later changes what getFireAfter
     * returns.
     */
    private Date fireAfter;
    private List<BCCategory> fireInCategories;
    private BCBeacon.BCProximity fireInProximity = BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    private String alertContentTitle;
    private String alertContentText;
    /**
     * An Integer so that null can mean no icon set; the setter takes an int, so once set it cannot
     * go back to null.
     */
    private Integer alertSmallIcon;
    private Uri alertSound;
    private Intent contentIntent;

    public BCLocalNotification(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public BCSite getFireInSite() {
        return fireInSite;
    }

    public void setFireInSite(BCSite fireInSite) {
        this.fireInSite = fireInSite;
    }

    public Date getFireAfter() {
        return fireAfter;
    }

    public void setFireAfter(Date fireAfter) {
        this.fireAfter = fireAfter;
    }

    public List<BCCategory> getFireInCategories() {
        return fireInCategories;
    }

    public void setFireInCategories(List<BCCategory> fireInCategories) {
        this.fireInCategories = fireInCategories;
    }

    public BCBeacon.BCProximity getFireInProximity() {
        return fireInProximity;
    }

    public void setFireInProximity(BCBeacon.BCProximity fireInProximity) {
        this.fireInProximity = fireInProximity;
    }

    public String getAlertContentTitle() {
        return alertContentTitle;
    }

    public void setAlertContentTitle(String alertContentTitle) {
        this.alertContentTitle = alertContentTitle;
    }

    public String getAlertContentText() {
        return alertContentText;
    }

    public void setAlertContentText(String alertContentText) {
        this.alertContentText = alertContentText;
    }

    public Integer getAlertSmallIcon() {
        return alertSmallIcon;
    }

    public void setAlertSmallIcon(int alertSmallIcon) {
        this.alertSmallIcon = alertSmallIcon;
    }

    public Uri getAlertSound() {
        return alertSound;
    }

    public void setAlertSound(Uri alertSound) {
        this.alertSound = alertSound;
    }

    public Intent getContentIntent() {
        return contentIntent;
    }

    public void setContentIntent(Intent contentIntent) {
        this.contentIntent = contentIntent;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null; two notifications built with id 7 are equal even if their
        // titles or sites differ.
        return o instanceof BCLocalNotification && ((BCLocalNotification) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, consistent with equals: equal ids give equal hashes.
        return id;
    }
}
