/*
 * Defines the receipts table for PaymentProvider: table name, content URI, MIME types, column
 * names, default sort order and the CREATE statement. PaymentSQLiteOpenHelper runs SQL_CREATE, and
 * the provider reads the other constants when it resolves URIs and builds queries.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.providers;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class ReceiptColumns implements BaseColumns {
	public static final String TABLE_NAME = "receipts";
	public static final Uri CONTENT_URI = Uri.parse("content://" + PaymentProvider.AUTHORITY + "/"
			+ TABLE_NAME);
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.receipt";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.receipt";
	public static final String DEFAULT_SORT_ORDER = ReceiptColumns.COLUMN_PURCHASE_TIME + " DESC";

	public static final String COLUMN_PRODUCT_ID = "product_id";
	public static final String COLUMN_RECEIPT = "receipt";
	public static final String COLUMN_SIGNATURE = "signature";
	public static final String COLUMN_PURCHASE_TIME = "purchase_time";

	public static final String[] COLUMNS = { _ID, COLUMN_PRODUCT_ID, COLUMN_RECEIPT, COLUMN_SIGNATURE,
			COLUMN_PURCHASE_TIME };

	private static Map<String, String> projectionMap = null;

	public static final String SQL_CREATE;
	static {
		StringBuilder sb = new StringBuilder();
		// Builds CREATE TABLE "receipts" ("_id" INTEGER PRIMARY KEY AUTOINCREMENT, "product_id"
		// TEXT NOT NULL, "receipt" TEXT NOT NULL, "signature" TEXT NOT NULL, "purchase_time"
		// INTEGER NOT NULL, UNIQUE (product_id) ). The UNIQUE clause allows at most one row per
		// product.
		sb.append("CREATE TABLE \"").append(TABLE_NAME).append("\" (");
		sb.append("\"").append(_ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ");
		sb.append("\"").append(COLUMN_PRODUCT_ID).append("\" TEXT NOT NULL").append(", ");
		sb.append("\"").append(COLUMN_RECEIPT).append("\" TEXT NOT NULL").append(", ");
		sb.append("\"").append(COLUMN_SIGNATURE).append("\" TEXT NOT NULL").append(", ");
		sb.append("\"").append(COLUMN_PURCHASE_TIME).append("\" INTEGER NOT NULL").append(", ");
		sb.append("UNIQUE (").append( COLUMN_PRODUCT_ID).append(")");
		sb.append(" )");

		SQL_CREATE = sb.toString();
	}

	/**
	 * Lazily builds, under the class lock, a map from each column in COLUMNS to itself and shares
	 * one instance across callers. SQLiteQueryBuilder then accepts only those names in a
	 * projection.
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
