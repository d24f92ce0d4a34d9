/*
 * Creates and upgrades the cache database: an entity table defined by CacheColumns and an ETag
 * table tied to entities through entity_id.
 */
package com.melvavan.resdroid.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CacheSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "melvavan-" + CacheSQLiteOpenHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "mobc3cache.db";

	private static final int DATABASE_VERSION = 1;

	public CacheSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Create the remote resources cache tables.");
		db.execSQL(CacheColumns.SQL_CREATE);
		// An ETag row is unique per value, weak flag and owning entity, so one entity can hold the
		// same value once as weak and once as strong.
		db.execSQL("CREATE TABLE \"cache_etag\" (_id INTEGER PRIMARY KEY AUTOINCREMENT , tag_value TEXT NOT NULL , "
				+ "is_weak INTEGER DEFAULT 0 , last_modified TEXT , entity_id INTEGER NOT NULL , "
				+ "UNIQUE ( tag_value , is_weak , entity_id ))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "Update the remote resources cache tables from the version "
				+ oldVersion + " to the version " + newVersion + ".");
		// Any version change drops both tables and recreates them, discarding all cached rows.
		db.execSQL("DROP TABLE IF EXISTS " + CacheColumns.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS cache_etag");
		onCreate(db);
	}

}
