package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.ShelfActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.splash.SplashScreenActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AndroidHost;
import stubs.host.StartApp;
import stubs.server.PublisherServer;

/** J1: the launcher shows the splash, submits the shelf update and opens the shelf. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AndroidHost host;
	private PublisherServer server;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		server = StartApp.startServer(host, new File("stubs/data"));
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	@Test
	public void launcherShowsSplashThenShelf() throws Exception {
		Activity splash = host.launch();
		assertTrue(splash instanceof SplashScreenActivity);
		host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return issues() == 3;
			}
		}, 20000);
		assertEquals(SplashScreenActivity.class, host.top().getClass());
		host.advance(host.app().getResources().getInteger(R.integer.splash_timeout));
		assertEquals(ShelfActivity.class, host.top().getClass());
		assertTrue(splash.isDestroyed());
	}

	private int issues() {
		Cursor c = host.app().getContentResolver().query(IssueColumn.CONTENT_URI, new String[] { "_id" }, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
