package com.melvavan.resdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.HostTest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.PaperquidApplication;
import com.melvavan.resdroid.core.CacheColumns;
import com.melvavan.resdroid.core.CacheObserver;
import com.melvavan.resdroid.core.CacheStorage;
import com.melvavan.resdroid.core.ResourcesManger;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** L2: the remote-resource cache and the image loader against the server stand-in. */
public class ResourceCacheTest extends HostTest {

	private static final String ISSUE = "/files/lanemondial/quotidien/1001/";

	private final List<String> events = new ArrayList<String>();
	private final CacheObserver observer = new CacheObserver() {
		@Override
		public void onCached(String label, boolean updated) {
			events.add((updated ? "updated " : "cached ") + label);
		}

		@Override
		public void onFetchFail(String label) {
			events.add("failed " + label);
		}
	};

	private int gets(String path) {
		return server.requests().stream().filter(r -> r.equals("GET " + ISSUE + path)).toArray().length;
	}

	private File served(String path) {
		return new File(data, "lanemondial/quotidien/1001/" + path);
	}

	private String fetch(ResourcesManger cache, String path) throws Exception {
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
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(300, bitmap.getWidth());
		assertEquals(400, bitmap.getHeight());

		// Within the app's expire time a fetch is answered from the cache, without a request.
		ResourcesManger cache = new ResourcesManger(host.app());
		assertEquals("cached " + cover, fetch(cache, "cover.png"));
		assertEquals(1, gets("cover.png"));
		assertArrayEquals(Files.readAllBytes(served("cover.png").toPath()),
				Files.readAllBytes(new File(cache.getCached(cover)).toPath()));

		String missing = server.baseUrl() + ISSUE + "media/missing.png";
		assertEquals("failed " + missing, fetch(cache, "media/missing.png"));
		assertNull(cache.getCached(missing));
	}

	@Test
	public void expiryAndConditionalRequests() throws Exception {
		ResourcesManger cache = new ResourcesManger(host.app());

		// 0: always expired, so each fetch asks again with the stored validators.
		cache.setDefaultExpireTime(CacheColumns.EXPIRE_NOW);
		String label = server.baseUrl() + ISSUE + "media/gallery1.png";
		assertEquals("updated " + label, fetch(cache, "media/gallery1.png"));
		assertNull(cache.getCached(label));
		File file = new File(new CacheStorage(host.app()).getLocalPath(label));
		file.setLastModified(1000000L);
		assertEquals("cached " + label, fetch(cache, "media/gallery1.png"));
		assertEquals(2, gets("media/gallery1.png"));
		assertEquals(1000000L, file.lastModified());
		assertArrayEquals(Files.readAllBytes(served("media/gallery1.png").toPath()), Files.readAllBytes(file.toPath()));

		// New content with the same Last-Modified: only If-None-Match tells it apart.
		File source = served("media/gallery1.png");
		long modified = source.lastModified();
		Files.copy(served("media/gallery2.png").toPath(), source.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		source.setLastModified(modified);
		assertEquals("updated " + label, fetch(cache, "media/gallery1.png"));
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(file.toPath()));

		// -1: never expires, so the second fetch makes no request.
		cache.setDefaultExpireTime(CacheColumns.EXPIRE_NONE);
		String kept = server.baseUrl() + ISSUE + "media/gallery2.png";
		assertEquals("updated " + kept, fetch(cache, "media/gallery2.png"));
		assertEquals("cached " + kept, fetch(cache, "media/gallery2.png"));
		assertEquals(1, gets("media/gallery2.png"));
		assertNotNull(cache.getCached(kept));
	}

	/** A server that sends Last-Modified and no ETag: the refetch carries If-Modified-Since. */
	@Test
	public void ifModifiedSinceIsSentWithoutETag() throws Exception {
		final String date = "Fri, 01 Mar 2024 06:00:00 GMT";
		final List<String> seen = java.util.Collections.synchronizedList(new ArrayList<String>());
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", ex -> {
			String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
			seen.add(since + " " + ex.getRequestHeaders().getFirst("If-None-Match"));
			ex.getResponseHeaders().set("Last-Modified", date);
			if (date.equals(since)) {
				ex.sendResponseHeaders(304, -1);
			} else {
				ex.sendResponseHeaders(200, 3);
				ex.getResponseBody().write(new byte[] { 1, 2, 3 });
			}
			ex.close();
		});
		plain.start();
		try {
			ResourcesManger cache = new ResourcesManger(host.app());
			final String label = "http://127.0.0.1:" + plain.getAddress().getPort() + "/plain.bin";
			cache.fetch(label, observer);
			waitFor(() -> events.size() == 1);
			cache.fetch(label, observer);
			waitFor(() -> events.size() == 2);
			assertEquals(Arrays.asList("updated " + label, "cached " + label), events);
			assertEquals(Arrays.asList("null null", date + " null"), seen);
		} finally {
			plain.stop(0);
		}
	}
}
