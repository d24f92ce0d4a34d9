package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import android.database.Cursor;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AndroidHost;
import stubs.host.StartApp;
import stubs.server.PublisherServer;

/**
 * The app in its host with the publisher's server stand-in serving a copy of the sample data,
 * which a test may change.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	protected AndroidHost host;
	protected PublisherServer server;
	protected File data;

	@Before
	public void startHost() throws Exception {
		data = temp.newFolder("data");
		copy(new File("stubs/data").toPath(), data.toPath());
		host = new AndroidHost();
		server = StartApp.startServer(host, data);
	}

	@After
	public void stopHost() {
		try {
			host.shutdown();
		} finally {
			server.stop();
		}
	}

	/** Idles the host until the condition holds, 20 s at most. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		host.waitFor(condition, 20000);
	}

	/** The issues table's rows matching the selection. */
	protected Cursor issues(String selection, String... args) {
		return host.app().getContentResolver().query(IssueColumn.CONTENT_URI, null, selection, args, null);
	}

	/** How many issues rows match the selection. */
	protected int count(String selection, String... args) {
		Cursor c = issues(selection, args);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static void copy(final Path from, final Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}
}
