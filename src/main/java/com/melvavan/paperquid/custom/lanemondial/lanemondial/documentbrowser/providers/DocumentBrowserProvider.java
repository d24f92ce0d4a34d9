/*
 * Serves shelves, issues and a shelf_issues view from a local SQLite database through content
 * URIs. getContentType turns each URI into an Indicators value, and the private helpers switch on
 * that value to pick the table, projection map, default sort order, item id and content URI that
 * query, insert, update and delete then use. Every data method reads issuesOpenHelper, so onCreate
 * must have run first. Successful writes notify the content resolver, and query cursors watch
 * their URI so that observers see those changes.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers;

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

/**
 * A content provider that supply the base contents to the document browser.
 * URIs:
 *         content://com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser/shelfs
 *         content://com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser/shelfs/#
 *         content://com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser/issues
 *         content://com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser/issues/#
 *         content://com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser/shelf_issues
 *         content://com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser/shelf_issues/#
 */
public class DocumentBrowserProvider extends ContentProvider {
    /** The tag used to log the messages. */
    private static final String TAG = "melvavan-" + DocumentBrowserProvider.class.getSimpleName();

    /** The authority of the app. */
    public static final String AUTHORITY = "com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser";

    /** The indicators of the content types. */
    private static enum Indicators {
        /** The indicator that identify an unknown content. */
        UNDEFINED,
        /** The indicator that identify the shelf table. */
        SHELFS,
        /** The indicator that identify an item of the shelf table. */
        SHELF_ITEM,
        /** The indicator that identify the issues table. */
        ISSUES,
        /** The indicator that identify an item of the issue table. */
        ISSUE_ITEM,
        /** The indicator that identify the ShelfIssues view. */
        SHELF_ISSUES,
        /** The indicator that identify an item of the ShelfIssues view. */
        SHELF_ISSUE_ITEM
    };

    /** The structure that supply the content type indicator of the URI. */
    private static final UriMatcher URI_MATCHER;
    // Initialization of static element.
    static {
        // Match codes are the Indicators ordinals, so reordering the enum changes the codes;
        // UNDEFINED (ordinal 0) is never registered and NO_MATCH is -1, which getContentType maps
        // back to UNDEFINED.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // A "#" segment matches only digits, so a URI such as shelfs/abc matches nothing and is
        // rejected as UNDEFINED by every method that switches on the type.
        URI_MATCHER.addURI(AUTHORITY, "shelfs", Indicators.SHELFS.ordinal());
        URI_MATCHER.addURI(AUTHORITY, "shelfs/#", Indicators.SHELF_ITEM.ordinal());
        URI_MATCHER.addURI(AUTHORITY, "issues", Indicators.ISSUES.ordinal());
        URI_MATCHER.addURI(AUTHORITY, "issues/#", Indicators.ISSUE_ITEM.ordinal());
        URI_MATCHER.addURI(AUTHORITY, "shelf_issues", Indicators.SHELF_ISSUES.ordinal());
        URI_MATCHER.addURI(AUTHORITY, "shelf_issues/#", Indicators.SHELF_ISSUE_ITEM.ordinal());
    }

    /** The open helper to access the local SQLITE database. */
    private DocumentBrowserSQLiteOpenHelper issuesOpenHelper;


