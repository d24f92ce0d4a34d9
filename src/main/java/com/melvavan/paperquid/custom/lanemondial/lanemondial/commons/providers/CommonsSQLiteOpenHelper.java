/*
 * Creates and versions the commons.db SQLite file that holds the resource table, taking the table
 * definition from ResourceColumns.SQL_CREATE.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.providers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CommonsSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "commons.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing file is
     * opened.
     */
    private static final int DB_VERSION = 1;
    private static final String TAG = "melvavan-" + CommonsSQLiteOpenHelper.class.getSimpleName();

    public CommonsSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) throws SQLException {
        db.execSQL(ResourceColumns.SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrade the " + DB_NAME + " from the version " + oldVersion + " to the version "
                + newVersion);

        // An upgrade drops the table with all its rows and rebuilds it empty through onCreate, so
        // no data carries across versions.
        db.execSQL("DROP TABLE IF EXISTS " + ResourceColumns.TABLE_NAME);

        onCreate(db);
    }

}
