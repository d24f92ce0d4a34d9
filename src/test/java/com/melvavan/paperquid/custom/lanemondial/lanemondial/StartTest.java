/*
 * Starts the app through the host and follows it from the splash screen to the shelf. In the first
 * test the splash stays on top until the clock moves by the splash_timeout resource, and then
 * gives way to the shelf. In the second, the active network is removed before launch, and the
 * shelf must still open with the offline first-start toast while count(null) stays at 0. The last
 * test calls onLowMemory and then checks that the application's images loader still fetches a
 * cover into a view. Each test uses the host, server and waitFor it inherits.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.ShelfActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.splash.SplashScreenActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * J1: the launcher shows the splash, submits the shelf update and opens the shelf; offline with
 * no issue stored, the shelf opens with a toast; after a low-memory signal the app still loads images.
 */
public class StartTest extends HostTest {

	@Test
	public void launcherShowsSplashThenShelf() throws Exception {
		// The reference is kept so that the final assertion can check that this splash instance
		// was destroyed once the shelf replaced it.
		Activity splash = host.launch();
		assertTrue(splash instanceof SplashScreenActivity);
		// Waits until count(null) reports 3, while the splash is still the top activity.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(null) == 3;
			}
		});
		assertEquals(SplashScreenActivity.class, host.top().getClass());
		// Moves the clock by the app's own splash_timeout value, so the test follows any change to
		// that resource.
		host.advance(host.app().getResources().getInteger(R.integer.splash_timeout));
		assertEquals(ShelfActivity.class, host.top().getClass());
		assertTrue(splash.isDestroyed());
	}

	@Test
	public void offlineFirstStartOpensShelfWithToast() throws Exception {
		// With no active network info, the connectivity manager reports no connection before the
		// app starts.
		shadowOf((ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.launch();
		host.advance(host.app().getResources().getInteger(R.integer.splash_timeout));
		assertEquals(ShelfActivity.class, host.top().getClass());
		// Offline, count(null) stays at 0, where the online test waited for 3.
		assertEquals(0, count(null));
		assertEquals(host.app().getString(R.string.str_user_splash_first_start_offline_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void imagesStillLoadAfterLowMemory() throws Exception {
		PaperquidApplication app = (PaperquidApplication) host.app();
		// Low memory is signalled before the loader is fetched, so the loader must still work
		// afterwards.
		app.onLowMemory();
		final ImageView view = new ImageView(app);
		app.getImagesLoader().load(server.baseUrl() + "/files/lanemondial/quotidien/1001/cover.png", view);
		// A BitmapDrawable with a non-null bitmap means the download and the decode both finished.
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
	}
}
