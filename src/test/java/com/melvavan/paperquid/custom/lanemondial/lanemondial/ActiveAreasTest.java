/*
 * Drives the pager of downloaded issues on the test host, taps their active areas and checks what
 * each tap starts. The helpers find a page's image view, render it to a bitmap to read pixel
 * colours, and turn page fractions into window points for taps. Both helpers assume the same 3:4
 * page, fitted to the view's width and centred vertically. Before tapping, each test waits until
 * the pixel under an area differs from the plain page, which shows the areas have been drawn.
 * Several tests edit the issue's activeareas.xml or media files on disk before opening it, to
 * cover malformed or missing input.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager.IssuePagerActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.GalleryActiveAreaAdapter;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ShowGalleryActiveAreaActivity;
import com.melvavan.resdroid.images.ImageViewLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * J15: active areas drawn on the pages of issue 1001 and tapped. A tap is matched against the
 * colours the page drew for its areas, so graphics are native.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActiveAreasTest extends HostTest {

	/**
	 * The three link uris that get a registered app in the first test; MEDIA is the issue's media
	 * folder, used both under the data folder and after the server's /files/ path.
	 */
	private static final String WEB = "http://www.example.com/lanemondial";
	private static final String MAIL = "mailto:redaction@example.com";
	private static final String TEL = "tel:+33100000000";
	private static final String MEDIA = "lanemondial/quotidien/1001/media/";
	/** The colours of gallery1.png, gallery2.png and page 2 of issue 1002. */
	private static final int GALLERY1 = 0xfffac800, GALLERY2 = 0xff0078fa, ISSUE1002_PAGE2 = 0xff6e4628;

	/** Opens the pager of the row at a page and waits until that page is drawn. */
	private Activity open(long row, final int page) throws Exception {
		final Activity pager = host.start(PagerTest.read(row, page));
		// page is 1-based and pager positions 0-based, hence page - 1; the probe point near the
		// page bottom is compared with that page's entry of PagerTest.PAGE.
		waitFor(() -> shown(pager, page - 1, 0.5f, 0.97f) == PagerTest.PAGE[page]);
		return pager;
	}

	/** The page view at a pager position. */
	private static View pageView(Activity pager, int position) {
		View root = PagerTest.page(pager, position);
		return root == null ? null : root.findViewById(R.id.issue_single_pager_item_image);
	}

	/** Draws the page at a position and returns its colour at a point given as fractions of the page (3:4, fitted to the width). */
	private static int shown(Activity pager, int position, float fx, float fy) {
		View v = pageView(pager, position);
		// Returns 0 while the page is not created or not yet laid out, so a caller waiting for a
		// page colour keeps waiting.
		if (v == null || v.getWidth() == 0) {
			return 0;
		}
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// h is the page height when the 3:4 page fills the view's width, and the page is centred,
		// so its top is (height - h) / 2; for a 600x1000 view, h = 800, the top is 100, and fy 0.5
		// reads row 100 + 400 = 500.
		float h = v.getWidth() * 4f / 3f;
		return b.getPixel((int) (fx * v.getWidth()), (int) ((v.getHeight() - h) / 2 + fy * h));
	}

	/** A finger tap on the page at a position, at a point given as fractions of the page. */
	private void tap(Activity pager, int position, float fx, float fy) {
		View v = pageView(pager, position);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float h = v.getWidth() * 4f / 3f;
		// Same mapping as shown, shifted by the view's location in the window, so the point handed
		// to PagerTest.touch is in window coordinates; idle then runs the work the tap queued.
		PagerTest.touch(host, pager, at[0] + fx * v.getWidth(), at[1] + (v.getHeight() - h) / 2 + fy * h);
		host.idle();
	}

	/** Stands in for an installed app answering VIEW of the uri. */
	private void otherApp(String uri) {
		// Registers a ResolveInfo for ACTION_VIEW of this exact uri with the shadow package
		// manager, so an intent for it resolves to an activity; a link uri that is not registered
		// gets no resolver.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other.app";
		info.activityInfo.name = "other.app.Viewer";
		shadowOf(host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void linksSendTheirIntentsOrSayTheyAreUnsupported() throws Exception {
		final Activity pager = open(PagerTest.download(this, "1001"), 1);
		// The web link's area drawn over page 1.
		waitFor(() -> shown(pager, 0, 0.5f, 0.125f) != PagerTest.PAGE[1]);
		otherApp(WEB);
		otherApp(MAIL);
		otherApp(TEL);
		// Taps the web, mail and phone areas and then a fourth area whose uri has no registered
		// app; only the three registered uris must be sent, in tap order, and the fourth must
		// raise the unsupported-SMS toast.
		tap(pager, 0, 0.5f, 0.125f);
		tap(pager, 0, 0.275f, 0.375f);
		tap(pager, 0, 0.725f, 0.375f);
		tap(pager, 0, 0.5f, 0.7f);
		List<String> sent = new ArrayList<String>();
		for (Intent intent : host.otherApps()) {
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			sent.add(intent.getDataString());
		}
		assertEquals(Arrays.asList(WEB, MAIL, TEL), sent);
		assertEquals(host.app().getString(R.string.str_unsupported_sms), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void internalLinkOpensTheIssueAtItsPageOrItsInfo() throws Exception {
		final Activity pager = open(PagerTest.download(this, "1001"), 2);
		waitFor(() -> shown(pager, 1, 0.5f, 0.15f) != PagerTest.PAGE[2]);
		// While issue 1002 is not downloaded, the internal link on page 2 opens IssueInfoActivity
		// for 1002's row id.
		tap(pager, 1, 0.5f, 0.15f);
		Activity info = host.top();
		assertTrue(info instanceof IssueInfoActivity);
		long other = IssueInfoTest.rowId(this, "1002");
		assertEquals(other, info.getIntent().getLongExtra(PagerTest.EXTRA + "ISSUE_ID", -1));
		info.finish();
		host.idle();

		// Once 1002 is downloaded, the same tap must open 1002's pager at position 1, which is
		// checked both by its page colour and by the ViewPager's current item.
		PagerTest.download(this, "1002");
		waitFor(() -> shown(pager, 1, 0.5f, 0.15f) != PagerTest.PAGE[2]);
		tap(pager, 1, 0.5f, 0.15f);
		final Activity opened = host.top();
		assertTrue(opened instanceof IssuePagerActivity);
		assertEquals(other, opened.getIntent().getLongExtra(PagerTest.EXTRA + "ISSUE_ID", -1));
		waitFor(() -> shown(opened, 1, 0.5f, 0.97f) == ISSUE1002_PAGE2);
		assertEquals(1, ((ViewPager) opened.findViewById(R.id.issue_pager_view)).getCurrentItem());
	}

	@Test
	public void galleryShowsItsImagesAndVideoIsSentToAPlayer() throws Exception {
		final Activity pager = open(PagerTest.download(this, "1001"), 2);
		waitFor(() -> shown(pager, 1, 0.5f, 0.8f) != PagerTest.PAGE[2]);
		// The area near the page bottom opens the gallery, whose first image must be fetched from
		// the server's /files/ path and show gallery1's colour.
		tap(pager, 1, 0.5f, 0.8f);
		Activity gallery = host.top();
		assertTrue(gallery instanceof ShowGalleryActiveAreaActivity);
		final ImageView first = galleryImage(gallery, 0);
		waitFor(() -> color(first) == GALLERY1);
		assertTrue(server.requests().toString().contains("/files/" + MEDIA + "gallery1.png"));
		gallery.finish();
		host.idle();

		((ViewPager) pager.findViewById(R.id.issue_pager_view)).setCurrentItem(2, false);
		// The != 0 test is needed because shown returns 0 before page 3 is laid out, and 0 alone
		// would already satisfy the first condition.
		waitFor(() -> shown(pager, 2, 0.5f, 0.5f) != PagerTest.PAGE[3] && shown(pager, 2, 0.5f, 0.5f) != 0);
		tap(pager, 2, 0.5f, 0.5f);
		Intent video = host.otherApps().get(host.otherApps().size() - 1);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		assertEquals(server.baseUrl() + "/files/" + MEDIA + "clip.mp4", video.getDataString());
	}

	@Test
	public void internalLinkWithoutSlashesOpensNothing() throws Exception {
		File areas = new File(data, "lanemondial/quotidien/1001/activeareas.xml");
		String xml = new String(Files.readAllBytes(areas.toPath()), StandardCharsets.UTF_8);
		// Drops the two slashes of the internal link scheme before the download; the tap must then
		// leave the pager on top and send no intent to another app.
		Files.write(areas.toPath(), xml.replace("mc3://documentbrowser/", "mc3:documentbrowser/").getBytes(StandardCharsets.UTF_8));
		final Activity pager = open(PagerTest.download(this, "1001"), 2);
		waitFor(() -> shown(pager, 1, 0.5f, 0.15f) != PagerTest.PAGE[2]);
		tap(pager, 1, 0.5f, 0.15f);
		assertTrue(host.top() == pager);
		assertTrue(host.otherApps().isEmpty());
	}

	@Test
	public void recreatedGalleryStillReachesItsPage() throws Exception {
		final Activity pager = open(PagerTest.download(this, "1001"), 2);
		waitFor(() -> shown(pager, 1, 0.5f, 0.8f) != PagerTest.PAGE[2]);
		tap(pager, 1, 0.5f, 0.8f);
		waitFor(() -> color(galleryImage(host.top(), 0)) == GALLERY1);
		// Recreated, as for a change it does not handle itself: its pages come back from saved state.
		Activity old = host.top();
		// Recreates the gallery as for a configuration change, so its adapter's fragments come
		// back from saved state in a new activity.
		old.recreate();
		host.idle();
		final Activity gallery = host.top();
		assertTrue(gallery instanceof ShowGalleryActiveAreaActivity && gallery != old);
		final GalleryActiveAreaAdapter adapter = (GalleryActiveAreaAdapter) ((ViewPager) gallery
				.findViewById(R.id.gallery_active_areas_pager)).getAdapter();
		// Checks that the adapter has its fragment before reading the colour, since galleryImage
		// dereferences that fragment.
		waitFor(() -> adapter.getFragmentAtPosition(0) != null && color(galleryImage(gallery, 0)) == GALLERY1);
	}

	private static ImageView galleryImage(Activity gallery, int position) {
		ViewPager vp = (ViewPager) gallery.findViewById(R.id.gallery_active_areas_pager);
		return (ImageView) ((GalleryActiveAreaAdapter) vp.getAdapter()).getFragmentAtPosition(position).getView()
				.findViewById(R.id.gallery_active_areas_item_image);
	}

	/** The colour the image view shows, or 0 while it shows no bitmap (e.g. a placeholder of its loader). */
	private static int color(ImageView view) {
		Bitmap shown = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
		// Reads the pixel at (5, 5) of the bitmap.
		return shown == null ? 0 : shown.getPixel(5, 5);
	}

	@Test
	public void malformedAreasFileLeavesPagesWithoutAreas() throws Exception {
		File areas = new File(data, "lanemondial/quotidien/1001/activeareas.xml");
		String xml = new String(Files.readAllBytes(areas.toPath()), StandardCharsets.UTF_8);
		// Replaces the first rot value with a non-number, which makes the areas file malformed.
		Files.write(areas.toPath(), xml.replaceFirst("rot=\"0\"", "rot=\"none\"").getBytes(StandardCharsets.UTF_8));
		final IssuePagerActivity pager = (IssuePagerActivity) open(PagerTest.download(this, "1001"), 1);
		// The pager's active-areas loader (id 1) has no task left once it has delivered.
		final Field task = AsyncTaskLoader.class.getDeclaredField("mTask");
		task.setAccessible(true);
		waitFor(() -> {
			Loader<?> loader = pager.getSupportLoaderManager().getLoader(1);
			return loader != null && task.get(loader) == null;
		});
		// Even with the web uri registered, the spot of the web area must still show the plain
		// page and the tap must send nothing: the page has no areas.
		assertEquals(PagerTest.PAGE[1], shown(pager, 0, 0.5f, 0.125f));
		otherApp(WEB);
		tap(pager, 0, 0.5f, 0.125f);
		assertTrue(host.otherApps().isEmpty());
	}

	@Test
	public void galleryImageMissingOnTheServerIsReportedToItsLoader() throws Exception {
		long row = PagerTest.download(this, "1001");
		// The file is deleted after the download, so the issue is on the device but the server no
		// longer has gallery1.png.
		assertTrue(new File(data, MEDIA + "gallery1.png").delete());
		final Activity pager = open(row, 2);
		waitFor(() -> shown(pager, 1, 0.5f, 0.8f) != PagerTest.PAGE[2]);
		tap(pager, 1, 0.5f, 0.8f);
		Activity gallery = host.top();
		final ImageView second = galleryImage(gallery, 1);
		final Field pending = ImageViewLoader.class.getDeclaredField("pendingDecoding");
		pending.setAccessible(true);
		final List<?> waiting = (List<?>) pending.get(((PaperquidApplication) host.app()).getImagesLoader());
		// The test waits until the second image shows and the loader's pendingDecoding list is
		// empty, so no decoding is still queued when the first image is checked.
		waitFor(() -> color(second) == GALLERY2 && waiting.isEmpty());
		// The failed image shows nothing: no drawable, or its loader's placeholder without a bitmap.
		Drawable failed = galleryImage(gallery, 0).getDrawable();
		assertTrue(failed == null || failed instanceof BitmapDrawable && ((BitmapDrawable) failed).getBitmap() == null);
	}
}
