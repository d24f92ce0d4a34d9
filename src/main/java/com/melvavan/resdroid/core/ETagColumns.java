/*
 * Describes the SQLite table that holds ETags: its name, its column names, the statement that
 * creates it, and a shared projection map for query builders.
 */
package com.melvavan.resdroid.core;

import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class ETagColumns implements BaseColumns {

	public static final String TABLE_NAME = "cache_etag";

	public static final String COLUMN_TAG_VALUE = "tag_value";
	public static final String COLUMN_IS_WEAK = "is_weak";
	public static final String COLUMN_LAST_MODIFIED = "last_modified";

	public static final String COLUMN_ENTITY_ID = "entity_id";

	public static final String DEFAULT_SORT_ORDER = COLUMN_ENTITY_ID + " ASC";

	/**
	 * This order is the column order of queries that use this projection.
	 */
	public static final String[] COLUMNS = new String[] { _ID, COLUMN_TAG_VALUE, COLUMN_IS_WEAK, COLUMN_ENTITY_ID,
			COLUMN_LAST_MODIFIED, };

	/**
	 * The UNIQUE clause allows one row per tag value, weak flag and entity id, which commitETags
	 * keeps by updating before inserting.
	 */
	public static final String SQL_CREATE = "CREATE TABLE \"" + TABLE_NAME + "\" ("
												  + "_id INTEGER PRIMARY KEY AUTOINCREMENT , "
												  + COLUMN_TAG_VALUE + " TEXT NOT NULL , "
												  + COLUMN_IS_WEAK + " INTEGER DEFAULT 0 , "
												  + COLUMN_LAST_MODIFIED + " TEXT , "
												  + COLUMN_ENTITY_ID + " INTEGER NOT NULL , "
												  + "UNIQUE ( " + COLUMN_TAG_VALUE + " , " + COLUMN_IS_WEAK + " , " + COLUMN_ENTITY_ID + " )"
												  + ")";

	private static Map<String, String> projectionMap = null;

	/**
	 * Builds the map on the first call and is synchronized so that concurrent first callers do not
	 * build it twice; every caller gets the same map.
	 */
	public static synchronized Map<String, String> getProjectionMap() {
		if (projectionMap == null) {
			// Map each column name to itself
			projectionMap = new HashMap<String, String>();
			for (String element : COLUMNS) {
				projectionMap.put(element, element);
			}
		}

		return projectionMap;
	}
}
