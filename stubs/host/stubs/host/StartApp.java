/*
 * The app's start in its host: the publisher's server stand-in on this machine with its sample
 * data, then the launcher activity, the splash, the shelf the app opens, the shelf under each of
 * its filters, the store, a free issue's info and its download, and the reader with a single
 * page, a double page and the thumbnails. It prints what each screen shows and leaves a PNG of
 * it under target/screens/.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.host;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager.IssuePagerActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		AndroidHost host = new AndroidHost();
		PublisherServer server = startServer(host, new File("stubs/data"));
		try {
			Activity splash = host.launch();
			show("splash", splash);
			host.advance(host.app().getResources().getInteger(R.integer.splash_timeout));
			final Activity shelf = host.top();
			host.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return rows(shelf) > 0;
				}
			}, 20000);
			show("shelf", shelf);

			// each shelf filter re-queries the list
			AdapterView<?> filters = (AdapterView<?>) shelf.findViewById(R.id.fragment_filter_selector_list);
			for (int i = 0; i < filters.getCount(); i++) {
				String label = ((TextView) filters.getChildAt(i)).getText().toString();
				filters.performItemClick(filters.getChildAt(i), i, i);
				waitShown(host, shelf);
				show("shelf-" + label.toLowerCase(java.util.Locale.ROOT), shelf);
			}

			// the store, from the header: the priced issues not bought
			shelf.findViewById(R.id.selector_store).performClick();
			host.idle();
			final Activity store = host.top();
			waitShown(host, store);
			show("store", store);

			// back to the shelf: a free issue's info, its download, then the reader
			store.findViewById(R.id.selector_shelf).performClick();
			host.idle();
			filters.performItemClick(filters.getChildAt(0), 0, 0);
			waitShown(host, shelf);
			AdapterView<?> list = (AdapterView<?>) shelf.findViewById(R.id.fragment_shelf_list);
			list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
			host.idle();
			final Activity info = host.top();
			final Button button = (Button) info.findViewById(R.id.issue_info_btn);
			host.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return button.isEnabled();
				}
			}, 20000);
			show("info", info);
			button.performClick();
			final String read = host.app().getString(R.string.str_user_issue_btn_read);
			host.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return read.contentEquals(button.getText());
				}
			}, 60000);
			show("info-downloaded", info);
			button.performClick();
			host.idle();
			IssuePagerActivity pager = (IssuePagerActivity) host.top();
			((ViewPager) pager.findViewById(R.id.issue_pager_view)).setCurrentItem(1);
			host.advance(1000);
			show("pager-single", pager);
			host.rotate("+land");
			host.advance(1000);
			show("pager-double", pager);
			host.rotate("+port");
			pager.showThumbnails(false);
			host.idle();
			host.advance(1000);
			show("thumbnails", host.top());
		} finally {
			host.shutdown();
			server.stop();
		}
	}

	/** Starts the server stand-in where the app's services_host points, with the app's token. */
	public static PublisherServer startServer(AndroidHost host, File data) throws Exception {
		Uri services = Uri.parse(host.app().getString(R.string.services_host));
		PublisherServer server = new PublisherServer(data, services.getPort(),
				host.app().getString(R.string.services_authorization_token));
		server.start();
		return server;
	}

	/** Waits until the activity's issues list has loaded and its fades have ended. */
	private static void waitShown(AndroidHost host, final Activity activity) throws Exception {
		host.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.findViewById(R.id.fragment_shelf_list_container).getVisibility() == View.VISIBLE;
			}
		}, 20000);
		host.advance(1000);
	}

	private static int rows(Activity activity) {
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.fragment_shelf_list);
		return list == null ? 0 : list.getChildCount();
	}

	private static void show(String name, Activity activity) throws Exception {
		System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView(), "  ");
		File file = new File(SCREENS, name + ".png");
		AndroidHost.screenshot(activity, file);
		System.out.println("   screenshot: " + file);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
