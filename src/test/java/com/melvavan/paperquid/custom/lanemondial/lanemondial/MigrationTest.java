/*
 * Checks that an issue left under the old external .paperquid folder moves into the app's files on
 * the first ResourcesManager use. It also checks that the old root then disappears, that .nomedia
 * markers are not carried over, and that the issue still opens in the pager. The sample issue is
 * copied into the old layout, a shelf sync triggers the move, and a VIEW intent opens the moved
 * issue. Finally a new folder is created under the old root, and a later ResourcesManager call
 * must leave it in place.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager.IssuePagerActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserServiceHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;

/** J16: an issue downloaded by an older version under /.paperquid moves into the app's files and still reads. */
public class MigrationTest extends HostTest {

	@Test
	public void oldDataFolderMovesOnceAndIssueStillReads() throws Exception {
		// The old root lies on external storage, outside the app's own files.
		File oldRoot = new File(Environment.getExternalStorageDirectory(), ".paperquid");
		File oldIssue = new File(oldRoot, "lanemondial/quotidien/issues/1001");
		Path from = new File(data, "lanemondial/quotidien/1001").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				File target = new File(oldIssue, from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					target.mkdirs();
				} else {
					Files.copy(p, target.toPath());
				}
			}
		}
		// A .nomedia marker is planted in low so the test can check it does not follow the move.
		assertTrue(new File(oldIssue, "low/.nomedia").createNewFile());

		// The shelf sync is the app's first ResourcesManager use.
		new DocumentBrowserServiceHelper(host.app()).updateShelf();
		// Three rows mean the sync has run, and so has the move it triggers.
		waitFor(() -> count(null) == 3);
		assertFalse(oldRoot.exists());
		File moved = ResourcesManager.getFile("ppq/lanemondial/quotidien/issues/1001", host.app());
		assertTrue(new File(moved, "low/p1.png").isFile());
		// The page arrived but the marker did not.
		assertFalse(new File(moved, "low/.nomedia").exists());

		// The row an older version left as downloaded opens from the moved files.
		ContentValues local = new ContentValues();
		// The row is set to LOCAL by hand so the pager opens it from the moved files.
		local.put(IssueColumn.STATUS, IssueColumn.IssueStatus.LOCAL.ordinal());
		host.app().getContentResolver().update(IssueColumn.CONTENT_URI, local, "id=?", new String[] { "1001" });
		Cursor c = issues("id=?", "1001");
		c.moveToFirst();
		long row = c.getLong(c.getColumnIndex("_id"));
		c.close();
		// The intent uses the same type, extra and package the app uses to read an issue.
		Activity pager = host.start(new Intent(Intent.ACTION_VIEW)
				.setType("vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue")
				.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", row)
				.setPackage(host.app().getPackageName()));
		assertTrue(pager instanceof IssuePagerActivity);
		final ViewPager pages = (ViewPager) pager.findViewById(R.id.issue_pager_view);
		// Six pages in the adapter show that the manifest and pages were read from the new
		// location.
		waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 6);

		// Only once: a folder left there later stays where it is.
		File late = new File(oldRoot, "lanemondial/late");
		assertTrue(late.mkdirs());
		// This second use must not move anything, so the late folder stays under the old root.
		ResourcesManager.getFile("ppq", host.app());
		assertTrue(late.isDirectory());
	}
}
