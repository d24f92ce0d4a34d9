/*
 * Exposes the local receipts table through two URIs under AUTHORITY: the collection "receipts" and
 * a single row "receipts/#". Every operation first sorts the URI into an Indicators value with
 * getContentType. The private helpers then turn that value into a table, a projection map, a
 * default sort order or a base content URI, and each of them throws IllegalArgumentException for
 * an unmatched URI. Insert accepts only the collection URI. Query, update and delete accept both,
 * and for an item URI they narrow the selection by _id. Each successful write notifies the
 * ContentResolver so that cursors registered by query are refreshed.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.providers;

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
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class PaymentProvider extends ContentProvider {
	public static final String AUTHORITY = "com.melvavan.paperquid.custom.lanemondial.lanemondial.payment";
	private static final String TAG = "melvavan-" + PaymentProvider.class.getSimpleName();

	/**
	 * Ordinals double as UriMatcher codes: RECEIPTS is 1 and RECEIPT_ITEM is 2. UNDEFINED (0) is
	 * never registered, so it only stands for URIs that matched nothing.
	 */
	private enum Indicators {
		UNDEFINED, RECEIPTS, RECEIPT_ITEM
	}

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI(AUTHORITY, "receipts", Indicators.RECEIPTS.ordinal());
		URI_MATCHER.addURI(AUTHORITY, "receipts/#", Indicators.RECEIPT_ITEM.ordinal());
	}

	private static Indicators getContentType(Uri uri) {
		int indx = URI_MATCHER.match(uri);
		return indx >= 0 && indx < Indicators.values().length ? Indicators.values()[indx]
				: Indicators.UNDEFINED;
	}

	/**
	 * Set in onCreate; every query, insert, update and delete opens its database through it.
	 */
	private PaymentSQLiteOpenHelper receiptOpenHelper;

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		boolean success = true;

		// On an SQLException the helper stays null and onCreate reports failure by returning
		// false.
		try {
			receiptOpenHelper = new PaymentSQLiteOpenHelper(getContext());
		} catch (SQLException exception) {
			Log.e(TAG, "Cannot create the receipt database 'cause a SQL exception is occurred: "
					+ exception.getMessage());
			success = false;
		}

		return success;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri uriResult = null;

		switch (getContentType(uri)) {
			case RECEIPTS:
				SQLiteDatabase db = null;
				long id = 0;

				// All four columns are NOT NULL in the table, so a missing key is rejected here
				// before any database is opened.
				if (!values.containsKey(ReceiptColumns.COLUMN_PRODUCT_ID)) {
					Log.e(TAG, "Insert failed 'cause a mandatory parameter in missing: "
							+ ReceiptColumns.COLUMN_PRODUCT_ID);
					throw new IllegalArgumentException("Mandatory parameter is missing: "
							+ ReceiptColumns.COLUMN_PRODUCT_ID);
				}

				if (!values.containsKey(ReceiptColumns.COLUMN_RECEIPT)) {
					Log.e(TAG, "Insert failed 'cause a mandatory parameter in missing: "
							+ ReceiptColumns.COLUMN_RECEIPT);
					throw new IllegalArgumentException("Mandatory parameter is missing: "
							+ ReceiptColumns.COLUMN_RECEIPT);
				}

				if (!values.containsKey(ReceiptColumns.COLUMN_SIGNATURE)) {
					Log.e(TAG, "Insert failed 'cause a mandatory parameter in missing: "
							+ ReceiptColumns.COLUMN_SIGNATURE);
					throw new IllegalArgumentException("Mandatory parameter is missing: "
							+ ReceiptColumns.COLUMN_SIGNATURE);
				}

				if (!values.containsKey(ReceiptColumns.COLUMN_PURCHASE_TIME)) {
					Log.e(TAG, "Insert failed 'cause a mandatory parameter in missing: "
							+ ReceiptColumns.COLUMN_PURCHASE_TIME);
					throw new IllegalArgumentException("Mandatory parameter is missing: "
							+ ReceiptColumns.COLUMN_PURCHASE_TIME);
				}

				// SQLiteDatabase.insert returns -1 on failure, which includes a second receipt
				// with the same product_id under the UNIQUE constraint; that case reaches the
				// IllegalStateException below.
				db = receiptOpenHelper.getWritableDatabase();
				id = db.insert(getTableFromUri(uri), null, values);

				if (id > 0) {
					uriResult = ContentUris.withAppendedId(getContentUriFromUri(uri), id);
					getContext().getContentResolver().notifyChange(uriResult, null);
				} else {
					Log.e(TAG, "Insert failed");
					throw new IllegalStateException("Insert faild!");
				}
			break;
			case RECEIPT_ITEM:
				Log.e(TAG, "Cannot perform an insert operation into a record uri");
				throw new IllegalArgumentException("Uri " + uri + "is invalid");
			default:
				Log.e(TAG, "Cannot perform an insert operation for the URI: " + uri);
				throw new IllegalArgumentException("Uri " + uri + "is invalid");
		}

		return uriResult;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(getTableFromUri(uri));
		queryBuilder.setProjectionMap(getProjectionFromUri(uri));

		// With no caller order, rows come newest first by purchase_time.
		if (sortOrder == null) {
			sortOrder = getSortOrderFromUri(uri);
		}

		// concatenateWhere wraps both parts and joins them with AND. For example, receipts/3 with
		// selection "product_id = ?" and args ["x"] becomes "(product_id = ?) AND (_id = ?)" with
		// ["x", "3"].
		if (getContentType(uri) == Indicators.RECEIPT_ITEM) {
			// The id of receipts/# narrows the query to that one receipt.
			selection = DatabaseUtils.concatenateWhere(selection, ReceiptColumns._ID + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getLastPathSegment() });
		}

		SQLiteDatabase db = receiptOpenHelper.getReadableDatabase();
		// The projection map limits the requested columns to those in ReceiptColumns.COLUMNS. An
		// unmatched URI has already thrown in getTableFromUri.
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
		// Registers the cursor for the notifications that insert, update and delete send on
		// change.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = receiptOpenHelper.getWritableDatabase();
		int count = 0;

		switch (getContentType(uri)) {
			case RECEIPT_ITEM:
				// The case falls through to default on purpose. For example, receipts/4 with
				// selection "signature = ?" becomes "_id=4 AND (signature = ?)", and with an empty
				// selection just "_id=4".
				selection = ReceiptColumns._ID + "=" + uri.getPathSegments().get(1)
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			default:
				break;
		}

		// For an unmatched URI, getTableFromUri throws here, after the writable database has
		// already been opened.
		count = db.update(getTableFromUri(uri), values, selection, selectionArgs);

		// Observers are notified only when at least one row changed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;

		switch (getContentType(uri)) {
			case RECEIPT_ITEM:
				// Same id narrowing as update: the second path segment becomes the _id, and any
				// caller selection is ANDed in parentheses.
				selection = ReceiptColumns._ID + "=" + uri.getPathSegments().get(1)
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			default:
				break;
		}

		SQLiteDatabase db = receiptOpenHelper.getWritableDatabase();
		count = db.delete(getTableFromUri(uri), selection, selectionArgs);

		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	private Uri getContentUriFromUri(Uri uri) {
		Uri contentUri = null;

		// Both URI kinds map to the collection URI, so insert appends the new id to the collection
		// rather than to an item URI.
		switch (getContentType(uri)) {
			case RECEIPT_ITEM:
			case RECEIPTS:
				contentUri = ReceiptColumns.CONTENT_URI;
			break;
			default:
				Log.e(TAG, "Cannot retrive the content uri from the URI: " + uri);
				throw new IllegalArgumentException("Uri " + uri + "is invalid");
		}

		return contentUri;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		String mimeType = null;

		// Returns the directory type for the collection and the item type for receipts/#.
		switch (getContentType(uri)) {
			case RECEIPTS:
				mimeType = ReceiptColumns.CONTENT_TYPE;
			break;
			case RECEIPT_ITEM:
				mimeType = ReceiptColumns.CONTENT_ITEM_TYPE;
			break;
			default:
				Log.e(TAG, "Cannot retrive the mime-type of the URI: " + uri);
				throw new IllegalArgumentException("Uri " + uri + "is invalid");
		}

		return mimeType;
	}

	private String getSortOrderFromUri(Uri uri) {
		String sortOrder = null;

		// Both URI kinds share purchase_time DESC.
		switch (getContentType(uri)) {
			case RECEIPT_ITEM:
			case RECEIPTS:
				sortOrder = ReceiptColumns.DEFAULT_SORT_ORDER;
			break;
			default:
				Log.e(TAG, "Cannot retrive the default sort order from the URI: " + uri);
				throw new IllegalArgumentException("Uri " + uri + "is invalid");
		}

		return sortOrder;
	}

	private Map<String, String> getProjectionFromUri(Uri uri) {
		Map<String, String> projectionMap = null;

		// Both URI kinds share the identity column map from ReceiptColumns.
		switch (getContentType(uri)) {
			case RECEIPT_ITEM:
			case RECEIPTS:
				projectionMap = ReceiptColumns.getProjectionMap();
			break;
			default:
				Log.e(TAG, "Cannot retrive the projection map from the URI: " + uri);
				throw new IllegalArgumentException("Uri " + uri + "is invalid");
		}

		return projectionMap;
	}

	private String getTableFromUri(Uri uri) {
		String table = null;

		// Both URI kinds resolve to the one receipts table. Throwing here is what makes query,
		// update and delete reject unknown URIs.
		switch (getContentType(uri)) {
			case RECEIPT_ITEM:
			case RECEIPTS:
				table = ReceiptColumns.TABLE_NAME;
			break;
			default:
				Log.e(TAG, "Cannot retrive the table name from the URI: " + uri);
				throw new IllegalArgumentException("Uri " + uri + "is invalid");
		}

		return table;
	}
}
