/*
 * Tests the shelf sync run by the document browser service: at launch, on time ticks, on
 * connectivity and wifi broadcasts, and its failures with no network, an unknown shelf, a wrong
 * token and a blocked data folder. The tests edit the publisher server's data folder on disk
 * between syncs and check the issue table, the covers folder and the server's request log.
 * Progress is tracked through the start id of the service's last stopSelfResult, so
 * waitForCommand(n) waits for the nth command of the test to finish, and commands are numbered in
 * the order they are sent.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserService;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserServiceHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import stubs.server.PublisherServer;

/** J2: the shelf sync from the splash, the time tick and the connectivity broadcasts, and its failures. */
public class ShelfSyncTest extends HostTest {

	@Test
	public void splashAndTimeTickKeepShelfInLineWithServer() throws Exception {
		host.launch();
		// Command 1 is the sync started at launch; it also saves a cover file per issue.
		waitForCommand(1);
		assertEquals(3, count("local_covar_path IS NOT NULL"));
		File covers = new File(host.app().getExternalFilesDir(null), "ppq/lanemondial/quotidien/covers");
		for (String id : new String[] { "1001", "1002", "1003" }) {
			assertTrue(new File(covers, id + ".png").isFile());
		}
		host.advance(host.app().getResources().getInteger(R.integer.splash_timeout));

		// Between syncs the shelf on the server changes: 1004 is added with 1002's cover, 1001
		// gets a new title and 1003 is moved out of the shelf.
		File shelf = new File(data, "lanemondial/quotidien");
		File added = new File(shelf, "1004");
		added.mkdir();
		Files.copy(new File(shelf, "1002/cover.png").toPath(), new File(added, "cover.png").toPath());
		Files.write(new File(added, "issue.json").toPath(), issueJson("Le Quotidien du 4 mars", "1004"));
		Files.write(new File(shelf, "1001/issue.json").toPath(), issueJson("Édition spéciale", "1001"));
		assertTrue(new File(shelf, "1003").renameTo(new File(data, "removed-1003")));
		// Moves the clock past the 30 s spacing, so the tick's command syncs instead of being
		// skipped.
		host.advance(30000);

		host.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		waitForCommand(2);
		// 1003 is deleted locally, 1001 is updated, and 1004 is inserted with its cover, leaving
		// three rows.
		assertEquals(3, count(null));
		assertEquals(0, count("id = ?", "1003"));
		assertEquals(1, count("id = ? AND title = ?", "1001", "Édition spéciale"));
		assertEquals(1, count("id = ? AND local_covar_path IS NOT NULL", "1004"));
		assertTrue(new File(covers, "1004.png").isFile());
	}

	@Test
	public void broadcastsAskUpdatesOnlyWhenConnectedAndServiceSpacesThem() throws Exception {
		host.launch();
		waitForCommand(1);
		host.advance(host.app().getResources().getInteger(R.integer.splash_timeout));
		assertTrue(new File(data, "lanemondial/quotidien/1003").renameTo(new File(data, "removed-1003")));

		// within 30 s of the last sync the service skips the update at once
		assertTrue(asksUpdate(new Intent(Intent.ACTION_TIME_TICK)));
		// The tick's command finished as start id 2 without a second GET of the list.
		assertEquals(2, stoppedCommand());
		assertEquals(1, syncs());
		// lost network, failover or wifi already on: no update asked
		assertFalse(asksUpdate(connectivity(true, false)));
		assertFalse(asksUpdate(connectivity(false, true)));
		assertFalse(asksUpdate(wifi(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_ENABLED)));
		// Wifi turning on does ask, as command 3; only command 4, sent after the 30 s advance,
		// reaches the server again, giving syncs() == 2.
		assertTrue(asksUpdate(wifi(WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLED)));

		host.advance(30000);
		assertTrue(asksUpdate(connectivity(false, false)));
		waitForCommand(4);
		assertEquals(2, syncs());
		assertEquals(0, count("id = ?", "1003"));
	}

