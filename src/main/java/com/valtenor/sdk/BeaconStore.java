/*
 * Persists beacons and rebuilds them from local storage. saveBeacon first clears any earlier rows
 * for the beacon through deleteBeaconRows, then writes the beacon row, its category rows with
 * their values, and its own values. The two finders select one beacon row, and queryBeacon
 * reassembles the full object by walking the link tables, so writers and readers depend on the
 * same table layout. When local storage is off in the SDK config, or no service context existed at
 * construction, the database getters return null. Every public method then writes nothing or
 * returns null.
 */
package com.valtenor.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite cache of beacons. BCBeacon holds beacon rows and BCBeaconCategory holds categories per
 * beacon. BCCustomValue holds key/value rows, linked through BCCustomValueCategory and
 * BCCustomValueBeacon. Fetch threads and the main thread both save beacons, so each call runs
 * alone: interleaved saves would leave link rows without their values.
 */
class BeaconStore {

    /**
     * Stays null when storage is disabled or the service context was missing at construction;
     * nothing creates it later, so a store built too early never reaches the database.
     */
    private BCDatabaseHelper helper;

    /**
     * Read once in the constructor; a later change to the SDK config's local-storage flag does not
     * affect an existing instance.
     */
    private boolean enabled;

    /**
     * Returns null instead of throwing when the store is off, so every caller checks for null
     * before querying.
     */
    private SQLiteDatabase getReadableDb() {
        if (!this.enabled) {
            return null;
        } else {
            return this.helper != null ? this.helper.getReadableDatabase() : null;
        }
    }

    /**
     * Same gating as getReadableDb, used for inserts and deletes; saveBeacon and deleteBeacon
     * return silently on null.
     */
    private SQLiteDatabase getWritableDb() {
        if (!this.enabled) {
            return null;
        } else {
            return this.helper != null ? this.helper.getWritableDatabase() : null;
        }
    }

    /**
     * Returns early when local storage is disabled, leaving helper null; otherwise the helper is
     * created only if the service already has a context.
     */
    public BeaconStore() {


        this.enabled = ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig().isUseLocalStorage();

        if (!this.enabled) return;

        if (ValteNorSDKService.getServiceContext() != null) {
            this.helper = new BCDatabaseHelper(ValteNorSDKService.getServiceContext());
        }
    }

    /**
     * Replaces the beacon wholesale: deleting first keeps a re-save from adding a second set of
     * beacon, category and link rows, since the inserts below do not look for existing ones. The
     * map columns are written only when a map point exists and stay null otherwise, which
     * queryBeacon relies on to skip building a map point.
     */
    public final synchronized void saveBeacon(BCBeacon beacon) {

        final SQLiteDatabase db = this.getWritableDb();
        if (null == db) {
            return;
        }

        // first make sure that we don't already have a row for this beacon
        this.deleteBeaconRows(beacon, db);

        final ContentValues row = new ContentValues();
        row.put("beaconID", beacon.getBeaconID());
        row.put("bluetoothAddress", beacon.getBluetoothAddress());
        row.put("iBeaconKey", beacon.getIBeaconKey());
        row.put("major", beacon.getMajor());
        row.put("minor", beacon.getMinor());
        row.put("proximityUUIDString", beacon.getProximityUUIDString());
        row.put("siteID", beacon.getSiteID());
        row.put("siteName", beacon.getSiteName());
        row.put("name", beacon.getName());
        row.put("serialNumber", beacon.getSerialNumber());

        if (beacon.getMapPoint() != null) {
            row.put("mapID", beacon.getMapPoint().getMapID());
            row.put("mapPointX", beacon.getMapPoint().getPoint().getX());
            row.put("mapPointY", beacon.getMapPoint().getPoint().getY());
        }

        db.insert("BCBeacon", null, row);

        // Each category insert also replaces that category's shared values, so the values from the
        // beacon saved last win for every beacon that has the category.
        for (final BCCategory category : beacon.getCategories()) {

            this.insertCategory(beacon.getBeaconID(), category, db);
        }

        // Handle the top-level custom values (not related to any category):
        for (final BCCustomValue customValue : beacon.getCustomValues()) {

            // The value row and its link row carry the same custom value ID, which is how
            // queryBeacon finds the value again through BCCustomValueBeacon.
            BeaconStore.insertCustomValue(customValue, db);
            final String beaconID = beacon.getBeaconID();

            final ContentValues resultValues = new ContentValues();
            resultValues.put("beaconID", beaconID);
            resultValues.put("customValueID", customValue.getCustomValueID());

            db.insert("BCCustomValueBeacon", null, resultValues);
        }
    }

