/*
 * Serves the single resource table of the commons database through content URIs, which match
 * either the whole collection or one row by numeric id. Each operation resolves the URI to a
 * table, projection map, default sort order or base content URI through private lookups. These
 * lookups share one matcher and throw IllegalArgumentException for any other URI. The open helper
 * is created in onCreate and each later operation asks it for a database, so the file and table
 * are built on first access. Successful writes notify the content resolver, and query cursors
 * register for those notices on the URI they were queried with.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

public class CommonsContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.melvavan.paperquid.custom.lanemondial.lanemondial.commons";

    private static final int INDICATOR_RESOURCE = 1;
    private static final int INDICATOR_RESOURCE_ITEM = 2;
    private static final String TAG = "melvavan-" + CommonsContentProvider.class.getSimpleName();
    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, ResourceColumns.PATH, INDICATOR_RESOURCE);
        URI_MATCHER.addURI(AUTHORITY, ResourceColumns.PATH + "/#", INDICATOR_RESOURCE_ITEM);
    }

    /**
     * Assigned once in onCreate and shared by all operations. It stays unassigned if its
     * construction threw.
     */
    private CommonsSQLiteOpenHelper sqlOpenHelper;

    @Override
    public String getType(Uri uri) {
        // Both MIME types name the same table and differ only in the dir or item prefix defined in
        // ResourceColumns.
        String type;
        switch (URI_MATCHER.match(uri)) {
            case INDICATOR_RESOURCE:
                type = ResourceColumns.CONTENT_TYPE;
                break;
            case INDICATOR_RESOURCE_ITEM:
                type = ResourceColumns.CONTENT_ITEM_TYPE;
                break;
            default:
                Log.e(TAG, "Cannot retrive the mime-type of the URI: " + uri);
                throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        return type;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = sqlOpenHelper.getWritableDatabase();

        String table;
        int updateNumber;
        // Only the collection URI accepts updates, so callers pick rows through selection and
        // selectionArgs rather than by an id in the URI.
        switch (URI_MATCHER.match(uri)) {
            case INDICATOR_RESOURCE:
                table = getTableFromUri(uri);
                updateNumber = database.update(table, values, selection, selectionArgs);

                // Observers are notified only when at least one row changed, so an update that
                // matches nothing sends no change event.
                if (updateNumber > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            case INDICATOR_RESOURCE_ITEM:
                Log.e(TAG, "Cannot perform an update operation into a record uri");
                throw new IllegalArgumentException("Uri " + uri + "is invalid");
            default:
                Log.e(TAG, "Cannot perform an update operation for the URI: " + uri);
                throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        return updateNumber;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = sqlOpenHelper.getWritableDatabase();

        if (URI_MATCHER.match(uri) == INDICATOR_RESOURCE_ITEM) {
            // The id of resource/# narrows the caller's selection to that one record.
            selection = DatabaseUtils.concatenateWhere(selection, ResourceColumns._ID + " = ?");
            // For resource/5 with selection "local_path = ?" and args {"a"}, the clause becomes
            // "(local_path = ?) AND (_id = ?)" with args {"a", "5"}. A null selection leaves just
            // "_id = ?" with args {"5"}.
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        }

        // A URI that matches neither pattern throws here from getTableFromUri, since the check
        // above handles only the id case.
        int count = database.delete(getTableFromUri(uri), selection, selectionArgs);

        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri;
        switch (URI_MATCHER.match(uri)) {
            case INDICATOR_RESOURCE:
                // The three required keys are the NOT NULL columns of ResourceColumns.SQL_CREATE
                // other than _id, so http_content_type may be left out. containsKey checks only
                // that a key is present, so a key mapped to null passes here and is left to the
                // NOT NULL constraint.
                if (!values.containsKey(ResourceColumns.COLUMN_LOCAL_PATH)) {
                    Log.e(TAG, "Insert failed 'cause a mandatory parameter in missing: "
                            + ResourceColumns.COLUMN_LOCAL_PATH);
                    throw new IllegalArgumentException("Mandatory parameter is missing: "
                            + ResourceColumns.COLUMN_LOCAL_PATH);
                }

                if (!values.containsKey(ResourceColumns.COLUMN_LAST_MODIFIED)) {
                    Log.e(TAG, "Insert failed 'cause a mandatory parameter in missing: "
                            + ResourceColumns.COLUMN_LAST_MODIFIED);
                    throw new IllegalArgumentException("Mandatory parameter is missing: "
                            + ResourceColumns.COLUMN_LAST_MODIFIED);
                }

                if (!values.containsKey(ResourceColumns.COLUMN_CONTENT_LENGTH)) {
                    Log.e(TAG, "Insert failed 'cause a mandatory parameter in missing: "
                            + ResourceColumns.COLUMN_CONTENT_LENGTH);
                    throw new IllegalArgumentException("Mandatory parameter is missing: "
                            + ResourceColumns.COLUMN_CONTENT_LENGTH);
                }

                SQLiteDatabase database = sqlOpenHelper.getWritableDatabase();
                // SQLiteDatabase.insert returns -1 instead of throwing when a row breaks a
                // constraint, such as a duplicate local_path under its UNIQUE rule. AUTOINCREMENT
                // ids start at 1, so an id of 0 or less means failure.
                long id = database.insert(getTableFromUri(uri), null, values);

                if (id <= 0) {
                    Log.e("Paperquid", "Insert failed");
                    throw new IllegalStateException("Insert faild!");
                }

                insertUri = ContentUris.withAppendedId(getContentUriFromUri(uri), id);

                getContext().getContentResolver().notifyChange(insertUri, null);
                break;
            case INDICATOR_RESOURCE_ITEM:
                Log.e(TAG, "Cannot perform an insert operation into a record uri");
                throw new IllegalArgumentException("Uri " + uri + "is invalid");
            default:
                Log.e(TAG, "Cannot perform an insert operation for the URI: " + uri);
                throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        return insertUri;
    }

    @Override
    public boolean onCreate() {

        boolean success;
        try {
            // Building the helper does not open the database. The file and table are created on
            // the first getWritableDatabase or getReadableDatabase call made by the other
            // operations.
            sqlOpenHelper = new CommonsSQLiteOpenHelper(getContext());
            success = true;
        } catch (SQLException ex) {
            Log.e(TAG, "Cannot create the issues database 'cause a SQL exception is occurred: "
                    + ex.getMessage());
            success = false;
        }

        return success;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTableFromUri(uri));
        // The projection map limits the columns a caller can request to those listed in
        // ResourceColumns.getProjectionMap.
        qb.setProjectionMap(getProjectionFromUri(uri));
        // When the caller gives no sort order, rows come back ordered by _id, the default for both
        // URI kinds.
        String sort = sortOrder == null ? getSortOrderFromUri(uri) : sortOrder;

        SQLiteDatabase database = sqlOpenHelper.getReadableDatabase();

        if (URI_MATCHER.match(uri) == INDICATOR_RESOURCE_ITEM) {
            // As in delete, the id of resource/# narrows the query to that one record.
            selection = DatabaseUtils.concatenateWhere(selection, ResourceColumns._ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        }

        Cursor cursor = qb.query(database, projection, selection, selectionArgs, null, null, sort);

        // Cursors watch this URI and its descendants, so a collection cursor also sees the item
        // URI that insert notifies.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Each of the four lookups below follows one pattern. Both matched codes map to the single
     * resource table's value, and any other URI is logged and rejected with
     * IllegalArgumentException.
     */
    private String getSortOrderFromUri(Uri uri) {
        String sortOrder;

        switch (URI_MATCHER.match(uri)) {
            case INDICATOR_RESOURCE:
            case INDICATOR_RESOURCE_ITEM:
                sortOrder = ResourceColumns.DEFAULT_SORT_ORDER;
                break;
            default:
                Log.e("Paperquid",
                        "Cannot retrive the default sort order from the URI: " + uri);
                throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        return sortOrder;
    }

    /**
     * A new map comes from ResourceColumns.getProjectionMap on every call.
     */
    private Map<String, String> getProjectionFromUri(Uri uri) {
        Map<String, String> projectionMap;

        switch (URI_MATCHER.match(uri)) {
            case INDICATOR_RESOURCE:
            case INDICATOR_RESOURCE_ITEM:
                projectionMap = ResourceColumns.getProjectionMap();
                break;
            default:
                Log.e("Paperquid",
                        "Cannot retrive the projection map from the URI: " + uri);
                throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        return projectionMap;
    }

    /**
     * Returns the collection URI even for an item URI, so insert appends the new id to a base that
     * carries no id.
     */
    private Uri getContentUriFromUri(Uri uri) {
        Uri contentUri;

        switch (URI_MATCHER.match(uri)) {
            case INDICATOR_RESOURCE:
            case INDICATOR_RESOURCE_ITEM:
                contentUri = ResourceColumns.CONTENT_URI;
                break;
            default:
                Log.e(TAG, "Cannot retrive the content uri from the URI: " + uri);
                throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        return contentUri;
    }

    private String getTableFromUri(Uri uri) {
        String table;

        switch (URI_MATCHER.match(uri)) {
            case INDICATOR_RESOURCE:
            case INDICATOR_RESOURCE_ITEM:
                table = ResourceColumns.TABLE_NAME;
                break;
            default:
                Log.e(TAG, "Cannot retrive the table name from the URI: " + uri);
                throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        return table;
    }

}
