package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager.IssuePageAdapter;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager.IssuePagerActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager.IssueThumbnailsActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager.PageView;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserServiceHelper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AndroidHost;

/**
 * J12-J14: reading a downloaded issue. Pages are checked by the pixels they draw, so graphics are
 * native (the same native runtime the app's SQLite already needs).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagerTest extends HostTest {

	static final String EXTRA = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.";
	/** The colours of the sample pages 1 to 6 of issue 1001. */
	static final int[] PAGE = { 0, 0xffc82828, 0xff28a03c, 0xff2850c8, 0xffe6b41e, 0xff9632aa, 0xff1eaaaa };

	/** Syncs the shelf and downloads the issue through the app's service; returns its row _id. */
	static long download(final HostTest test, String issueId) throws Exception {
		DocumentBrowserServiceHelper helper = new DocumentBrowserServiceHelper(test.host.app());
		helper.updateShelf();
		test.waitFor(() -> test.count(null) == 3);
		final long row = IssueInfoTest.rowId(test, issueId);
		helper.downloadIssue(row);
		test.waitFor(() -> test.count("_id=" + row + " AND status=" + IssueColumn.IssueStatus.LOCAL.ordinal()) == 1);
		return row;
	}

	/** The VIEW intent the app builds to read an issue, optionally at a page. */
	static Intent read(long row, int page) {
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setType("vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue")
				.putExtra(EXTRA + "ISSUE_ID", row)
				.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
		return page > 0 ? intent.putExtra(EXTRA + "PAGE_ID", page) : intent;
	}

	/** The root view of the pager's page (or spread) at a position. */
	static View page(Activity pager, int position) {
		ViewPager vp = (ViewPager) pager.findViewById(R.id.issue_pager_view);
		Fragment f = ((IssuePageAdapter) vp.getAdapter()).getFragmentAtPosition(position);
		return f == null ? null : f.getView();
	}

	/** The colour a view draws at a point given as fractions of its size. */
	static int pixel(View view, float fx, float fy) {
		if (view == null || view.getWidth() == 0) {
			return 0;
		}
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b.getPixel((int) (fx * view.getWidth()), (int) (fy * view.getHeight()));
	}

	/** The bitmap the page view of a single page holds (the decoded page file). */
	static Bitmap bitmap(View page) throws Exception {
		Field f = PageView.class.getDeclaredField("pageBitmap");
		f.setAccessible(true);
		return (Bitmap) f.get(page.findViewById(R.id.issue_single_pager_item_image));
	}

	/** One frame on the device: 16 ms pass and the window is drawn; returns what the screen shows. */
	Bitmap frame(Activity activity) {
		host.advance(16);
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		return screen;
	}

	/** A touch event in window coordinates, one finger per x,y pair. */
	private static MotionEvent event(long downTime, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Sends the event to the activity's window, as the touch screen does, after some time. */
	static void send(AndroidHost host, Activity activity, long downTime, int action, float... xy) {
		host.advance(20);
		MotionEvent e = event(downTime, action, xy);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger down at the first point, through the others, held still at the last, lifted; one point: a tap. */
	static void touch(AndroidHost host, Activity activity, float... xy) {
		long down = SystemClock.uptimeMillis() + 20;
		send(host, activity, down, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length + (xy.length > 2 ? 24 : 0); i += 2) {
			int at = Math.min(i, xy.length - 2);
			send(host, activity, down, MotionEvent.ACTION_MOVE, xy[at], xy[at + 1]);
		}
		send(host, activity, down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	/** Two fingers on a vertical line at x, from the span to the other span around y. */
	static void pinch(AndroidHost host, Activity activity, float x, float y, float from, float to) {
		long down = SystemClock.uptimeMillis() + 20;
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		send(host, activity, down, MotionEvent.ACTION_DOWN, x, y - from / 2);
		send(host, activity, down, MotionEvent.ACTION_POINTER_DOWN | second, x, y - from / 2, x, y + from / 2);
		for (int i = 1; i <= 10; i++) {
			float span = from + (to - from) * i / 10;
			send(host, activity, down, MotionEvent.ACTION_MOVE, x, y - span / 2, x, y + span / 2);
		}
		send(host, activity, down, MotionEvent.ACTION_POINTER_UP | second, x, y - to / 2, x, y + to / 2);
		send(host, activity, down, MotionEvent.ACTION_UP, x, y - to / 2);
	}

	@Test
	public void readsPagesAndShowsSpreadsInLandscape() throws Exception {
		final long row = download(this, "1001");
		host.launch();
		host.advance(host.app().getResources().getInteger(R.integer.splash_timeout));
		final AbsListView shelf = (AbsListView) host.top().findViewById(R.id.fragment_shelf_list);
		waitFor(() -> shelf.getChildCount() > 0 && shelf.getCount() == shelf.getChildCount());
		for (int i = 0; i < shelf.getCount(); i++) {
			if (shelf.getItemIdAtPosition(i) == row) {
				shelf.performItemClick(shelf.getChildAt(i), i, row);
			}
		}
		host.idle();
		final Activity pager = host.top();
		assertTrue(pager instanceof IssuePagerActivity);
		final ViewPager vp = (ViewPager) pager.findViewById(R.id.issue_pager_view);
		// (160, 432) is near the foot of a portrait page, clear of its active areas.
		waitFor(() -> frame(pager).getPixel(160, 432) == PAGE[1]);

		touch(host, pager, 280, 235, 220, 235, 160, 235, 100, 235, 40, 235);
		assertEquals(1, vp.getCurrentItem());
		waitFor(() -> frame(pager).getPixel(160, 432) == PAGE[2]);

		host.rotate("+land");
		assertEquals(4, vp.getAdapter().getCount());
		assertEquals(1, vp.getCurrentItem());
		waitFor(() -> {
			// The spread of pages 2 and 3 across the 470x320 landscape screen.
			Bitmap screen = frame(pager);
			return screen.getPixel(117, 294) == PAGE[2] && screen.getPixel(352, 294) == PAGE[3];
		});

		host.rotate("+port");
		assertEquals(6, vp.getAdapter().getCount());
		assertEquals(1, vp.getCurrentItem());
		waitFor(() -> frame(pager).getPixel(160, 432) == PAGE[2]);
	}

	@Test
	public void opensAtAPageOfASpreadInLandscape() throws Exception {
		long row = download(this, "1001");
		final Activity reading = host.start(read(row, 0));
		waitFor(() -> pixel(page(reading, 0), 0.5f, 0.92f) == PAGE[1]);
		host.rotate("+land");
		// The VIEW intent an mc3 link sends, at page 2 of the spread of pages 2 and 3.
		final Activity pager = host.start(read(row, 2));
		waitFor(() -> {
			Bitmap screen = frame(pager);
			return screen.getPixel(117, 294) == PAGE[2] && screen.getPixel(352, 294) == PAGE[3];
		});
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.issue_pager_view)).getCurrentItem());
	}

	@Test
	public void pinchDragAndDoubleTapZoomThePage() throws Exception {
		final Activity pager = host.start(read(download(this, "1001"), 4));
		final ViewPager vp = (ViewPager) pager.findViewById(R.id.issue_pager_view);
		waitFor(() -> pixel(page(pager, 3), 0.5f, 0.92f) == PAGE[4]);
		assertEquals(3, vp.getCurrentItem());
		final View page = page(pager, 3);
		// A 3:4 page fitted to the portrait width leaves a margin above it.
		assertEquals(0, pixel(page, 0.5f, 0.01f));

		pinch(host, pager, 160, 235, 180, 440);
		waitFor(() -> bitmap(page).getWidth() == 600);
		assertEquals(PAGE[4], pixel(page, 0.5f, 0.01f));

		// Dragging down brings the page's top edge back into view.
		touch(host, pager, 160, 20, 160, 130, 160, 240, 160, 350, 160, 460);
		assertEquals(0, pixel(page, 0.5f, 0.05f));
		assertEquals(PAGE[4], pixel(page, 0.5f, 0.5f));

		// A double tap zooms back out; its animation runs on the device's clock, frame by frame.
		touch(host, pager, 160, 235);
		host.advance(100);
		touch(host, pager, 160, 235);
		waitFor(() -> {
			host.advance(8);
			return pixel(page, 0.5f, 0.05f) == PAGE[4] && !vp.isFakeDragging();
		});
		assertEquals(0, pixel(page, 0.5f, 0.01f));
	}

	@Test
	public void aTouchHoldsAPageSpringingBackFromPastItsEdge() throws Exception {
		final Activity pager = host.start(read(download(this, "1001"), 4));
		waitFor(() -> pixel(page(pager, 3), 0.5f, 0.92f) == PAGE[4]);
		final View page = page(pager, 3);
		pinch(host, pager, 40, 235, 180, 440);
		waitFor(() -> bitmap(page).getWidth() == 600);
		// Dragged right, the page's left edge leaves the screen's; the release starts its
		// spring-back, which a new touch stops where the page is. The touch comes once the
		// spring-back runs, with the clock held (no idle) so that it has not moved the page yet.
		touch(host, pager, 60, 235, 160, 235, 260, 235);
		Thread.sleep(50);
		MotionEvent down = event(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 160, 235);
		pager.dispatchTouchEvent(down);
		down.recycle();
		host.advance(300);
		assertEquals(0, pixel(page, 0.05f, 0.5f));
	}

	@Test
	public void tapOpensThumbnailsAndAThumbnailItsPage() throws Exception {
		final Activity pager = host.start(read(download(this, "1001"), 0));
		final ViewPager vp = (ViewPager) pager.findViewById(R.id.issue_pager_view);
		waitFor(() -> pixel(page(pager, 0), 0.5f, 0.92f) == PAGE[1]);
		touch(host, pager, 160, 235);
		host.advance(400);
		final Activity thumbnails = host.top();
		assertTrue(thumbnails instanceof IssueThumbnailsActivity);
		final GridView grid = (GridView) thumbnails.findViewById(R.id.issue_thumbnails_grid);
		waitFor(() -> grid.getChildCount() == 6);
		ImageView fifth = (ImageView) grid.getChildAt(4);
		assertEquals(PAGE[5], ((BitmapDrawable) fifth.getDrawable()).getBitmap().getPixel(5, 5));
		grid.performItemClick(fifth, 4, grid.getItemIdAtPosition(4));
		host.idle();
		assertTrue(host.top() == pager);
		assertEquals(4, vp.getCurrentItem());
		waitFor(() -> pixel(page(pager, 4), 0.5f, 0.92f) == PAGE[5]);
	}

	@Test
	public void longPressOffersInfoAndShare() throws Exception {
		long row = download(this, "1001");
		final Activity pager = host.start(read(row, 0));
		// Areas that came after the page's last draw all match a touch until the page draws them:
		// the press waits until page 1 is drawn with its sms area at 0.6-0.8 of its height.
		waitFor(() -> pixel(page(pager, 0), 0.5f, 0.92f) == PAGE[1] && pixel(page(pager, 0), 0.5f, 0.7f) != PAGE[1]);
		long down = SystemClock.uptimeMillis() + 20;
		send(host, pager, down, MotionEvent.ACTION_DOWN, 160, 235);
		host.advance(1000);
		send(host, pager, down, MotionEvent.ACTION_UP, 160, 235);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals("Info", items.getItem(0).toString());
		assertEquals("Share", items.getItem(1).toString());
		shadowOf(menu).clickOnItem(0);
		host.idle();
		assertTrue(host.top() instanceof IssueInfoActivity);
		assertEquals(row, host.top().getIntent().getLongExtra(EXTRA + "ISSUE_ID", -1));
	}

	@Test
	public void sharesAnIssueWithoutAPublishingDate() throws Exception {
		long row = download(this, "1001");
		ContentValues noDate = new ContentValues();
		noDate.putNull("publishing_date");
		host.app().getContentResolver().update(IssueColumn.CONTENT_URI, noDate, "_id=" + row, null);
		final Activity pager = host.start(read(row, 4));
		waitFor(() -> pixel(page(pager, 3), 0.5f, 0.92f) == PAGE[4]);
		long down = SystemClock.uptimeMillis() + 20;
		send(host, pager, down, MotionEvent.ACTION_DOWN, 160, 235);
		host.advance(1000);
		send(host, pager, down, MotionEvent.ACTION_UP, 160, 235);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.idle();
		Intent share = host.otherApps().get(host.otherApps().size() - 1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The date's line is left empty.
		assertEquals("Le Quotidien du 1er mars\nNo. 1001\n\nÉdition du matin : politique, économie, culture.",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void missingManifestClosesTheWaitDialog() throws Exception {
		long row = download(this, "1001");
		assertTrue(new File(host.app().getExternalFilesDir(null), "ppq/lanemondial/quotidien/issues/1001/manifest.xml").delete());
		host.start(read(row, 0));
		final String failed = host.app().getString(R.string.str_user_open_issue_pager_fail);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void missingPageFileLeavesOnlyThatPageBlank() throws Exception {
		long row = download(this, "1001");
		assertTrue(new File(host.app().getExternalFilesDir(null), "ppq/lanemondial/quotidien/issues/1001/low/p2.png").delete());
		final Activity pager = host.start(read(row, 2));
		waitFor(() -> pixel(page(pager, 0), 0.5f, 0.92f) == PAGE[1] && pixel(page(pager, 2), 0.5f, 0.92f) == PAGE[3]);
		assertEquals(0, pixel(page(pager, 1), 0.5f, 0.92f));
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.issue_pager_view)).getCurrentItem());
		assertFalse(pager.isFinishing());
	}
}
