package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * A class used to access the local SQLITE database of the app.
 */
public class DocumentBrowserSQLiteOpenHelper extends SQLiteOpenHelper {
    /** The database name. */
    private static final String DB_NAME = "melvavan_document_browser.db";

    /** The database version. */
    private static final int DB_VERSION = 3;

    /** The tag used to log the messages. */
    private static final String TAG = "melvavan-" + DocumentBrowserSQLiteOpenHelper.class.getSimpleName();

    public DocumentBrowserSQLiteOpenHelper(Context context) {
        // Raising DB_VERSION makes the next open call onUpgrade, with the stored version passed as
        // oldVersion.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) throws SQLException {
        Log.i(TAG, "Creation of the Document Browser local database (" + DB_NAME + ").");
        // The view is created last because it reads from the issues table. New installs get the
        // version 3 issue schema directly and skip the migrations.
        db.execSQL(ShelfColumns.SQL_CREATE);
        db.execSQL(IssueColumn.SQL_CREATE_V3);
        db.execSQL(ShelfIssuesView.SQL_CREATE);
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrade of the Document Browser local database (" + DB_NAME + ") from the version " + oldVersion + " to the version "
                + newVersion + ".");

        // Cases fall through on purpose. A version 1 database runs the 1-to-2 step and then the
        // 2-to-3 step, and version 0 stops at once when the target is 1.
        switch (oldVersion) {
        case 0:
            Log.i(TAG, "Run the upgrade of the Document Browser local database (" + DB_NAME
                    + ") from the version 0.");
            if (newVersion <= 1) {
                break;
            }
        case 1:
            Log.i(TAG, "Run the upgrade of the Document Browser local database (" + DB_NAME
                    + ") from the version 1.");
            // Run the migration in a single transaction.
            db.beginTransaction();
            // Issues is rebuilt through issues_temp because its columns change by copying. An
            // exception skips setTransactionSuccessful, so the whole step rolls back, including
            // the view drop.
            try {
                // Drop the shelf issues view which depends on the issues table.
                db.execSQL("DROP VIEW IF EXISTS shelf_issues");

                // Create a temporary table with the upgraded structure.
                db.execSQL(IssueColumn.SQL_CREATE_V2_TEMP);

                // Copy the exists records into the temporary table.
                db.execSQL(IssueColumn.SQL_MOVE_DATA_INTO_TEMP_TABLE_1_TO_2);

                // Drop the old table.
                db.execSQL("DROP TABLE issues");

                // Rename the temporary table into the issue one.
                db.execSQL("ALTER TABLE issues_temp RENAME TO issues");

                // Recreate the shelf issues view.
                db.execSQL(ShelfIssuesView.SQL_CREATE);

                // Confirm all the changes.
                db.setTransactionSuccessful();
            } finally {
                // Commit the updates.
                db.endTransaction();
            }
        case 2:
            Log.i(TAG, "Run the upgrade of the Document Browser local database (" + DB_NAME
                    + ") from the version 2.");
            // Run the migration in a single transaction.
            db.beginTransaction();
            try {
                // Drop the shelf issues view which depends on the issues table.
                db.execSQL("DROP VIEW IF EXISTS shelf_issues");

                // Create a temporary table with the upgraded structure.
                db.execSQL(IssueColumn.SQL_CREATE_V3_TEMP);

                // Copy the exists records into the temporary table.
                db.execSQL(IssueColumn.SQL_MOVE_DATA_INTO_TEMP_TABLE_2_TO_3);

                // Drop the old table.
                db.execSQL("DROP TABLE issues");

                // Rename the temporary table into the issue one.
                db.execSQL("ALTER TABLE issues_temp RENAME TO issues");

                // Recreate the shelf issues view.
                db.execSQL(ShelfIssuesView.SQL_CREATE);

                // Confirm all the changes.
                db.setTransactionSuccessful();
            } finally {
                // Commit the updates.
                db.endTransaction();
            }
            // From version 2 the chain stops once the target is 3 or less.
            if (newVersion <= 3) {
                break;
            }
        case 3:
        default:
            // Only a target above DB_VERSION rebuilds. The view and tables are dropped and
            // recreated empty through onCreate, so all stored rows are lost.
            if (newVersion > DB_VERSION) {
                db.execSQL("DROP VIEW IF EXISTS shelf_issues");
                db.execSQL("DROP TABLE IF EXISTS shelfs");
                db.execSQL("DROP TABLE IF EXISTS issues");
                onCreate(db);
            }
        }
    }
}
