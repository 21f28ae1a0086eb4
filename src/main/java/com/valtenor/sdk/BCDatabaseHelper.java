/*
 * Creates and versions the SQLite database that holds beacons, their categories and custom values,
 * plus link tables tying custom values to beacons and categories. SQLiteOpenHelper calls onCreate
 * for a new database and onUpgrade when the stored version is older than 6. The upgrade drops
 * every table and rebuilds the schema, so cached rows are discarded, not migrated.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Manages use of SQLite data storage
 * */

final class BCDatabaseHelper extends SQLiteOpenHelper {

    public BCDatabaseHelper(Context context) {
        // The file name gets the service context's package name as a prefix when that context
        // exists, so package p opens "p.valtenor.SQLite". Without a context the bare
        // "valtenor.SQLite" is used, which is a different file.
        super(
                context,
                (ValteNorSDKService.getServiceContext() != null) ? String
                        .format("%s.%s", ValteNorSDKService.getServiceContext()
                                .getPackageName(), "valtenor.SQLite")
                        : "valtenor.SQLite", null, 6);
    }

    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE BCBeacon ( beaconID TEXT, bluetoothAddress TEXT, iBeaconKey TEXT, major INTEGER, minor INTEGER, proximityUUIDString TEXT, siteID TEXT, siteName TEXT, name TEXT, serialNumber TEXT, mapID TEXT, mapPointX REAL, mapPointY REAL );");

        sqLiteDatabase.execSQL("CREATE TABLE BCBeaconCategory ( beaconID TEXT, categoryID TEXT, name TEXT );");

        sqLiteDatabase.execSQL("CREATE TABLE BCCustomValue ( customValueID TEXT, key TEXT, value TEXT );");

        sqLiteDatabase.execSQL("CREATE TABLE BCCustomValueBeacon ( customValueID TEXT, beaconID TEXT );");

        sqLiteDatabase.execSQL("CREATE TABLE BCCustomValueCategory ( customValueID TEXT, categoryID TEXT );");
    }

    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BCBeacon;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BCBeaconCategory;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BCCustomValue;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BCCustomValueBeacon;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS BCCustomValueCategory;");

        onCreate(sqLiteDatabase);
    }
}
