package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.ShelfActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.splash.SplashScreenActivity;

import java.util.concurrent.Callable;

import org.junit.Test;

/** J1: the launcher shows the splash, submits the shelf update and opens the shelf. */
public class StartTest extends HostTest {

	@Test
	public void launcherShowsSplashThenShelf() throws Exception {
		Activity splash = host.launch();
		assertTrue(splash instanceof SplashScreenActivity);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return count(null) == 3;
			}
		});
		assertEquals(SplashScreenActivity.class, host.top().getClass());
		host.advance(host.app().getResources().getInteger(R.integer.splash_timeout));
		assertEquals(ShelfActivity.class, host.top().getClass());
		assertTrue(splash.isDestroyed());
	}
}
