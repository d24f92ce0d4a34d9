/*
 * Tests the issue info screen and sharing. It also holds the static helpers other tests use to act
 * as a user: open the shelf, find an issue's list position, tap or long-press it, pick a
 * context-menu item by title, and read an issue's row id, status and download notification. Each
 * helper takes the running HostTest and uses its host and its issues queries. The list helpers
 * wait until the row is on screen before acting. The tests change rows through the content
 * resolver and wait for the screens, which follow their rows, to rebind.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager.IssuePagerActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoFragment;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssuesListAdapter;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssuesListAdapter.Tag;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn.IssueStatus;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn.RestStatus;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.notifications.DownloadNotifier;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J7 issue info and J11 share; the static helpers reach the screens as a user does. */
public class IssueInfoTest extends HostTest {

	@Test
	public void shelfTapOpensInfoWithButtonByStatus() throws Exception {
		Activity shelf = openShelf(this);
		Activity info = tap(this, shelf, "1001");
		assertEquals(IssueInfoActivity.class, info.getClass());
		assertEquals("Le Quotidien du 1er mars", ((TextView) info.findViewById(R.id.issue_info_title)).getText().toString());
		Button button = (Button) info.findViewById(R.id.issue_info_btn);
		// An issue that is free and not yet downloaded offers an enabled download button.
		assertButton(button, R.string.str_user_issue_btn_download, true);

		// The screen follows its row: each change rebinds the button.
		setRow("1001", "status", IssueStatus.LOCAL.ordinal());
		assertButton(button, R.string.str_user_issue_btn_read, true);
		// A DELETING rest status takes precedence over LOCAL: the button shows wait and is
		// disabled.
		setRow("1001", "_rest_status", RestStatus.DELETING.ordinal());
		assertButton(button, R.string.str_user_issue_btn_wait, false);

		// A row without a publishing date hides the date on the info screen and empties it on the shelf.
		ContentValues noDate = new ContentValues();
		// putNull makes the update write NULL into the column.
		noDate.putNull("publishing_date");
		host.app().getContentResolver().update(IssueColumn.CONTENT_URI, noDate, "id=?", new String[] { "1001" });
		waitFor(() -> info.findViewById(R.id.issue_info_publishdate).getVisibility() == View.INVISIBLE);
		info.finish();
		AbsListView list = (AbsListView) shelf.findViewById(R.id.fragment_shelf_list);
		int position = position(this, shelf, "1001");
		// Each poll builds a fresh item view for the position with no convertView, so the check
		// reads what the adapter binds at that moment.
		waitFor(() -> ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.shelf_item_publishdate))
				.getText().length() == 0);
	}

	@Test
	public void pagerInfoItemOpensInfo() throws Exception {
		Activity shelf = openShelf(this);
		download(this, shelf, "1002");
		Activity pager = tap(this, shelf, "1002");
		assertEquals(IssuePagerActivity.class, pager.getClass());
		((IssuePagerActivity) pager).showContextMenu();
		// The pager's context menu is a dialog, and its Info item is picked by title.
		clickItem(this, R.string.str_user_issue_btn_info);
		Activity info = host.top();
		assertEquals(IssueInfoActivity.class, info.getClass());
		assertEquals(rowId(this, "1002"), info.getIntent().getLongExtra(ISSUE_ID, -1));
	}

	@Test
	public void shareFromShelfAndInfoMenu() throws Exception {
		Activity shelf = openShelf(this);
		// The shelf's share item sends an intent to another app, and the host records it.
		longPress(this, shelf, "1001", R.string.str_user_issue_btn_share);
		assertEquals(1, host.otherApps().size());
		assertShare(host.otherApps().get(0));

		Activity info = tap(this, shelf, "1001");
		// A label on the button means the fragment has bound its row, so its menu reflects this
		// issue, which has not been downloaded.
		waitFor(() -> ((Button) info.findViewById(R.id.issue_info_btn)).getText().length() > 0);
		info.openOptionsMenu();
		Menu menu = shadowOf(info).getOptionsMenu();
		assertFalse(menu.findItem(IssueInfoFragment.MENU_DELETE).isVisible());
		menu.performIdentifierAction(IssueInfoFragment.MENU_SHARE, 0);
		host.idle();
		assertEquals(2, host.otherApps().size());
		assertShare(host.otherApps().get(1));
		// Both routes build the same share text.
		assertEquals(host.otherApps().get(0).getStringExtra(Intent.EXTRA_TEXT), host.otherApps().get(1).getStringExtra(Intent.EXTRA_TEXT));
	}

	private void assertShare(Intent share) {
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The text begins with the title line and the issue-number line and ends with the
		// description, with the date's line between them.
		assertTrue(text, text.startsWith("Le Quotidien du 1er mars\nNo. 1001\n"));
		assertTrue(text, text.endsWith("Édition du matin : politique, économie, culture."));
		Uri cover = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream extra must be a Uri whose path is an existing file, namely the shared cover.
		assertTrue(String.valueOf(cover), new File(cover.getPath()).isFile());
		assertTrue(share.getType().startsWith("image/"));
	}

	private void assertButton(final Button button, final int text, boolean enabled) throws Exception {
		// The label is awaited first because the screen rebinds asynchronously, and only then is
		// the enabled state checked.
		waitFor(() -> button.getText().toString().equals(host.app().getString(text)));
		assertEquals(enabled, button.isEnabled());
	}

	private void setRow(String id, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		host.app().getContentResolver().update(IssueColumn.CONTENT_URI, values, "id=?", new String[] { id });
	}

	/**
	 * The intent extra key that carries an issue's row _id to the info and pager screens.
	 */
	static final String ISSUE_ID = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID";

	/** Launches the app and waits for the shelf, its rows and their covers. */
	static Activity openShelf(HostTest t) throws Exception {
		// Three rows with a local cover path mean the sync and cover downloads are done. The clock
		// then advances by the splash timeout so the shelf replaces the splash screen and ends up
		// on top.
		t.host.launch();
		t.waitFor(() -> t.count("local_covar_path IS NOT NULL") == 3);
		t.host.advance(t.host.app().getResources().getInteger(R.integer.splash_timeout));
		return t.host.top();
	}

	static long rowId(HostTest t, String id) {
		Cursor c = t.issues("id=?", id);
		try {
			// moveToFirst is not checked, so an unknown id makes getLong throw on the empty
			// cursor.
			c.moveToFirst();
			return c.getLong(c.getColumnIndex("_id"));
		} finally {
			c.close();
		}
	}

	static IssueStatus status(HostTest t, String id) {
		Cursor c = t.issues("id=?", id);
		try {
			c.moveToFirst();
			// The column holds the IssueStatus ordinal, which is mapped back through values().
			return IssueStatus.values()[c.getInt(c.getColumnIndex("status"))];
		} finally {
			c.close();
		}
	}

	/** The position of the issue in the activity's issues list, once shown. */
	static int position(HostTest t, Activity activity, String id) throws Exception {
		long rowId = rowId(t, id);
		AbsListView list = (AbsListView) activity.findViewById(R.id.fragment_shelf_list);
		// A one-element array lets the lambda pass the position out, since captured locals must be
		// effectively final.
		int[] position = { -1 };
		t.waitFor(() -> {
			// Only laid-out children are scanned, with position = first visible + child index
			// (first visible 2 and child 1 give 3). An issue scrolled off screen is never found,
			// and the wait times out.
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getAdapter().getItemId(list.getFirstVisiblePosition() + i) == rowId) {
					position[0] = list.getFirstVisiblePosition() + i;
					return true;
				}
			}
			return false;
		});
		return position[0];
	}

	/** Taps the issue in the activity's list and returns the activity on top afterwards. */
	static Activity tap(HostTest t, Activity activity, String id) throws Exception {
		AbsListView list = (AbsListView) activity.findViewById(R.id.fragment_shelf_list);
		int position = position(t, activity, id);
		// The child index is the position minus the first visible position, and the click carries
		// the row id as the item id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, rowId(t, id));
		t.host.idle();
		return t.host.top();
	}

	/** Long-presses the issue in the activity's list and picks an item of its context menu. */
	static void longPress(HostTest t, Activity activity, String id, int item) throws Exception {
		AbsListView list = (AbsListView) activity.findViewById(R.id.fragment_shelf_list);
		int position = position(t, activity, id);
		// performLongClick must report the press as handled, which opens the context menu that
		// clickItem reads.
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		clickItem(t, item);
	}

	/** Picks an item by its title in the context menu on screen. */
	static void clickItem(HostTest t, int title) {
		// The most recent dialog is taken to be the context menu just opened.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Titles are compared with the resource string, so a translated label is still
			// matched.
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(t.host.app().getString(title))) {
				shadowOf(menu).clickOnItem(i);
				t.host.idle();
				return;
			}
		}
		// A missing title fails the test instead of returning silently.
		throw new AssertionError("no menu item " + t.host.app().getString(title));
	}

	/** Answers the dialog on screen with its button (AlertDialog.BUTTON_POSITIVE...). */
	static void answer(HostTest t, int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		t.host.idle();
	}

	/** The issue's download notification, or null. */
	static Notification notification(HostTest t, String id) {
		NotificationManager manager = (NotificationManager) t.host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are tagged with the row id as text and share DownloadNotifier's id, so
		// each issue has its own.
		return shadowOf(manager).getNotification(Long.toString(rowId(t, id)), DownloadNotifier.NOTIFICATION_ID);
	}

	/** Whether the issue's download notification shows the text on its status line. */
	static boolean notified(HostTest t, String id, int text) {
		Notification notification = notification(t, id);
		// Without a notification, no text can match.
		if (notification == null) {
			return false;
		}
		// The custom content view is inflated into a throwaway parent so its status TextView can
		// be read.
		View view = notification.contentView.apply(t.host.app(), new FrameLayout(t.host.app()));
		CharSequence status = ((TextView) view.findViewById(R.id.download_notification_status)).getText();
		return t.host.app().getString(text).contentEquals(status);
	}

	/** Whether the activity's list shows the issue idle in that status (it follows the rows). */
	static boolean shows(HostTest t, Activity activity, String id, IssueStatus status) throws Exception {
		AbsListView list = (AbsListView) activity.findViewById(R.id.fragment_shelf_list);
		int position = position(t, activity, id);
		// The adapter's tag for the row holds the status the list item shows.
		Tag tag = ((IssuesListAdapter) list.getAdapter()).getViewTag(rowId(t, id), position,
				list.getChildAt(position - list.getFirstVisiblePosition()));
		// The item must show the status and also have an IDLE rest status, so a row that is still
		// busy does not count.
		return tag.issueStatus == status && tag.restStatus == RestStatus.IDLE;
	}

	/** Downloads a free issue from the shelf's long-press menu. */
	static void download(HostTest t, Activity shelf, String id) throws Exception {
		longPress(t, shelf, id, R.string.str_user_issue_btn_download);
		// Waiting for the shelf to show LOCAL also waits for the rest status to return to IDLE.
		t.waitFor(() -> shows(t, shelf, id, IssueStatus.LOCAL));
	}
}
