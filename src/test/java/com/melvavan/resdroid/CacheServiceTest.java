/*
 * Checks CacheService through CacheHelper. fetch() records a start intent; the test hands that
 * intent to a GalleryCacheService built with Robolectric, and the helper's listener receives the
 * label and the local path of the cached copy. The tests cover a first download, a repeat inside
 * the expire time that is answered without a new server request, a missing resource that never
 * reaches the listener but still stops the service, and a start with a null intent. In each case
 * the service is expected to stop itself.
 */
package com.melvavan.resdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.HostTest;
import com.melvavan.resdroid.service.CacheHelper;
import com.melvavan.resdroid.service.CacheService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** L3: a caller's CacheService fetches a resource by label and broadcasts its local path. */
public class CacheServiceTest extends HostTest {

	/** The caller's part: expire time and the package the results go to. */
	public static class GalleryCacheService extends CacheService {
		@Override
		protected long getDefaultExpireTime() {
			// 60 * 1000 = 60000. The repeat fetch in the first test comes well inside this window.
			return 60 * 1000;
		}

		@Override
		protected String getApplicationPackage() {
			// Returns the service's own package, so results go to the app that started it.
			return getPackageName();
		}
	}

	@Test
	public void helperFetchBroadcastsCachedPath() throws Exception {
		final List<String> results = new ArrayList<String>();
		CacheHelper helper = new CacheHelper(host.app());
		// The label and the path are joined with a space and split again below, which only works
		// because neither contains a space.
		helper.setOnCacheStatusChangeListener((label, localPath) -> results.add(label + " " + localPath));
		String label = server.baseUrl() + "/files/lanemondial/quotidien/1001/media/gallery2.png";
		helper.fetch(label);

		// Robolectric records the start request instead of running the service. The test takes the
		// intent and starts the service itself with start id 1.
		Intent fetch = shadowOf(host.app()).getNextStartedService();
		assertEquals(CacheService.ACTION_RESOURCE_FETCH, fetch.getAction());
		assertEquals(host.app().getPackageName(), fetch.getPackage());
		ServiceController<GalleryCacheService> service = Robolectric.buildService(GalleryCacheService.class, fetch)
				.create().startCommand(0, 1);
		waitFor(() -> results.size() == 1);

		String[] result = results.get(0).split(" ");
		assertEquals(label, result[0]);
		assertArrayEquals(Files.readAllBytes(new File(data, "lanemondial/quotidien/1001/media/gallery2.png").toPath()),
				Files.readAllBytes(new File(result[1]).toPath()));
		// After the first result has been delivered, the service has stopped itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// A second request within the expire time is answered from the cache at once.
		service.withIntent(fetch).startCommand(0, 2);
		host.idle();
		assertEquals(2, results.size());
		assertEquals(results.get(0), results.get(1));
		// The server saw a single request, so the second answer came from the cache.
		assertEquals(1, server.requests().size());
		helper.close();
		service.destroy();
	}

	@Test
	public void failedFetchReleasesItsStartIdAndStops() throws Exception {
		final List<String> results = new ArrayList<String>();
		CacheHelper helper = new CacheHelper(host.app());
		helper.setOnCacheStatusChangeListener((label, localPath) -> results.add(label));
		helper.fetch(server.baseUrl() + "/files/lanemondial/quotidien/1001/media/missing.png");

		final ServiceController<GalleryCacheService> service = Robolectric.buildService(GalleryCacheService.class,
				shadowOf(host.app()).getNextStartedService()).create().startCommand(0, 1);
		// A missing resource still ends with the service stopping itself, and the listener is
		// never called.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertTrue(results.isEmpty());
		helper.close();
		service.destroy();
	}

	@Test
	public void stickyRestartWithoutIntentStops() {
		ServiceController<GalleryCacheService> service = Robolectric.buildService(GalleryCacheService.class).create();
		// A null intent, as on a sticky restart, leaves nothing to fetch, so the service has to
		// stop itself at once.
		service.get().onStartCommand(null, 0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}
}