	@Test
	public void failedSyncsInsertNothingAndAllowRetryAtOnce() throws Exception {
		DocumentBrowserServiceHelper helper = new DocumentBrowserServiceHelper(host.app());
		ConnectivityManager connectivity = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, command 1 finishes without requesting the list.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		helper.updateShelf();
		waitForCommand(1);
		assertEquals(0, syncs());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// unknown shelf: 404 with the error JSON
		File shelf = new File(data, "lanemondial/quotidien");
		File away = new File(data, "away");
		// Moving the shelf folder away makes the server answer 404 for the shelf; command 2
		// inserts nothing.
		assertTrue(shelf.renameTo(away));
		helper.updateShelf();
		waitForCommand(2);
		assertEquals(0, count(null));
		assertTrue(away.renameTo(shelf));
		// wrong token: 401 with the error JSON
		restartServer("wrong-token");
		helper.updateShelf();
		waitForCommand(3);
		assertEquals(1, syncs());
		assertEquals(0, count(null));

		// With the app's own token the next sync succeeds and inserts all three issues.
		restartServer(host.app().getString(R.string.services_authorization_token));
		helper.updateShelf();
		waitForCommand(4);
		assertEquals(3, count(null));
	}

	@Test
	public void syncRunsOnceDataFolderIsAvailableAgain() throws Exception {
		// An older version's data cannot move while a file holds its new place: no folder, no sync.
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".paperquid/lanemondial/quotidien").mkdirs());
		// A plain file at the place the data folder would move to; while it exists the command
		// ends without a sync.
		File blocker = new File(host.app().getExternalFilesDir(null), "ppq");
		assertTrue(blocker.createNewFile());
		DocumentBrowserServiceHelper helper = new DocumentBrowserServiceHelper(host.app());
		helper.updateShelf();
		waitForCommand(1);
		assertEquals(0, syncs());

		assertTrue(blocker.delete());
		helper.updateShelf();
		waitForCommand(2);
		assertEquals(1, syncs());
		assertEquals(3, count(null));
	}

	private static byte[] issueJson(String title, String number) {
		// The productId is "p" followed by the number, for example "p1004", and the price is 0, so
		// the issue is free.
		return ("{\"title\": \"" + title + "\", \"number\": \"" + number + "\", \"description\": \"d\", \"price\": 0,"
				+ " \"publishingDate\": \"2024-03-04T06:00:00+0100\", \"terms\": \"t\", \"productId\": \"p" + number + "\"}")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static Intent connectivity(boolean noConnectivity, boolean failover) {
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity)
				.putExtra(ConnectivityManager.EXTRA_IS_FAILOVER, failover);
	}

	private static Intent wifi(int state, int previous) {
		return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, state)
				.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous);
	}

	/** Sends the broadcast; tells whether a receiver asked the service for something. */
	private boolean asksUpdate(Intent broadcast) {
		// Only the main looper is idled, so receivers run but a started service has not yet been
		// handled; a non-null peek means a receiver called startService, and host.idle then lets
		// that command run.
		host.app().sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		boolean asked = shadowOf(host.app()).peekNextStartedService() != null;
		host.idle();
		return asked;
	}

	/** The start id of the service's last finished command. */
	private int stoppedCommand() {
		DocumentBrowserService service = host.service(DocumentBrowserService.class);
		// Returns 0 before the service has been created, so a wait for start id 1 does not pass
		// early.
		return service == null ? 0 : shadowOf(service).getStopSelfResultId();
	}

	private void waitForCommand(final int startId) throws Exception {
		waitFor(() -> stoppedCommand() == startId);
	}

	/** How many times the app asked the server for the shelf's list. */
	private int syncs() {
		int n = 0;
		for (String request : server.requests()) {
			// Counts only GETs of the shelf's issue list on the current server, not the receipt or
			// other requests.
			n += request.equals("GET /backend/rest/paperquid/lanemondial/quotidien/issues") ? 1 : 0;
		}
		return n;
	}

	private void restartServer(String token) throws Exception {
		server.stop();
		// The port is taken from the app's services host so the app reaches the new server at the
		// same address, with the same data folder and the given token.
		server = new PublisherServer(data, Uri.parse(host.app().getString(R.string.services_host)).getPort(), token);
		server.start();
	}
}
