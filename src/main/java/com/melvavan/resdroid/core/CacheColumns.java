/*
 * Defines the SQLite schema for cache rows: the table and column names, the create statement and a
 * column projection map. Time and expiry columns hold longs, and status holds a CacheEntity.Status
 * ordinal, so the order of that enum is part of the stored format.
 */
package com.melvavan.resdroid.core;

import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class CacheColumns implements BaseColumns {

	/**
	 * Expiry values checked by CacheEntity.isExpired: -1 never expires, 0 is expired at once, and
	 * any other value is a duration added to the entry time.
	 */
	public static final long EXPIRE_NONE = -1;
	
	public static final long EXPIRE_NOW = 0;

	public static final String TABLE_NAME = "cache_entity";

	public static final String COLUMN_LABEL = "resource_label";

	public static final String COLUMN_REMOTE_LAST_MODIFIED = "remote_last_modified";

	public static final String COLUMN_LOCAL_PATH = "local_filename";

	public static final String COLUMN_LOCAL_ENTRY_TIME = "local_entry_time";

	public static final String COLUMN_LOCAL_EXPIRE_TIME = "local_expire_time";

	public static final String COLUMN_STATUS = "status";

	public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

	private static Map<String, String> projectionMap = null;

	public static final String[] COLUMNS = new String[] { _ID,
			COLUMN_LABEL,
			COLUMN_REMOTE_LAST_MODIFIED,
			COLUMN_LOCAL_PATH,
			COLUMN_LOCAL_ENTRY_TIME,
			COLUMN_LOCAL_EXPIRE_TIME,
			COLUMN_STATUS };

	/**
	 * Each label may appear only once, and a new row defaults to no expiry and to the Pending
	 * ordinal.
	 */
	public static final String SQL_CREATE = "CREATE TABLE \"" + TABLE_NAME + "\" (" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT , " + COLUMN_LABEL + " TEXT NOT NULL , "
			+ COLUMN_REMOTE_LAST_MODIFIED + " TEXT , "
			+ COLUMN_LOCAL_PATH + " TEXT NOT NULL , "
			+ COLUMN_LOCAL_ENTRY_TIME + " INTEGER NOT NULL , "
			+ COLUMN_LOCAL_EXPIRE_TIME + " INTEGER DEFAULT " + EXPIRE_NONE + " , "
			+ COLUMN_STATUS + " INTEGER DEFAULT " + CacheEntity.Status.Pending.ordinal() + " , "
			+ "UNIQUE ( " + COLUMN_LABEL + " ) )";

	/**
	 * Built once under the class lock, mapping each column name to itself; the same map instance
	 * is returned to every caller.
	 */
	public static synchronized Map<String, String> getProjectionMap() {
		if (projectionMap == null) {
			projectionMap = new HashMap<String, String>();
			for (String element : COLUMNS) {
				projectionMap.put(element, element);
			}
		}
		return projectionMap;
	}

}
