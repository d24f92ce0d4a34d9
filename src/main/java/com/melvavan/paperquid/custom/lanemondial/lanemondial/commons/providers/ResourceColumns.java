/*
 * Defines the names, content URI, MIME types, schema and projection map of the resource table,
 * plus single-column selection strings. The content provider and its open helper both read these
 * values.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.providers;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class ResourceColumns implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + CommonsContentProvider.AUTHORITY
            + '/' + ResourceColumns.PATH);

    public static final String PATH = "resource";
    
    public static final String TABLE_NAME = PATH;
    
    public static final String COLUMN_LOCAL_PATH = "local_path";
    public static final String COLUMN_HTTP_CONTENT_TYPE = "http_content_type";
    public static final String COLUMN_LAST_MODIFIED = "last_modified";
    public static final String COLUMN_CONTENT_LENGTH = "content_length";
    
    /**
     * Each selection holds one "?" placeholder and so takes exactly one selection argument.
     */
    public static final String SELECT_BY_LOCAL_PATH = COLUMN_LOCAL_PATH + " = ?";
    public static final String SELECT_BY_LAST_MODIFIED = COLUMN_LAST_MODIFIED + " = ?";
    public static final String SELECT_BY_CONTENT_LENGTH = COLUMN_CONTENT_LENGTH + " = ?";
    
    /**
     * For rows whose ids come from AUTOINCREMENT, which never reuses or lowers an id, this order
     * is also insertion order.
     */
    public static final String DEFAULT_SORT_ORDER = _ID;

    /**
     * For example,
     * vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.resource.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CommonsContentProvider.AUTHORITY
            + "." + PATH;

    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CommonsContentProvider.AUTHORITY
            + "." + PATH;

    public static final String SQL_CREATE;

    static {
        // The built statement reads CREATE TABLE "resource" ("_id" INTEGER PRIMARY KEY
        // AUTOINCREMENT, "local_path" TEXT UNIQUE NOT NULL, "http_content_type" TEXT,
        // "last_modified" INTEGER NOT NULL, "content_length" INTEGER NOT NULL ).
        StringBuilder sqlCreate = new StringBuilder();
        sqlCreate.append("CREATE TABLE \"").append(TABLE_NAME).append("\" (");
        sqlCreate.append("\"").append(_ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sqlCreate.append("\"").append(COLUMN_LOCAL_PATH).append("\" TEXT UNIQUE NOT NULL");
        sqlCreate.append(", ");
        sqlCreate.append("\"").append(COLUMN_HTTP_CONTENT_TYPE).append("\" TEXT");
        sqlCreate.append(", ");
        sqlCreate.append("\"").append(COLUMN_LAST_MODIFIED).append("\" INTEGER NOT NULL");
        sqlCreate.append(", ");
        sqlCreate.append("\"").append(COLUMN_CONTENT_LENGTH).append("\" INTEGER NOT NULL");
        sqlCreate.append(" )");

        SQL_CREATE = sqlCreate.toString();
    }

    /**
     * A fresh map is built on every call, so changes to a returned map never reach later queries.
     * Each column maps to itself, so a requested name reaches the SQL unchanged.
     */
    public static Map<String, String> getProjectionMap() {
        Map<String, String> map = new HashMap<String, String>();

        map.put(ResourceColumns._ID, ResourceColumns._ID);
        map.put(ResourceColumns.COLUMN_LOCAL_PATH, ResourceColumns.COLUMN_LOCAL_PATH);
        map.put(ResourceColumns.COLUMN_HTTP_CONTENT_TYPE, ResourceColumns.COLUMN_HTTP_CONTENT_TYPE);
        map.put(ResourceColumns.COLUMN_LAST_MODIFIED, ResourceColumns.COLUMN_LAST_MODIFIED);
        map.put(ResourceColumns.COLUMN_CONTENT_LENGTH, ResourceColumns.COLUMN_CONTENT_LENGTH);

        return map;
    }
}
