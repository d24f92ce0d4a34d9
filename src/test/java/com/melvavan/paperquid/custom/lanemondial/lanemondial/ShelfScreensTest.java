/*
 * Tests the shelf list, its filters, the store, the info page and moving between these sections
 * once the splash is over. Issue status is changed straight through the issue content provider,
 * and each screen must reflect the change on its own, which the tests wait for. Rows are read by
 * asking the list's adapter for a new view at each position, so they reflect the adapter's data
 * and not which rows are laid out. Option menus are built in a RoboMenu through the activity's own
 * create, prepare and select callbacks, so visibility follows the same resource flags the activity
 * reads.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.InfoActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.StoreActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn.IssueStatus;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** J3 shelf list and filters, J4 store, J5 section navigation, J6 info page. */
public class ShelfScreensTest extends HostTest {

	@Test
	public void shelfShowsRowsAndEachFilterRequeries() throws Exception {
		host.launch();
		// Waits until all three issues have a local cover before the statuses are changed.
		waitFor(() -> count("local_covar_path IS NOT NULL") == 3);
		setStatus("1003", IssueStatus.AVAILABLE); // bought
		setStatus("1002", IssueStatus.LOCAL); // downloaded
		final Activity shelf = openShelf();
		// Expected order is 1003, 1002, 1001 for the all filter, the same order the last filter
		// step returns to.
		waitFor(() -> numbers(shelf).equals(Arrays.asList("1003", "1002", "1001")));

		// Position 2 is 1001: free and not downloaded, so the price is hidden and the status image
		// shows the download icon, while 1002 (LOCAL) at position 1 hides its status image.
		View row = row(shelf, 2);
		assertEquals("Le Quotidien du 1er mars", text(row, R.id.shelf_item_title));
		assertEquals(host.app().getString(R.string.issue_number_format, "1001"), text(row, R.id.shelf_item_number));
		// The expected date is formatted with the app's own pattern in the JVM default time zone,
		// from the same instant as the issue's publishing date.
		Date date = Date.from(OffsetDateTime.parse("2024-03-01T06:00:00+01:00").toInstant());
		assertEquals(new SimpleDateFormat(host.app().getString(R.string.formatdate_issue_item_publishdate)).format(date),
				text(row, R.id.shelf_item_publishdate));
		assertEquals(View.GONE, row.findViewById(R.id.shelf_item_price_container).getVisibility());
		ImageView status = (ImageView) row.findViewById(R.id.shelf_item_status_image);
		assertEquals(R.drawable.download, shadowOf(status.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, row(shelf, 1).findViewById(R.id.shelf_item_status_image).getVisibility());

		AdapterView<?> filters = (AdapterView<?>) shelf.findViewById(R.id.fragment_filter_selector_list);
		// Positions 0 to 3 are all, purchased, gratis and downloaded; with 1003 bought and 1002
		// downloaded, each filter returns the subset listed below.
		assertEquals(4, filters.getCount());
		filter(filters, 1); // purchased
		waitFor(() -> numbers(shelf).equals(Arrays.asList("1003")));
		filter(filters, 2); // gratis
		waitFor(() -> numbers(shelf).equals(Arrays.asList("1002", "1001")));
		filter(filters, 3); // downloaded
		waitFor(() -> numbers(shelf).equals(Arrays.asList("1002")));
		filter(filters, 0); // all
		waitFor(() -> numbers(shelf).equals(Arrays.asList("1003", "1002", "1001")));
	}

	@Test
	public void storeShowsPricedIssuesNotBought() throws Exception {
		host.launch();
		waitFor(() -> count(null) == 3);
		Activity shelf = openShelf();
		shelf.findViewById(R.id.selector_store).performClick();
		host.idle();
		final Activity store = host.top();
		assertEquals(StoreActivity.class, store.getClass());
		// Only 1003 is priced and not yet bought, so it is the store's single row, with its price
		// shown.
		waitFor(() -> numbers(store).equals(Arrays.asList("1003")));
		View row = row(store, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.shelf_item_price_container).getVisibility());
		assertEquals(host.app().getString(R.string.price_format_string, "2.99"), text(row, R.id.shelf_item_price));

		// Once 1003 is marked bought, the store list must empty after the clock advances.
		setStatus("1003", IssueStatus.AVAILABLE); // bought: it leaves the store
		host.advance(2000);
		waitFor(() -> numbers(store).isEmpty());
	}

