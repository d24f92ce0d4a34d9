/*
 * Defines the shelfs table for the same provider: its URI and MIME types, four text columns
 * besides _id, a map of column names that maps each name to itself, and the CREATE TABLE string.
 * The SQL is built once in a static initializer. ShelfIssuesView joins these rows to issues on
 * shelfs._id = issues.shelf_id.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

/**
 * BaseColumns supplies _ID. Since _ID is also the default sort order, shelves come back in
 * ascending key order.
 */
public class ShelfColumns implements BaseColumns {
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.shelf";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.shelf";
	public static final String PATH = "shelfs";
    public static final String DEFAULT_SORT_ORDER = _ID;
    
    public static final Uri CONTENT_URI = Uri.parse("content://com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser/" + PATH);
    
    // Shelf extra columns
    public static final String COLUMN_CHANNEL_PARTNER = "channel_partner";
    public static final String COLUMN_EDITOR = "editor";
    public static final String COLUMN_PUBLISHER = "publisher";
    public static final String COLUMN_SHELF= "shelf";
	
    public static Map<String, String> getProjectionMap() {
		
		// Each call returns a new map holding _id and the four shelf columns, each mapped to
		// itself.
		Map<String, String> projectionMap = new HashMap<String, String>();
		
		//Basic _ID column
		projectionMap.put(_ID, _ID);
		
		//Extra columns
		projectionMap.put(COLUMN_CHANNEL_PARTNER, COLUMN_CHANNEL_PARTNER);
		projectionMap.put(COLUMN_EDITOR, COLUMN_EDITOR);
		projectionMap.put(COLUMN_PUBLISHER, COLUMN_PUBLISHER);
		projectionMap.put(COLUMN_SHELF, COLUMN_SHELF);
						
		return projectionMap;				
	}

    // Table name
	public static final String TABLE_NAME = "shelfs";
	
	//Create SQL sentence
	public static final String SQL_CREATE;
	
	static{
		
		// Runs once when the class loads. All four shelf columns are NOT NULL, so an insert that
		// leaves any of them out fails.
		StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TABLE ");
		builder.append("\"");
		builder.append(TABLE_NAME);
		builder.append("\"");		
		builder.append(" (");
		
		//"_id" column: Auto increment
		builder.append("\"");
		builder.append(_ID);
		builder.append("\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		
		//channel_partner
		builder.append("\"");
		builder.append(COLUMN_CHANNEL_PARTNER);
		builder.append("\" TEXT NOT NULL");
		builder.append(", ");
		
		//editor
		builder.append("\"");
		builder.append(COLUMN_EDITOR);
		builder.append("\" TEXT NOT NULL");
		builder.append(", ");
		
		//publisher
		builder.append("\"");
		builder.append(COLUMN_PUBLISHER);
		builder.append("\" TEXT NOT NULL");
		builder.append(", ");
		
		//shelf
		builder.append("\"");
		builder.append(COLUMN_SHELF);
		builder.append("\" TEXT NOT NULL");
		builder.append(", ");
						
		// A shelf name may appear only once per publisher. channel_partner and editor are not part
		// of the key, so two rows that differ only in those columns still conflict.
		builder.append("UNIQUE (" + COLUMN_PUBLISHER + ", " + COLUMN_SHELF + ")");
		builder.append(" )");		
		
		SQL_CREATE = builder.toString();
						
	}
}
