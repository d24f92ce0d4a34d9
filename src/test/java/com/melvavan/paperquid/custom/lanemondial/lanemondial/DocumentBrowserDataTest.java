/*
 * Checks the issues content provider and the manifest parser inside the app's test host. The
 * provider test adds two rows, then uses the Uri returned for the first to query and delete that
 * row alone. The manifest test splices unknown elements into the sample manifest, parses it with
 * the factory, and reads back the page and interval counts and asset paths. Both tests need the
 * sample data that HostTest copies into the data folder before each test.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifestFactory;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The document browser's data: its provider's issue rows (J2, J10) and an issue's manifest (J8, J12). */
public class DocumentBrowserDataTest extends HostTest {

	@Test
	public void recordUriReachesItsRowOnly() {
		ContentResolver resolver = host.app().getContentResolver();
		// insert returns the new row's own Uri, so the query and delete below reach only that row
		// and not the whole table.
		Uri first = resolver.insert(IssueColumn.CONTENT_URI, issue("1001"));
		resolver.insert(IssueColumn.CONTENT_URI, issue("1002"));
		// The row Uri yields only 1001 even though 1002 is also in the table.
		assertEquals(Arrays.asList("1001"), ids(resolver.query(first, null, null, null, null)));
		// The delete reports one row, and the table-wide query that follows finds 1002 still
		// there.
		assertEquals(1, resolver.delete(first, null, null));
		assertEquals(Arrays.asList("1002"), ids(resolver.query(IssueColumn.CONTENT_URI, null, null, null, null)));
	}

	@Test
	public void manifestReadsOnPastElementsItDoesNotKnow() throws Exception {
		// Two elements the parser has no rule for go in: a title after the version and a caption
		// inside page 3's element. Each replace must match the sample markup exactly, or the xml
		// stays unchanged and the test no longer covers unknown elements.
		String xml = new String(Files.readAllBytes(new File(data, "lanemondial/quotidien/1001/manifest.xml").toPath()),
				StandardCharsets.UTF_8)
				.replace("<version>1</version>", "<version>1</version><title>Le quotidien</title>")
				.replace("<page number=\"3\" interval=\"2\">", "<page number=\"3\" interval=\"2\"><caption>Sport</caption>");
		DocumentBrowserAssetManifest manifest = DocumentBrowserAssetManifestFactory.newManifest(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// These are the plain sample's values, so the inserted elements neither added pages nor
		// stopped parsing before page 6.
		assertEquals(6, manifest.getNumberOfPages());
		assertEquals(4, manifest.getNumberOfIntervals());
		assertEquals("thumbs/p3.png", manifest.getThumbnail(3));
		assertEquals("high/p6.png", manifest.getHighResolutionPage(6));
	}

	/**
	 * Fills the three columns a row gets here: shelf 1, the id, and a product id built from it
	 * (1001 gives p1001).
	 */
	private static ContentValues issue(String id) {
		ContentValues values = new ContentValues();
		values.put("shelf_id", 1L);
		values.put("id", id);
		values.put("product_id", "p" + id);
		return values;
	}

	/** The issue ids of the cursor's rows; the cursor is closed. */
	private static List<String> ids(Cursor c) {
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(c.getColumnIndex("id")));
		}
		// Because the cursor is closed here, callers can pass a query result straight in.
		c.close();
		return ids;
	}
}
