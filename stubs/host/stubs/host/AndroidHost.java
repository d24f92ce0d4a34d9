/*
 * Plays Android's part for the app under Robolectric: Robolectric records the activities and
 * services the app asks for; this host starts them, keeps the activity stack, hands PaymentService
 * its binder, delivers activity results and idles the main looper while background threads work.
 * Intents no component of the app answers (browser, dialer, share chooser, video player) are kept
 * as the result of the job that sent them. While the main thread works through its queue, the
 * device's clock runs on, frame by frame, as a device's does.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.splash.SplashScreenActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserService;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.services.PaymentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

public class AndroidHost {

	private static final String PACKAGE = "com.melvavan.paperquid.custom.lanemondial.lanemondial";
	private static final long FRAME_MILLIS = 16;

	private final Application app;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<ActivityController<? extends Activity>, Integer>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private final List<Intent> otherApps = new ArrayList<Intent>();
	/** When the main thread began working through its queue (System.nanoTime), or 0 when it is not. */
	private volatile long busySince;
	/**
	 * Robolectric's clock moves only when the host moves it. The app's animations loop in the
	 * background on the clock and post to the main thread on every pass, so the main thread's
	 * queue would never empty: while the main thread has been busy longer than a frame, this
	 * thread moves the clock on a frame.
	 */
	private final Thread frames = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				while (true) {
					Thread.sleep(FRAME_MILLIS);
					long since = busySince;
					if (since != 0 && System.nanoTime() - since > FRAME_MILLIS * 1000000L) {
						ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MILLIS));
					}
				}
			} catch (InterruptedException e) {
				// The host is shut down.
			}
		}
	}, "host-frames");

	/**
	 * A new process: the app's process-wide update throttle starts afresh, and PaymentService
	 * is bound on demand.
	 */
	public AndroidHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A device's shared storage is mounted; Robolectric reports it removed by default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		lastUpdate().setLong(null, 0L);
		ServiceController<PaymentService> payment = Robolectric.buildService(PaymentService.class).create();
		services.put(PaymentService.class, payment);
		IBinder binder = payment.get().onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PaymentService.class), binder);
		frames.setDaemon(true);
		frames.start();
	}

	public Application app() {
		return app;
	}

	/** Starts the launcher activity, as a tap on the app's icon does. */
	public SplashScreenActivity launch() {
		return (SplashScreenActivity) start(new Intent(Intent.ACTION_MAIN).setClass(app, SplashScreenActivity.class), -1);
	}

	/** Starts an activity of the app with the given intent and returns it. */
	public Activity start(Intent intent) {
		return start(intent, -1);
	}

	/** The activity on top of the stack. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The intents sent to other apps, oldest first. */
	public List<Intent> otherApps() {
		return otherApps;
	}

	/** The running instance of a started service, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		return controller == null ? null : (T) controller.get();
	}

	/**
	 * Runs what is pending on the main thread, then carries out the services and activities the
	 * app asked for, until nothing is left.
	 */
	public void idle() {
		boolean again = true;
		while (again) {
			busy(shadowOf(Looper.getMainLooper())::idle);
			again = startServices() | startActivities() | finishActivities();
		}
	}

	/**
	 * Idles until the condition holds, letting background threads work; fails after the timeout.
	 */
	public void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.nanoTime() + timeoutMillis * 1000000L;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Lets the main thread's clock run, as the time passes on a device. The app's update throttle
	 * reads the wall clock, which Robolectric leaves at its real pace: its last-update time is
	 * moved back as much.
	 */
	public void advance(long millis) {
		try {
			Field last = lastUpdate();
			last.setLong(null, last.getLong(null) - millis);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		busy(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)));
		idle();
	}

	/**
	 * Turns the device: the configuration takes the qualifiers (e.g. "+land") and the top activity
	 * gets the change, handled by itself when its manifest declares configChanges, else recreated.
	 */
	public void rotate(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		stack.get(stack.size() - 1).configurationChange();
		idle();
	}

	/** The app's process-wide time of its last shelf update. */
	private static Field lastUpdate() throws ReflectiveOperationException {
		Field last = DocumentBrowserService.class.getDeclaredField("lastUpdateTimestamp");
		last.setAccessible(true);
		return last;
	}

	/** Runs the main thread's queue while the clock may move on. */
	private void busy(Runnable work) {
		busySince = System.nanoTime();
		try {
			work.run();
		} finally {
			busySince = 0;
		}
	}

	/** Destroys what runs, as when the process ends. */
	public void shutdown() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).pause().stop().destroy();
		}
		stack.clear();
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		busy(shadowOf(Looper.getMainLooper())::idle);
		frames.interrupt();
	}

	private Activity start(Intent intent, int requestCode) {
		Class<? extends Activity> type = activityClass(intent);
		if (type == null) {
			otherApps.add(intent);
			return null;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			for (ActivityController<? extends Activity> controller : stack) {
				if (controller.get().getClass() == type) {
					pauseTop();
					stack.remove(controller);
					stack.add(controller);
					controller.newIntent(intent).restart().resume();
					return controller.get();
				}
			}
		}
		pauseTop();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		if (requestCode >= 0) {
			requestCodes.put(controller, requestCode);
		}
		controller.setup();
		return controller.get();
	}

	private void pauseTop() {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		try {
			if (intent.getComponent() != null) {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			}
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null || !PACKAGE.equals(info.activityInfo.packageName)) {
				return null;
			}
			return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private boolean startActivities() {
		ShadowApplication shadow = shadowOf(app);
		boolean started = false;
		Intent intent;
		while ((intent = shadow.getNextStartedActivity()) != null) {
			int requestCode = -1;
			Activity top = top();
			if (top != null) {
				ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent == intent) {
					shadowOf(top).getNextStartedActivityForResult();
					requestCode = forResult.requestCode;
				}
			}
			start(intent, requestCode);
			started = true;
		}
		return started;
	}

	private boolean finishActivities() {
		boolean finished = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (!controller.get().isFinishing()) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			controller.pause().stop().destroy();
			Integer requestCode = requestCodes.remove(controller);
			if (wasTop && !stack.isEmpty()) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				if (requestCode != null) {
					ShadowActivity child = shadowOf(controller.get());
					shadowOf(below.get()).callOnActivityResult(requestCode, child.getResultCode(), child.getResultIntent());
				}
				below.restart().resume();
			}
			finished = true;
		}
		return finished;
	}

	@SuppressWarnings("unchecked")
	private boolean startServices() {
		ShadowApplication shadow = shadowOf(app);
		boolean started = false;
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				continue;
			}
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
				ServiceController<? extends Service> controller = services.get(type);
				if (controller == null) {
					controller = Robolectric.buildService(type, intent).create();
					services.put(type, controller);
				}
				controller.withIntent(intent).startCommand(0, nextStartId++);
				started = true;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return started;
	}

	private int nextStartId = 1;

	/** Draws the activity's window into a PNG file, as a screenshot. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