    /**
     * @param uri The uri to analyze.
     * @return The content indicator.
     */
    private static Indicators getContentType(Uri uri) {
        // The bounds check turns NO_MATCH (-1) or any code outside the enum into UNDEFINED; for
        // example shelfs/7 gives code 2, and values()[2] is SHELF_ITEM.
        int index = URI_MATCHER.match(uri);
        return (index >= 0 && index < Indicators.values().length) ? Indicators.values()[index] : Indicators.UNDEFINED;

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        String mimeType;

        // Every URI the matcher knows has a MIME type; any other throws IllegalArgumentException.
        switch (getContentType(uri)) {
        // Collection URIs get a vnd.android.cursor.dir type and single-row URIs get a
        // vnd.android.cursor.item type, following the Android cursor MIME convention.
        case SHELFS:
            mimeType = "vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.shelf";
            break;
        case SHELF_ITEM:
            mimeType = "vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.shelf";
            break;
        case ISSUES:
            mimeType = "vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue";
            break;
        case ISSUE_ITEM:
            mimeType = "vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue";
            break;
        case SHELF_ISSUES:
            mimeType = "vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.shelf_issue";
            break;
        case SHELF_ISSUE_ITEM:
            mimeType = "vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.shelf_issue";
            break;
        default:
            Log.e(TAG, "Cannot retrive the mime-type of the URI: " + uri);
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        return mimeType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String,
     * java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateNumber;
        // The writable database is opened before the URI is checked, so a rejected URI still opens
        // it.
        SQLiteDatabase db = issuesOpenHelper.getWritableDatabase();

        // Only the shelfs and issues collection URIs can be updated; item URIs and both
        // shelf_issues URIs throw IllegalArgumentException.
        switch (getContentType(uri)) {
        case SHELFS:
        case ISSUES:
            // The caller's selection is passed through unchanged, so a null selection updates
            // every row of the table.
            updateNumber = db.update(getTableFromUri(uri), values, selection, selectionArgs);
            // Observers are notified only when at least one row changed, and only on the URI
            // given, not on each changed row.
            if (updateNumber > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            break;
        case SHELF_ITEM:
            Log.e(TAG, "Cannot perform an update operation into a record uri");
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
        case ISSUE_ITEM:
            Log.e(TAG, "Cannot perform an update operation into a record uri");
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
        default:
            Log.e(TAG, "Cannot perform an update operation for the URI: " + uri);
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        return updateNumber;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = issuesOpenHelper.getWritableDatabase();
        // Any URI accepted by getTableFromUri reaches the delete, including shelf_issues and item
        // URIs. An item URI deletes only the row of the id in its path; a selection narrows it.
        String itemId = getItemId(uri);
        if (itemId != null) {
            // concatenateWhere wraps both clauses, so selection "shelf_id = ?" with args ["4"] on
            // issues/9 becomes "(shelf_id = ?) AND (_id = ?)" with args ["4", "9"]; the id
            // argument is appended last to keep placeholder order.
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { itemId });
        }
        // With a collection URI and a null selection, every row of the table is deleted.
        count = db.delete(getTableFromUri(uri), selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
	// Prefix for the log message written before each missing-column exception below.
	String mandatoryCheck = "Insert failed 'cause a mandatory parameter in missing: ";
        // The checks call values.containsKey, so a null ContentValues throws NullPointerException
        // for the shelfs and issues URIs.
        switch (getContentType(uri)) {
        case SHELFS:
            // containsKey is true even when the key holds null, so an explicit null passes this
            // mandatory check.
            if (!values.containsKey("channel_partner")) {
        	Log.e(TAG, mandatoryCheck + "channel_partner");
		throw new IllegalArgumentException("Mandatory parameter is missing: " + "channel_partner");
	    }
            if (!values.containsKey("editor")) {
        	Log.e(TAG, mandatoryCheck + "editor");
		throw new IllegalArgumentException("Mandatory parameter is missing: " + "editor");
	    }
            if (!values.containsKey("publisher")) {
        	Log.e(TAG, mandatoryCheck + "publisher");
        	throw new IllegalArgumentException("Mandatory parameter is missing: " + "publisher");
	    }
            if (!values.containsKey("shelf")) {
        	Log.e(TAG, mandatoryCheck + "shelf");
		throw new IllegalArgumentException("Mandatory parameter is missing: " + "shelf");
	    }
            break;
        case SHELF_ITEM:
            Log.e(TAG, "Cannot perform an insert operation into a record uri");
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
        case ISSUES:
            // For issues, shelf_id, id and product_id are mandatory; every other listed column is
            // filled with null or a default, so the insert always names the same set of columns.
            if (!values.containsKey("shelf_id")) {
        	Log.e(TAG, mandatoryCheck + "shelf_id");
        	throw new IllegalArgumentException("Mandatory parameter is missing: " + "shelf_id");
	    }
            if (!values.containsKey("id")) {
        	Log.e(TAG, mandatoryCheck + "id");
        	throw new IllegalArgumentException("Mandatory parameter is missing: " + "id");
	    }
            if (!values.containsKey("title")) {
        	values.putNull("title");
	    }
            if (!values.containsKey("number")) {
        	values.putNull("number");
	    }
            if (!values.containsKey("description")) {
        	values.putNull("description");
	    }
            if (!values.containsKey("price")) {
        	// The default price of 0.0 is put before the status step below reads it, so an issue
        	// with no price becomes free.
        	values.put("price", 0.0d);
	    }
            if (!values.containsKey("product_id")) {
        	Log.e(TAG, mandatoryCheck + "product_id");
           	throw new IllegalArgumentException("Mandatory parameter is missing: " + "product_id");
	    }
            if (!values.containsKey("publishing_date")) {
        	values.putNull("publishing_date");
	    }
            if (!values.containsKey("terms")) {
        	values.putNull("terms");
	    }
            if (!values.containsKey("download_token")) {
        	values.putNull("download_token");
	    }
            if (!values.containsKey("local_path")) {
        	values.putNull("local_path");
	    }
            if (!values.containsKey("local_covar_path")) {
        	values.putNull("local_covar_path");
	    }
            if (!values.containsKey("_rest_status")) {
        	// The REST status is stored as an enum ordinal, so reordering RestStatus changes the
        	// meaning of rows already saved.
        	values.put("_rest_status", IssueColumn.RestStatus.IDLE.ordinal());
	    }
            if (!values.containsKey("status")) {
        	// Status is derived from price only when it is not given: price 2.99 gives PAY, while
        	// an absent price (0.0) or a negative one gives AVAILABLE, each stored as its ordinal.
        	boolean isFree = values.getAsDouble("price") <= 0.0d;
        	values.put("status", isFree ? IssueColumn.IssueStatus.AVAILABLE.ordinal() : IssueColumn.IssueStatus.PAY.ordinal());
	    }
            break;
        case ISSUE_ITEM:
            Log.e(TAG, "Cannot perform an insert operation into a record uri");
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
        default:
            Log.e(TAG, "Cannot perform an insert operation for the URI: " + uri);
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        // Only the shelfs and issues collection URIs get here; every other case has already
        // thrown.
        SQLiteDatabase db = issuesOpenHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 instead of throwing on failure, which the check below
        // turns into an IllegalStateException.
        long newItemId = db.insert(getTableFromUri(uri), null, values);

        // The test is greater than zero, so a returned row id of 0 is also treated as a failure.
        if (newItemId > 0) {
            // The returned URI is built from the table's CONTENT_URI plus the new row id, and the
            // notification goes to that row URI rather than to the collection URI that was passed
            // in.
            Uri newItemUri = ContentUris.withAppendedId(getContentUriFromUri(uri), newItemId);
            getContext().getContentResolver().notifyChange(newItemUri, null);
            return newItemUri;
        } else {
            Log.e(TAG, "Insert failed");
            throw new IllegalStateException("Insert faild!");
        }
    }

    /** Retrieve the content uri from the given uri. */
    private Uri getContentUriFromUri(Uri uri) {
        Uri contentUri;

        // There is no case for shelf_issues; insert is the only caller and it has already limited
        // the URI to shelfs or issues.
        switch (getContentType(uri)) {
        case SHELFS:
        case SHELF_ITEM:
            contentUri = ShelfColumns.CONTENT_URI;
            break;
        case ISSUES:
        case ISSUE_ITEM:
            contentUri = IssueColumn.CONTENT_URI;
            break;
        default:
            Log.e(TAG, "Cannot retrive the content uri from the URI: " + uri);
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
        }

        return contentUri;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        boolean created;
        try {
            // Constructing a SQLiteOpenHelper does not open the database; it is created or
            // upgraded on the first getWritableDatabase or getReadableDatabase call, so schema
            // errors surface there rather than in this catch.
            issuesOpenHelper = new DocumentBrowserSQLiteOpenHelper(getContext());
            created = true;
        } catch (SQLException e) {
            Log.e(TAG, "Cannot create the issues database 'cause a SQL exception is occurred: " + e.getMessage());
            created = false;
        }

        // Returning false tells the platform that the provider failed to start.
        return created;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String,
     * java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Creates the query builder.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // An item URI queries the row of the id in its path; a selection narrows it further.
        builder.setTables(getTableFromUri(uri));
        // Item URIs add the same "_id = ?" clause as delete, so a query on shelfs/3 with selection
        // "x = ?" binds its own arguments first and "3" last.
        String itemId = getItemId(uri);
        if (itemId != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { itemId });
        }
        // With a projection map set, each requested column is resolved through the map, and a null
        // projection selects the map's columns.
        builder.setProjectionMap(getProjectionFromUri(uri));

        // Assigns the default sort order when none is given.
        String order = (sortOrder == null) ? getSortOrderFromUri(uri) : sortOrder;

        // Queries use the readable database, which is usually the same writable connection unless
        // the disk cannot be written.
        SQLiteDatabase db = issuesOpenHelper.getReadableDatabase();

        // Performs and return the query.
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, order);
        // The cursor watches the request URI, so the notifyChange calls in insert, update and
        // delete let it know its data is stale.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /** Retrieve the id at the end of an item uri, or null for any other uri. */
    private static String getItemId(Uri uri) {
        switch (getContentType(uri)) {
        case SHELF_ITEM:
        case ISSUE_ITEM:
        case SHELF_ISSUE_ITEM:
            // Because "#" only matches digits, the last segment is always numeric; for example
            // shelf_issues/5 gives "5".
            return uri.getLastPathSegment();
        default:
            return null;
        }
    }

    /** Retrieve the default sort order from the given uri. */
    private String getSortOrderFromUri(Uri uri) {
	String sortOrder;
	
	// This order is used only when query receives a null sortOrder; shelves sort by _id, while
	// issues and the shelf_issues view both sort by shelf_id.
	switch (getContentType(uri)) {
	case SHELFS:
	case SHELF_ITEM:
	    sortOrder = "_id";
	    break;
	case ISSUES:
	case ISSUE_ITEM:
	    sortOrder = "shelf_id";
	    break;
	case SHELF_ISSUES:
	case SHELF_ISSUE_ITEM:
	    sortOrder = "shelf_id";
	    break;
	default:
            Log.e(TAG, "Cannot retrive the default sort order from the URI: " + uri);
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
	}
	
	return sortOrder;
    }
    
    /** Retrieve the columns project associated with the given uri. */
    private Map<String, String> getProjectionFromUri(Uri uri) {
	Map<String, String> projection;
	
	// The shelf_issues URIs use the view's own projection map, separate from the maps of the two
	// tables it reads.
	switch (getContentType(uri)) {
	case SHELFS:
	case SHELF_ITEM:
	    projection = ShelfColumns.getProjectionMap();
	    break;
	case ISSUES:
	case ISSUE_ITEM:
	    projection = IssueColumn.getProjectionMap();
	    break;
	case SHELF_ISSUES:
	case SHELF_ISSUE_ITEM:
	    projection = ShelfIssuesView.getProjectionMap();
	    break;
	default:
            Log.e(TAG, "Cannot retrive the projection map from the URI: " + uri);
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
	}
	
	return projection;
    }

    /** Retrieve the table name associated with the given uri. */
    private String getTableFromUri(Uri uri) {
	String table;
	
	// Every CRUD path and the projection and sort helpers go through this switch, so an UNDEFINED
	// URI always ends in IllegalArgumentException before any SQL runs.
	switch (getContentType(uri)) {
	case SHELFS:
	case SHELF_ITEM:
	    table = "shelfs";
	    break;
	case ISSUES:
	case ISSUE_ITEM:
	    table = "issues";
	    break;
	case SHELF_ISSUES:
	case SHELF_ISSUE_ITEM:
	    // This name refers to the view that DocumentBrowserSQLiteOpenHelper creates, and that it
	    // drops and recreates around each migration of the issues table.
	    table = "shelf_issues";
	    break;
	default:
            Log.e(TAG, "Cannot retrive the table name from the URI: " + uri);
            throw new IllegalArgumentException("Uri " + uri + "is invalid");
	}
	
	return table;
    }

}
