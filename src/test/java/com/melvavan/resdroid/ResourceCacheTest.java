/*
 * Tests ResourcesManger and the application's ImageViewLoader. The observer turns each outcome
 * into "cached", "updated" or "failed" followed by the label and appends it to events. fetch()
 * waits for the first entry added after its call and returns it, so each fetch's outcome can be
 * compared as one string. The tests cover loader downloads followed by cache hits, the EXPIRE_NOW
 * and EXPIRE_NONE expire times with conditional requests through If-None-Match or
 * If-Modified-Since, a view asked for two labels in a row, a body cut short, a deleted cache file,
 * and a shutdown during a download. Private HttpServers give exact control over headers and bodies
 * where needed.
 */
package com.melvavan.resdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.HostTest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.PaperquidApplication;
import com.melvavan.resdroid.core.CacheColumns;
import com.melvavan.resdroid.core.CacheObserver;
import com.melvavan.resdroid.core.CacheStorage;
import com.melvavan.resdroid.core.ResourcesManger;
import com.melvavan.resdroid.images.BitmapDecoderPlaceholder;
import com.melvavan.resdroid.images.ImageViewLoader;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** L2: the remote-resource cache and the image loader against the server stand-in. */
public class ResourceCacheTest extends HostTest {

	/**
	 * Labels on the shared server are server.baseUrl() + ISSUE + a file name.
	 */
	private static final String ISSUE = "/files/lanemondial/quotidien/1001/";

	/**
	 * JUnit creates a new instance for each test, so events starts empty in every test.
	 */
	private final List<String> events = new ArrayList<String>();
	private final CacheObserver observer = new CacheObserver() {
		@Override
		public void onCached(String label, boolean updated) {
			// In these tests, "updated" follows a download of new content, and "cached" follows an
			// answer from the stored copy, whether it was still fresh or confirmed by a 304.
			events.add((updated ? "updated " : "cached ") + label);
		}

		@Override
		public void onFetchFail(String label) {
			events.add("failed " + label);
		}
	};

	/**
	 * Counts only the GET requests for this file, out of every request the shared server recorded.
	 */
	private int gets(String path) {
		// The filter compares whole strings, so "GET " + ISSUE + "cover.png" never matches a
		// request for another file.
		return server.requests().stream().filter(r -> r.equals("GET " + ISSUE + path)).toArray().length;
	}

	private File served(String path) {
		return new File(data, "lanemondial/quotidien/1001/" + path);
	}

