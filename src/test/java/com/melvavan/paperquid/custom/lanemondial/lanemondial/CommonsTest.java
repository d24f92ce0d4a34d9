/*
 * Inserts rows into the resource and receipt providers through the content resolver. It checks
 * that the uri returned by insert addresses only its own row: a query on it returns that row
 * alone, and a delete on it removes one row and leaves the other. The only helper asserts a single
 * row and closes the cursor even when an assertion fails.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.providers.ResourceColumns;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.providers.ReceiptColumns;

import org.junit.Test;

/** The app's own providers: the downloads' resource records (J8) and the receipts (J9). */
public class CommonsTest extends HostTest {

	@Test
	public void recordUriReachesItsRowOnly() {
		ContentResolver resolver = host.app().getContentResolver();
		// Two rows with different paths, so a query on the first uri that matched both would fail
		// the count check in only.
		Uri first = resolver.insert(ResourceColumns.CONTENT_URI, resource("ppq/a.png"));
		resolver.insert(ResourceColumns.CONTENT_URI, resource("ppq/b.png"));
		assertEquals("ppq/a.png", only(resolver.query(first, null, null, null, null), ResourceColumns.COLUMN_LOCAL_PATH));
		assertEquals(1, resolver.delete(first, null, null));
		assertEquals("ppq/b.png", only(resolver.query(ResourceColumns.CONTENT_URI, null, null, null, null),
				ResourceColumns.COLUMN_LOCAL_PATH));

		ContentValues receipt = new ContentValues();
		receipt.put(ReceiptColumns.COLUMN_RECEIPT, "{}");
		receipt.put(ReceiptColumns.COLUMN_SIGNATURE, "s");
		receipt.put(ReceiptColumns.COLUMN_PURCHASE_TIME, 1L);
		receipt.put(ReceiptColumns.COLUMN_PRODUCT_ID, "p1");
		// The same ContentValues is reused for the second receipt with only the product id
		// changed, so p1 against p2 is the one difference the row uri must tell apart.
		Uri bought = resolver.insert(ReceiptColumns.CONTENT_URI, receipt);
		receipt.put(ReceiptColumns.COLUMN_PRODUCT_ID, "p2");
		resolver.insert(ReceiptColumns.CONTENT_URI, receipt);
		assertEquals("p1", only(resolver.query(bought, null, null, null, null), ReceiptColumns.COLUMN_PRODUCT_ID));
	}

	private static ContentValues resource(String path) {
		ContentValues values = new ContentValues();
		values.put(ResourceColumns.COLUMN_LOCAL_PATH, path);
		values.put(ResourceColumns.COLUMN_LAST_MODIFIED, 1L);
		values.put(ResourceColumns.COLUMN_CONTENT_LENGTH, 1L);
		return values;
	}

	/** The column of the cursor's one row. */
	private static String only(Cursor c, String column) {
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getString(c.getColumnIndex(column));
		} finally {
			c.close();
		}
	}
}
