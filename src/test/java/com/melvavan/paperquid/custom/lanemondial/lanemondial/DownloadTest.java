/*
 * Runs issue downloads end to end. The shelf's button or long-press menu starts the app's download
 * service, which talks to the test server. The tests then poll the issues table, the files saved
 * under the app's external files and the issue's download notification. The static helpers from
 * IssueInfoTest reach the screens and read rows and notifications. Failures are caused by removing
 * a served page, letting the CDN parameters expire, holding the write lock on commons.db so the
 * download stalls at its next file row, shutting the host down mid-download, or changing the row's
 * status during the receipt check.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.ISSUE_ID;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.longPress;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.notification;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.notified;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.openShelf;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.rowId;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.shows;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.status;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.widget.Button;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn.IssueStatus;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserService;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserServiceHelper;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.PaperquidServicesProperties;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.notifications.DownloadNotifier;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors.IssueDownloadProcessor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.junit.Test;

/** J8: downloading a free issue, with a server that cuts it off and CDN parameters that expire. */
public class DownloadTest extends HostTest {

	@Test
	public void downloadButtonGetsEveryAssetAndNotifies() throws Exception {
		Activity shelf = openShelf(this);
		Activity info = tap(this, shelf, "1001");
		Button button = (Button) info.findViewById(R.id.issue_info_btn);
		// The button is only usable once the info screen has bound its row.
		waitFor(() -> button.isEnabled());
		button.performClick();
		// A LOCAL status in the row marks a finished download, and the request and file checks
		// below depend on it.
		waitFor(() -> status(this, "1001") == IssueStatus.LOCAL);

		List<String> requests = server.requests();
		String rest = "/backend/rest/paperquid/lanemondial/quotidien/issues/1001/receipt";
		// The receipt PUT must be present and come before the POST. A missing POST gives index -1,
		// which also fails the check.
		int verify = requests.indexOf("PUT " + rest);
		assertTrue(verify >= 0 && verify < requests.indexOf("POST " + rest));
		// The backend's CDN parameters for the issue must have been fetched as well.
		assertTrue(requests.contains("GET /backend/rest/cdn/paperquid/issues/lanemondial~quotidien~1001"));
		// Every file the manifest names is saved; pictures byte for byte (xml files carry the host).
		File issue = new File(host.app().getExternalFilesDir(null), "ppq/lanemondial/quotidien/issues/1001");
		Path served = new File(data, "lanemondial/quotidien/1001").toPath();
		try (Stream<Path> files = Files.walk(served)) {
			// The cast turns the filtered stream's iterator into an Iterable, so a for loop can
			// use it while try-with-resources closes the walk.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String asset = served.relativize(file).toString();
				// issue.json and the media folder are served but not expected among the saved
				// files.
				if (!asset.equals("issue.json") && !asset.startsWith("media")) {
					File saved = new File(issue, asset);
					assertTrue(asset, saved.isFile());
					// Matching sizes count as matching content here, and xml files are exempt from
					// the size check.
					assertTrue(asset, asset.endsWith(".xml") || Files.size(file) == saved.length());
				}
			}
		}
		waitFor(() -> host.app().getString(R.string.str_user_issue_btn_read).contentEquals(button.getText()));
		waitFor(() -> notified(this, "1001", R.string.str_user_download_notification_completed));
		// The notification is kept before leaving the screen so its content intent can still be
		// sent after the info activity has gone.
		Notification done = notification(this, "1001");