    /**
     * Removes the beacon row, its category rows and its own values; a category's values are kept
     * while another stored beacon still has that category.
     */
    public final synchronized void deleteBeacon(BCBeacon beacon) {

        final SQLiteDatabase db = this.getWritableDb();
        if (null == db) {
            return;
        }
        this.deleteBeaconRows(beacon, db);
    }

    /**
     * The key is bound as a query argument rather than spliced into the SQL; returns null when
     * storage is off or no row matches.
     */
    public final synchronized BCBeacon findByIBeaconKey(String key) {

        final SQLiteDatabase db = this.getReadableDb();
        if (null == db) {
            return null;
        }

        final String where = "iBeaconKey = ?";
        return this.queryBeacon(where, new String[] {key}, db);

    }

    /**
     * Same as findByIBeaconKey, matching on the bluetoothAddress column.
     */
    public final synchronized BCBeacon findByBluetoothAddress(String key) {

        final SQLiteDatabase db = this.getReadableDb();
        if (null == db) {
            return null;
        }

        final String where = "bluetoothAddress = ?";
        return this.queryBeacon(where, new String[] {key}, db);

    }

    /**
     * Reads the first matching beacon row by column position, so the order of beaconColumns must
     * match the indexes used below; for example index 10 is mapID, and 11 and 12 are the point's X
     * and Y. Further matching rows are ignored.
     */
    private BCBeacon queryBeacon(String where, String[] args, SQLiteDatabase db) {

        final String[] beaconColumns =
                {"beaconID", "bluetoothAddress", "iBeaconKey", "major", "minor",
                        "proximityUUIDString", "siteID", "siteName", "name", "serialNumber", "mapID",
                        "mapPointX", "mapPointY"};

        final Cursor beaconResults =
                db.query("BCBeacon", beaconColumns, where, args, null, null, null);
        if (null == beaconResults) {
            return null;
        }
        if (!beaconResults.moveToFirst()) {
            beaconResults.close();
            return null;
        }
        BCBeacon result = new BCBeacon();
        result.setBeaconID(beaconResults.getString(0));
        result.setBluetoothAddress(beaconResults.getString(1));

        // major and minor are set only when the column holds a value; for a null column the setter
        // is never called.
        if (!beaconResults.isNull(3)) {
            result.setMajor(beaconResults.getInt(3));
        }
        if (!beaconResults.isNull(4)) {
            result.setMinor(beaconResults.getInt(4));
        }

        result.setProximityUUIDString(beaconResults.getString(5));
        result.setSiteID(beaconResults.getString(6));
        result.setSiteName(beaconResults.getString(7));
        result.setName(beaconResults.getString(8));
        result.setSerialNumber(beaconResults.getString(9));

        // A map point is rebuilt only when all three map columns hold values, matching saveBeacon,
        // which writes them together.
        if (!beaconResults.isNull(10) && !beaconResults.isNull(11) && !beaconResults.isNull(12)) {
            final BCPoint point = new BCPoint();
            point.setX(beaconResults.getFloat(11));
            point.setY(beaconResults.getFloat(12));
            final BCMapPoint mapPoint = new BCMapPoint();
            mapPoint.setMapID(beaconResults.getString(10));
            mapPoint.setPoint(point);
            result.setMapPoint(mapPoint);
        }

        // Marks the beacon as read from local storage, unlike the SYNCED status that ResultHandler
        // sets on server results.
        result.setSyncStatus(BCBeaconUpdates.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

        // Closed before the nested queries below, which open their own cursors on the same
        // database.
        beaconResults.close();

        // Retrieve the categories for this beacon
        final BCCategory[] categories = this.queryCategories(result.getBeaconID(), db).toArray(new BCCategory[0]);
        result.setCategories(categories);

        // Retrieve custom values associated with this beacon:
        final String beaconID = result.getBeaconID();

        final List<BCCustomValue> customValues = new ArrayList<BCCustomValue>();

        // The beacon's own values are found through the link table, then each is loaded by ID with
        // queryCustomValue.
        final Cursor beaconCustomValueResults =
                db.query("BCCustomValueBeacon", new String[] {"customValueID", "beaconID"},
                        "beaconID = ?", new String[] {beaconID}, null, null, null);
        if (beaconCustomValueResults != null) {

            beaconCustomValueResults.moveToFirst();
            while (!beaconCustomValueResults.isAfterLast()) {

                final BCCustomValue customValue =
                        BeaconStore.queryCustomValue(beaconCustomValueResults.getString(0), db);
                customValues.add(customValue);
                beaconCustomValueResults.moveToNext();
            }
            beaconCustomValueResults.close();
        }

        result.setCustomValues(customValues.toArray(new BCCustomValue[0]));

        return result;
    }

    /**
     * Builds each category from its BCBeaconCategory row, then loads its values through
     * queryCategoryCustomValues. Used both when reading a beacon and by deleteBeaconRows to find
     * what to clean up. Returns an empty list, not null, when nothing matches.
     */
    private List<BCCategory> queryCategories(String beaconID, SQLiteDatabase db) {

        final List<BCCategory> results = new ArrayList<BCCategory>();

        final Cursor beaconCategoryResults =
                db.query("BCBeaconCategory", new String[] {"beaconID", "categoryID", "name"},
                        "beaconID = ?", new String[] {beaconID}, null, null, null);

        if (beaconCategoryResults != null) {

            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body runs zero times.
            beaconCategoryResults.moveToFirst();
            while (!beaconCategoryResults.isAfterLast()) {

                final BCCategory category = new BCCategory();

                category.setCategoryID(beaconCategoryResults.getString(1));
                category.setName(beaconCategoryResults.getString(2));

                results.add(category);

                // Now get all the custom values for this category

                final List<BCCustomValue> categoryCustomValues =
                        this.queryCategoryCustomValues(category.getCategoryID(), db);

                category.setCustomValues(categoryCustomValues.toArray(new BCCustomValue[0]));

                beaconCategoryResults.moveToNext();
            }
            beaconCategoryResults.close();
        }
        return results;

    }

    /**
     * Values are looked up by category ID alone, so two beacons with the same category get the
     * same list.
     */
    private List<BCCustomValue> queryCategoryCustomValues(String categoryID, SQLiteDatabase db) {

        final List<BCCustomValue> results = new ArrayList<BCCustomValue>();

        final Cursor beaconCategoryCustomValueResults =
                db.query("BCCustomValueCategory", new String[] {"customValueID", "categoryID"},
                        "categoryID = ?", new String[] {categoryID}, null, null, null);
        if (beaconCategoryCustomValueResults != null) {

            beaconCategoryCustomValueResults.moveToFirst();
            while (!beaconCategoryCustomValueResults.isAfterLast()) {

                final BCCustomValue customValue =
                        BeaconStore.queryCustomValue(beaconCategoryCustomValueResults.getString(0), db);
                results.add(customValue);
                beaconCategoryCustomValueResults.moveToNext();
            }
            beaconCategoryCustomValueResults.close();
        }
        return results;
    }

    /**
     * Returns null when no BCCustomValue row has the given ID.
     */
    private static BCCustomValue queryCustomValue(String customValueID, SQLiteDatabase db) {

        BCCustomValue result = null;

        final Cursor customValueResults =
                db.query("BCCustomValue", new String[] {"customValueID", "key", "value"},
                        "customValueID = ?", new String[] {customValueID}, null, null, null);
        if ((customValueResults != null) && customValueResults.moveToFirst()) {
            result = new BCCustomValue();
            result.setCustomValueID(customValueResults.getString(0));
            result.setKey(customValueResults.getString(1));
            result.setValue(customValueResults.getString(2));
            customValueResults.close();
        }
        return result;
    }

    /**
     * Writes the beacon-to-category row, then drops every value currently linked to the category
     * ID and re-inserts the category's values with new link rows. The value rows are deleted
     * before the link rows because the subquery finds them through those links; in the reverse
     * order the values would be left behind.
     */
    private void insertCategory(String beaconID, BCCategory category, SQLiteDatabase db) {

        final ContentValues categoryValues = new ContentValues();
        categoryValues.put("beaconID", beaconID);
        categoryValues.put("categoryID", category.getCategoryID());
        categoryValues.put("name", category.getName());

        db.insert("BCBeaconCategory", null, categoryValues);

        // Beacons with this category share its values, so the latest copy replaces them.
        db.delete("BCCustomValue", "customValueID IN (SELECT customValueID FROM BCCustomValueCategory WHERE categoryID = ?)",
                new String[] {category.getCategoryID()});
        db.delete("BCCustomValueCategory", "categoryID = ?", new String[] {category.getCategoryID()});

        // Handle the category custom values:
        for (final BCCustomValue customValue : category.getCustomValues()) {

            BeaconStore.insertCustomValue(customValue, db);
            final String categoryID = category.getCategoryID();

            final ContentValues resultValues = new ContentValues();
            resultValues.put("categoryID", categoryID);
            resultValues.put("customValueID", customValue.getCustomValueID());

            db.insert("BCCustomValueCategory", null, resultValues);
        }
    }

    /**
     * Inserts one key/value row; linking it to a beacon or category is left to the caller.
     */
    private static void insertCustomValue(BCCustomValue customValue, SQLiteDatabase db) {

        final ContentValues customValueValues = new ContentValues();
        customValueValues.put("customValueID", customValue.getCustomValueID());
        customValueValues.put("key", customValue.getKey());
        customValueValues.put("value", customValue.getValue());

        db.insert("BCCustomValue", null, customValueValues);
    }

    /**
     * Order matters: categories are read before the BCBeaconCategory rows are deleted, and value
     * rows go before the link rows their subqueries use. Example: beacons A and B both have
     * category C; deleting A finds B still linked, keeps C's values and removes only A's rows;
     * deleting B later finds no other beacon and removes C's values too.
     */
    private void deleteBeaconRows(BCBeacon beacon, SQLiteDatabase db) {

        final String beaconID = beacon.getBeaconID();

        // get all the categoryIDs for this beacon, then delete the customvalues for those categories
        List<BCCategory> categories = this.queryCategories(beaconID, db);
        for (BCCategory category : categories) {

            // Link rows match on category ID alone and are shared by every beacon with this
            // category, so they and their values go only with the last such beacon.
            if (DatabaseUtils.queryNumEntries(db, "BCBeaconCategory", "categoryID = ? AND beaconID != ?",
                    new String[] {category.getCategoryID(), beaconID}) > 0) {
                continue;
            }
            List<BCCustomValue> customValues =
                    this.queryCategoryCustomValues(category.getCategoryID(), db);
            for (BCCustomValue customValue : customValues) {
                db.delete("BCCustomValue", " customValueID = ?",
                        new String[] {customValue.getCustomValueID()});
            }
            db.delete("BCCustomValueCategory", " categoryID = ?",
                    new String[] {category.getCategoryID()});
        }

        // Remove the categories
        db.delete("BCBeaconCategory", "beaconID = ?", new String[] {beaconID});

        // Remove custom values associated with the beacon, then their link rows
        db.delete("BCCustomValue", "customValueID IN (SELECT customValueID FROM BCCustomValueBeacon WHERE beaconID = ?)",
                new String[] {beaconID});
        db.delete("BCCustomValueBeacon", " beaconID = ?",
                new String[] {beacon.getBeaconID()});

        // Remove the beacon
        db.delete("BCBeacon", "beaconID = ?", new String[] {beacon.getBeaconID()});
    }
}
