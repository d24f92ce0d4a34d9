/*
 * Shows the splash layout while a shelf update runs, then opens ShelfActivity after the
 * splash_timeout delay. On first creation it starts the update through
 * DocumentBrowserServiceHelper and posts two messages to a handler: a connectivity check right
 * away and the proceed step after the timeout. The check sets a static flag when the device is
 * offline and the issues table has no rows, and proceed then shows a first-start offline toast.
 * Saved state marks the messages as already posted, so a recreated activity does not post them
 * again.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.splash;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.ShelfActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserServiceHelper;

public class SplashScreenActivity extends FragmentActivity {
	private static final String TAG = "melvavan-" + SplashScreenActivity.class.getSimpleName();
	private static final String BUNDLE_TIMEOUT_SCHEDULED = "splashTimeoutScheduled";
	private static final int WHAT_PROCEED = BUNDLE_TIMEOUT_SCHEDULED.hashCode();
	private static final int WHAT_CHECKONLINE = "splashCheckOnline".hashCode();
	
	private boolean scheduled;
	/**
	 * Static, so it is shared across instances: once any splash finishes, a pending proceed does
	 * nothing until a new onCreate resets it.
	 */
	private static boolean finished = false;
	/**
	 * Also static, so it keeps its last value until checkOnline sets it again.
	 */
	private static boolean offlineToast = false;
	private DocumentBrowserServiceHelper serviceHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// A saved bundle means an earlier instance already posted the messages, because
		// onSaveInstanceState always writes true.
		scheduled = (savedInstanceState != null) && savedInstanceState.getBoolean(BUNDLE_TIMEOUT_SCHEDULED, false);
		
		if (!scheduled) {
			// start the shelf update
			serviceHelper = new DocumentBrowserServiceHelper(this);
			serviceHelper.updateShelf();
			
			finished = false;
			
			Handler timeout = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					boolean processed = true;
					if (msg.what == WHAT_PROCEED) {
						proceed();
					} else if (msg.what == WHAT_CHECKONLINE) {
						checkOnline();
					} else {
						processed = false;
					}	
					return processed;
				}
			});
			
			// Both messages go to the same handler and the check is queued first, so offlineToast
			// is set before proceed reads it, even with a zero timeout.
			timeout.sendEmptyMessage(WHAT_CHECKONLINE); // first (almost) immediately
			timeout.sendEmptyMessageDelayed(WHAT_PROCEED, getResources().getInteger(R.integer.splash_timeout));
			
			scheduled = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (serviceHelper != null) {
			serviceHelper.close();
		}
		serviceHelper = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_TIMEOUT_SCHEDULED, true);
	}

	@Override
	public void finish() {
		super.finish();
		finished = true;
	}

	private void proceed() {
		// The isFinishing check and the static flag stop proceed from launching the shelf again
		// once this splash has already been finished.
		if (!isFinishing() && !finished) {
			Intent intent = new Intent(this, ShelfActivity.class);
			intent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
			startActivity(intent);

			if (offlineToast) {
				Toast.makeText(this, R.string.str_user_splash_first_start_offline_toast, Toast.LENGTH_LONG).show();
			}

			finish();
		}
	}

	private void checkOnline() {
		if (!serviceHelper.isOnline()) {
			// count stays -1 if the query throws, and a null cursor's NullPointerException is
			// caught too, so a failed query never triggers the toast.
			int count = -1;
			try {
				Cursor c = getContentResolver().query(IssueColumn.CONTENT_URI,
						new String[] { "_id" }, null, null, null);
				count = c.getCount();
				c.close();
			} catch (RuntimeException e) {
				Log.w(TAG, "Error getting the issues count at startup", e);
			}
			// For example, offline with 0 issue rows sets the flag, while offline with 5 rows or a
			// failed query clears it. When online, the flag keeps its previous value.
			offlineToast = count == 0;
		}
	}
}