	@Test
	public void headerButtonsAndMenusBringSectionsToFront() throws Exception {
		host.launch();
		final Activity shelf = openShelf();
		// The expected visibility comes from the same resource flags, so the checks hold for
		// either setting.
		boolean store = host.app().getResources().getBoolean(R.bool.paperquid_enable_store);
		boolean about = host.app().getResources().getBoolean(R.bool.paperquid_enable_about);
		assertEquals(store, shelf.findViewById(R.id.selector_store).getVisibility() == View.VISIBLE);
		assertEquals(about, shelf.findViewById(R.id.selector_info).getVisibility() == View.VISIBLE);
		Menu menu = menu(shelf);
		assertEquals(store, menu.findItem(R.id.menu_shelf_list_fragment_store).isVisible());
		assertEquals(about, menu.findItem(R.id.menu_shelf_list_fragment_about).isVisible());

		shelf.findViewById(R.id.selector_store).performClick();
		host.idle();
		Activity storeActivity = host.top();
		assertEquals(StoreActivity.class, storeActivity.getClass());
		storeActivity.findViewById(R.id.selector_info).performClick();
		host.idle();
		Activity info = host.top();
		assertEquals(InfoActivity.class, info.getClass());

		// The six menu steps cover every move between the three sections; assertSame requires the
		// existing instance to come back to the top rather than a new one.
		select(info, R.id.menu_shelf_list_fragment_shelf);
		assertSame(shelf, host.top());
		select(shelf, R.id.menu_shelf_list_fragment_store);
		assertSame(storeActivity, host.top());
		select(storeActivity, R.id.menu_shelf_list_fragment_about);
		assertSame(info, host.top());
		select(info, R.id.menu_shelf_list_fragment_store);
		assertSame(storeActivity, host.top());
		select(storeActivity, R.id.menu_shelf_list_fragment_shelf);
		assertSame(shelf, host.top());
		select(shelf, R.id.menu_shelf_list_fragment_about);
		assertSame(info, host.top());
		info.findViewById(R.id.selector_shelf).performClick();
		host.idle();
		assertSame(shelf, host.top());
	}

	@Test
	public void infoPageLoadsIndexWithSpinnerWhileLoading() throws Exception {
		Activity info = host.start(new Intent(host.app(), InfoActivity.class));
		WebView web = (WebView) info.findViewById(R.id.info_section_webview);
		String url = host.app().getString(R.string.app_info_section_index);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Opens the asset under the loaded URL after stripping the asset prefix; a missing file
		// throws and fails the test.
		host.app().getAssets().open(url.substring("file:///android_asset/".length())).close();

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The WebView client is driven by hand: page start shows the loading spinner and page
		// finish hides it.
		client.onPageStarted(web, url, null);
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		client.onPageFinished(web, url);
		assertFalse(spinner.isShowing());
	}

	/** Ends the splash; the shelf comes to the top. */
	private Activity openShelf() {
		// Advancing the clock by the splash timeout ends the splash.
		host.advance(host.app().getResources().getInteger(R.integer.splash_timeout));
		return host.top();
	}

	private void setStatus(String id, IssueStatus status) {
		ContentValues values = new ContentValues();
		// The status column stores the enum's ordinal, so the value written depends on IssueStatus
		// order.
		values.put("status", status.ordinal());
		host.app().getContentResolver().update(IssueColumn.CONTENT_URI, values, "id = ?", new String[] { id });
	}

	private void filter(AdapterView<?> filters, int position) {
		// The position is passed as both position and id.
		filters.performItemClick(filters.getChildAt(position), position, position);
		host.idle();
	}

	/** The row the list's adapter shows at that position. */
	private static View row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.fragment_shelf_list);
		// A null convertView makes the adapter build a fresh row every call.
		return list.getAdapter().getView(position, null, list);
	}

	/** The issue numbers of the rows listed. */
	private List<String> numbers(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.fragment_shelf_list);
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Formatting the number pattern with an empty string leaves only its fixed text, which
			// is removed; with a pattern such as "n° %s", "n° 1001" becomes "1001".
			numbers.add(text(row(activity, i), R.id.shelf_item_number).replace(host.app().getString(R.string.issue_number_format, ""), ""));
		}
		return numbers;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Create then prepare, the order the framework uses, so prepare-time visibility changes
		// apply.
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(Activity activity, int itemId) {
		MenuItem item = menu(activity).findItem(itemId);
		// The item must be visible and the activity must report it handled before the queued
		// navigation is run by idling.
		assertTrue(item.isVisible());
		assertTrue(activity.onOptionsItemSelected(item));
		host.idle();
	}
}