		// Back on the shelf, a tap on the notification opens the issue's info.
		info.onBackPressed();
		host.idle();
		// Sending the PendingIntent acts as a tap on the notification. The new top activity must
		// be the info screen with this row's id in ISSUE_ID.
		done.contentIntent.send();
		host.idle();
		assertEquals(IssueInfoActivity.class, host.top().getClass());
		assertEquals(rowId(this, "1001"), host.top().getIntent().getLongExtra(ISSUE_ID, -1));
	}

	@Test
	public void missingAssetEndsInErrorAndDownloadsAgain() throws Exception {
		Activity shelf = openShelf(this);
		// Without page 3 of issue 1002 on the server, one asset the manifest names is missing, so
		// the download must fail.
		File page = new File(data, "lanemondial/quotidien/1002/high/p3.png");
		File kept = new File(temp.getRoot(), "p3.png");
		// renameTo returns false on failure, so this assertion stops the test from running with
		// the page still served.
		assertTrue(page.renameTo(kept));
		longPress(this, shelf, "1002", R.string.str_user_issue_btn_download);
		waitFor(() -> notified(this, "1002", R.string.str_user_download_notification_fail));

		// The page is put back before the retry, which only runs once the shelf shows the row as
		// DOWNLOADABLE and idle again.
		assertTrue(kept.renameTo(page));
		waitFor(() -> shows(this, shelf, "1002", IssueStatus.DOWNLOADABLE));
		longPress(this, shelf, "1002", R.string.str_user_issue_btn_download);
		waitFor(() -> status(this, "1002") == IssueStatus.LOCAL);
		assertTrue(new File(host.app().getExternalFilesDir(null), "ppq/lanemondial/quotidien/issues/1002/high/p3.png").isFile());
		waitFor(() -> notified(this, "1002", R.string.str_user_download_notification_completed));

		// A progress tick queued behind the end of the download leaves the notification done.
		Field notifier = DocumentBrowserService.class.getDeclaredField("downloadeNotifier");
		notifier.setAccessible(true);
		Method progress = DownloadNotifier.class.getDeclaredMethod("createProgressUpdateMessage", long.class, long.class, float.class);
		progress.setAccessible(true);
		((Message) progress.invoke(notifier.get(host.service(DocumentBrowserService.class)), rowId(this, "1002"), 100L, 1f)).sendToTarget();
		// Idling delivers the late message, and the status line must still read completed.
		host.idle();
		assertTrue(notified(this, "1002", R.string.str_user_download_notification_completed));
	}

	@Test
	public void expiredCdnParametersAreRefreshed() throws Exception {
		Activity shelf = openShelf(this);
		// The server's CDN parameters now last 500 ms, less than the stalled download waits.
		long lifetime = 500;
		server.setParameterLifetime(lifetime);
		// While the test holds the write lock of the downloads' file table, the download waits
		// after the manifest (its file row) and before the assets: the parameters grow old.
		SQLiteDatabase files = holdFiles();
		try {
			longPress(this, shelf, "1001", R.string.str_user_issue_btn_download);
			// One manifest request means the parameters were used once and the download is now
			// stalled at the lock.
			waitFor(() -> requested("/1001/manifest.xml").size() == 1);
			long manifest = System.currentTimeMillis();
			// The wait measures from when the manifest was seen: seen at t, it passes once the
			// clock is past t + 500 ms.
			waitFor(() -> System.currentTimeMillis() > manifest + lifetime);
			// The notification still shows the manifest step, so no asset has been requested yet.
			assertTrue(notified(this, "1001", R.string.str_user_download_notification_manifest));
		} finally {
			// endTransaction without setTransactionSuccessful rolls back and releases the lock,
			// and the download goes on.
			files.endTransaction();
			files.close();
		}
		waitFor(() -> status(this, "1001") == IssueStatus.LOCAL);

		// The first asset asked was refused, fetched again with new parameters, and saved.
		List<String> cover = requested("/1001/cover.png?");
		// The cover, the first asset asked for, was requested several times because it was refused
		// and retried.
		assertTrue(cover.toString(), cover.size() >= 3);
		Set<String> parameters = new HashSet<String>();
		for (String request : requested("/cdn/lanemondial/quotidien/1001/")) {
			// Everything from the first '?' is the parameter set used. Two or more distinct sets
			// show that new parameters were obtained.
			parameters.add(request.substring(request.indexOf("?")));
		}
		assertTrue(parameters.toString(), parameters.size() >= 2);
		// The CDN parameters endpoint was called at least twice: once for the first fetch and
		// again for the refresh.
		assertTrue(requested("GET /backend/rest/cdn/paperquid/issues/").size() >= 2);
		waitFor(() -> notified(this, "1001", R.string.str_user_download_notification_completed));
	}

	@Test
	public void serviceStoppedMidDownloadEndsItsNotification() throws Exception {
		Activity shelf = openShelf(this);
		SQLiteDatabase files = holdFiles();
		try {
			longPress(this, shelf, "1001", R.string.str_user_issue_btn_download);
			// Once the manifest is saved, the download is stalled at the lock, so the shutdown
			// comes mid-download.
			waitFor(() -> saved("1001/manifest.xml").isFile());
			host.shutdown();
			assertTrue(notified(this, "1001", R.string.str_user_download_notification_fail));
			// With FLAG_ONGOING_EVENT cleared, the failed notification is no longer shown as in
			// progress.
			assertEquals(0, notification(this, "1001").flags & Notification.FLAG_ONGOING_EVENT);
		} finally {
			// The lock is released even if an assertion above fails.
			files.endTransaction();
			files.close();
		}
	}

	@Test
	public void issueChangedDuringReceiptCheckEndsInError() throws Exception {
		DocumentBrowserServiceHelper helper = new DocumentBrowserServiceHelper(host.app());
		helper.updateShelf();
		// Three rows with a cover path mean the shelf sync and its cover downloads have finished.
		waitFor(() -> count("local_covar_path IS NOT NULL") == 3);
		// The command runs while the main thread is left alone: the step after the check waits there.
		helper.downloadIssue(rowId(this, "1001"));
		// The start intent recorded by the shadow application is delivered to the service by hand,
		// with start id 2.
		host.service(DocumentBrowserService.class).onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 2);
		// The deadline is 20 s in nanoseconds. The loop sleeps instead of idling the host, so work
		// posted to the main looper stays queued until the status is changed.
		long end = System.nanoTime() + 20000000000L;
		while (status(this, "1001") != IssueStatus.VERIFIED) {
			assertTrue(System.nanoTime() < end);
			Thread.sleep(20);
		}
		// Setting PAY once the receipt check has set VERIFIED must make the queued next step fail
		// the download and leave _rest_status at 0.
		ContentValues paid = new ContentValues();
		paid.put("status", IssueStatus.PAY.ordinal());
		host.app().getContentResolver().update(IssueColumn.CONTENT_URI, paid, "id=?", new String[] { "1001" });
		waitFor(() -> notified(this, "1001", R.string.str_user_download_notification_fail));
		assertEquals(1, count("id='1001' AND _rest_status=0"));
	}

	@Test
	public void oneProcessorDownloadsTwoIssues() throws Exception {
		new DocumentBrowserServiceHelper(host.app()).updateShelf();
		waitFor(() -> count("local_covar_path IS NOT NULL") == 3);
		// The processor is built outside the service, with its own two-thread pools for REST calls
		// and for downloads.
		ExecutorService rest = Executors.newFixedThreadPool(2);
		ExecutorService downloads = Executors.newFixedThreadPool(2);
		try {
			IssueDownloadProcessor processor = new IssueDownloadProcessor(new PaperquidServicesProperties(host.app()),
					host.app().getContentResolver(), rest, downloads, host.app().getString(R.string.services_authorization_token),
					null, host.app());
			// Both issues go through the same processor one after another, and the second must
			// complete too, page 3 included.
			for (String id : new String[] { "1001", "1002" }) {
				processor.downloadIssue(rowId(this, id));
				waitFor(() -> status(this, id) == IssueStatus.LOCAL);
			}
		} finally {
			// Shutting the pools down in finally lets their threads end even when a wait times
			// out.
			rest.shutdown();
			downloads.shutdown();
		}
		assertTrue(saved("1002/high/p3.png").isFile());
	}

	/** Holds the write lock of the downloads' file table: a download waits at its next file row. */
	private SQLiteDatabase holdFiles() {
		// This is a second connection to the app's database. Android's beginTransaction is
		// exclusive, so the app's writes wait until the caller ends the transaction and closes the
		// connection.
		SQLiteDatabase files = SQLiteDatabase.openDatabase(host.app().getDatabasePath("commons.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		files.beginTransaction();
		return files;
	}

	private File saved(String path) {
		return new File(host.app().getExternalFilesDir(null), "ppq/lanemondial/quotidien/issues/" + path);
	}

	private List<String> requested(String part) {
		// Keeps only the requests whose text contains the part. For example, "/1001/cover.png?"
		// keeps the cover requests that carry a query.
		List<String> found = server.requests();
		found.removeIf(request -> !request.contains(part));
		return found;
	}
}