	/** The decoded bitmap a view shows, or null while it shows none or a placeholder. */
	private static Bitmap shown(ImageView view) {
		Drawable drawable = view.getDrawable();
		// Placeholders are BitmapDrawables too, so they are excluded here to tell a real image
		// from a stand-by one.
		return drawable instanceof BitmapDrawable && !(drawable instanceof BitmapDecoderPlaceholder)
				? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** A server of its own on this machine, answering every request with the handler. */
	private static HttpServer serve(HttpHandler handler) throws IOException {
		// Port 0 picks a free port, which callers read back through getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	private String fetch(ResourcesManger cache, String path) throws Exception {
		// The size is taken before the call, so an outcome that arrives quickly is not missed and
		// an older entry is not returned.
		final int before = events.size();
		String label = server.baseUrl() + ISSUE + path;
		cache.fetch(label, observer);
		waitFor(() -> events.size() > before);
		return events.get(before);
	}

	@Test
	public void loaderShowsFetchedImageThenCacheAnswersAndFailuresReachObserver() throws Exception {
		String cover = server.baseUrl() + ISSUE + "cover.png";
		final ImageView view = new ImageView(host.app());
		((PaperquidApplication) host.app()).getImagesLoader().load(cover, view);
		waitFor(() -> shown(view) != null);
		Bitmap bitmap = shown(view);
		assertEquals(300, bitmap.getWidth());
		assertEquals(400, bitmap.getHeight());

		// Within the app's expire time a fetch is answered from the cache, without a request.
		ResourcesManger cache = new ResourcesManger(host.app());
		// gets("cover.png") staying at 1 on the next line shows that only the loader's download
		// reached the server.
		assertEquals("cached " + cover, fetch(cache, "cover.png"));
		assertEquals(1, gets("cover.png"));
		assertArrayEquals(Files.readAllBytes(served("cover.png").toPath()),
				Files.readAllBytes(new File(cache.getCached(cover)).toPath()));

		String missing = server.baseUrl() + ISSUE + "media/missing.png";
		assertEquals("failed " + missing, fetch(cache, "media/missing.png"));
		// A failed fetch leaves nothing that getCached returns.
		assertNull(cache.getCached(missing));
	}

	@Test
	public void expiryAndConditionalRequests() throws Exception {
		ResourcesManger cache = new ResourcesManger(host.app());

		// 0: always expired, so each fetch asks again with the stored validators.
		cache.setDefaultExpireTime(CacheColumns.EXPIRE_NOW);
		String label = server.baseUrl() + ISSUE + "media/gallery1.png";
		assertEquals("updated " + label, fetch(cache, "media/gallery1.png"));
		// Under EXPIRE_NOW, getCached returns null right after the download, so the file is
		// located through CacheStorage.getLocalPath instead.
		assertNull(cache.getCached(label));
		File file = new File(new CacheStorage(host.app()).getLocalPath(label));
		// The file's time is set to 1000000 ms so that a 304 answer can be shown not to rewrite
		// the file: the time is unchanged afterwards.
		file.setLastModified(1000000L);
		assertEquals("cached " + label, fetch(cache, "media/gallery1.png"));
		// Two GETs: the first download, then the conditional request that got a 304.
		assertEquals(2, gets("media/gallery1.png"));
		assertEquals(1000000L, file.lastModified());
		assertArrayEquals(Files.readAllBytes(served("media/gallery1.png").toPath()), Files.readAllBytes(file.toPath()));

		// New content with the same Last-Modified: only If-None-Match tells it apart.
		File source = served("media/gallery1.png");
		long modified = source.lastModified();
		// gallery2's bytes are copied over gallery1 and the old modification time is restored, so
		// Last-Modified stays the same and only the content, and with it the ETag check, differs.
		Files.copy(served("media/gallery2.png").toPath(), source.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		source.setLastModified(modified);
		assertEquals("updated " + label, fetch(cache, "media/gallery1.png"));
		// The cached file now holds the new content.
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(file.toPath()));

		// -1: never expires, so the second fetch makes no request.
		cache.setDefaultExpireTime(CacheColumns.EXPIRE_NONE);
		String kept = server.baseUrl() + ISSUE + "media/gallery2.png";
		assertEquals("updated " + kept, fetch(cache, "media/gallery2.png"));
		assertEquals("cached " + kept, fetch(cache, "media/gallery2.png"));
		// Under EXPIRE_NONE, the second fetch for gallery2 sends no request, so the count stays at
		// 1.
		assertEquals(1, gets("media/gallery2.png"));
		assertNotNull(cache.getCached(kept));
	}

	@Test
	public void viewShowsItsLastLabelAndAReplacedBitmapStaysUsable() throws Exception {
		ImageViewLoader loader = ((PaperquidApplication) host.app()).getImagesLoader();
		String cover = server.baseUrl() + ISSUE + "cover.png";
		String gallery = server.baseUrl() + ISSUE + "media/gallery1.png";
		final ResourcesManger cache = new ResourcesManger(host.app());
		// EXPIRE_NONE keeps the cover fetched on the next line fresh, so the loader can answer it
		// from the cache.
		cache.setDefaultExpireTime(CacheColumns.EXPIRE_NONE);
		fetch(cache, "cover.png");

		// A view asked for an image still to fetch, then for a cached one, shows the cached one.
		final ImageView view = new ImageView(host.app());
		loader.load(gallery, view);
		// The same view is asked for a second label before the first download has finished.
		loader.load(cover, view);
		// Waits until the gallery download ends, so that its late result has had its chance to
		// reach the view.
		waitFor(() -> cache.getCached(gallery) != null);
		final CountDownLatch decoded = new CountDownLatch(1);
		// The serial executor runs tasks in the order they were submitted, so this countdown fires
		// only after every task queued on it earlier.
		AsyncTask.SERIAL_EXECUTOR.execute(decoded::countDown);
		assertTrue(decoded.await(20, TimeUnit.SECONDS));
		// Delivers the results that background work posted to the main thread.
		host.idle();
		// A width of 300 is the cover's width, as the first test measured, so the view shows the
		// label it was asked for last, not the gallery image.
		assertEquals(300, shown(view).getWidth());

		// A second view decodes the image anew at its own size; the first view's bitmap still draws.
		final ImageView first = new ImageView(host.app());
		loader.load(gallery, first);
		waitFor(() -> shown(first) != null);
		final Bitmap replaced = shown(first);
		final ImageView second = new ImageView(host.app());
		loader.load(gallery, second);
		// Waits until the second view gets a bitmap of its own, distinct from the first view's.
		waitFor(() -> shown(second) != null && shown(second) != replaced);
		assertFalse(replaced.isRecycled());
	}

	/** A body that breaks off keeps the cached file; a cached file that is gone is fetched whole. */
	@Test
	public void brokenBodyKeepsTheFileAndALostFileIsFetchedAgain() throws Exception {
		// The list is synchronized because the handler runs on the server's thread.
		final List<String> seen = java.util.Collections.synchronizedList(new ArrayList<String>());
		HttpServer plain = serve(ex -> {
			String match = ex.getRequestHeaders().getFirst("If-None-Match");
			// String.valueOf turns a missing header into the string "null".
			seen.add(String.valueOf(match));
			ex.getResponseHeaders().set("ETag", "\"v1\"");
			// The second request always gets a cut-off body, whatever validator it carries.
			if (seen.size() == 2) {
				// Ten bytes announced, two sent, then the connection ends.
				ex.sendResponseHeaders(200, 10);
				ex.getResponseBody().write(new byte[] { 9, 9 });
			} else if ("\"v1\"".equals(match)) {
				// A 304 only answers a request that carries the "v1" ETag.
				ex.sendResponseHeaders(304, -1);
			} else {
				ex.sendResponseHeaders(200, 3);
				ex.getResponseBody().write(new byte[] { 1, 2, 3 });
			}
			ex.close();
		});
		try {
			ResourcesManger cache = new ResourcesManger(host.app());
			cache.setDefaultExpireTime(CacheColumns.EXPIRE_NOW);
			final String label = "http://127.0.0.1:" + plain.getAddress().getPort() + "/plain.bin";
			File file = new File(new CacheStorage(host.app()).getLocalPath(label));
			// Trace: fetch 1 has no validator and gets 200 with {1,2,3}, giving "updated"; fetch 2
			// gets the cut-off body, giving "failed", and the old file stays; fetch 3 again
			// carries no validator and gets 200, giving "updated". After each fetch the file holds
			// {1,2,3}.
			for (String expected : new String[] { "updated", "failed", "updated" }) {
				final int before = events.size();
				cache.fetch(label, observer);
				waitFor(() -> events.size() > before);
				assertEquals(expected + " " + label, events.get(before));
				assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
			}
			// Deleting the file makes the next fetch download the whole body again.
			assertTrue(file.delete());
			cache.fetch(label, observer);
			waitFor(() -> events.size() == 4);
			assertEquals("updated " + label, events.get(3));
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
			// Only the second request carried If-None-Match: after the failed fetch and after the
			// deletion, the cache asked without validators.
			assertEquals(Arrays.asList("null", "\"v1\"", "null", "null"), seen);
		} finally {
			plain.stop(0);
		}
	}

	/** A fetch that ends while the cache shuts down (low memory): its result is dropped, not a crash. */
	@Test
	public void shutdownDuringAFetchDropsItsResult() throws Exception {
		final CountDownLatch asked = new CountDownLatch(1);
		HttpServer slow = serve(ex -> {
			// Counting down when the request arrives lets the test shut the cache down while that
			// fetch is still in progress.
			asked.countDown();
			try {
				// The 300 ms pause keeps the reply outstanding while shutdown() runs.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, 3);
			ex.getResponseBody().write(new byte[] { 1, 2, 3 });
			ex.close();
		});
		try {
			ResourcesManger cache = new ResourcesManger(host.app());
			cache.fetch("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.bin", observer);
			waitFor(() -> asked.getCount() == 0);
			cache.shutdown();
			host.idle();
			// The reply that arrives after shutdown produces no observer call at all.
			assertTrue(events.isEmpty());
		} finally {
			slow.stop(0);
		}
	}

	/** A server that sends Last-Modified and no ETag: the refetch carries If-Modified-Since. */
	@Test
	public void ifModifiedSinceIsSentWithoutETag() throws Exception {
		final String date = "Fri, 01 Mar 2024 06:00:00 GMT";
		final List<String> seen = java.util.Collections.synchronizedList(new ArrayList<String>());
		HttpServer plain = serve(ex -> {
			String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
			seen.add(since + " " + ex.getRequestHeaders().getFirst("If-None-Match"));
			ex.getResponseHeaders().set("Last-Modified", date);
			// A 304 only answers a request that echoes the exact Last-Modified date back.
			if (date.equals(since)) {
				ex.sendResponseHeaders(304, -1);
			} else {
				ex.sendResponseHeaders(200, 3);
				ex.getResponseBody().write(new byte[] { 1, 2, 3 });
			}
			ex.close();
		});
		try {
			ResourcesManger cache = new ResourcesManger(host.app());
			final String label = "http://127.0.0.1:" + plain.getAddress().getPort() + "/plain.bin";
			cache.fetch(label, observer);
			waitFor(() -> events.size() == 1);
			cache.fetch(label, observer);
			waitFor(() -> events.size() == 2);
			assertEquals(Arrays.asList("updated " + label, "cached " + label), events);
			// The first request carried no validators ("null null"). The second carried
			// If-Modified-Since and still no If-None-Match, since the server never sent an ETag.
			assertEquals(Arrays.asList("null null", date + " null"), seen);
		} finally {
			plain.stop(0);
		}
	}
}
