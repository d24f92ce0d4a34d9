package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserServiceHelper;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.ActivitiesTransitions;

/**
 * This base activity will use {@link DocumentBrowserServiceHelper}.
 * To be used in activities who may use the services from the {@link DocumentBrowserServiceHelper}.
 *
 */
public abstract class IssuesFragmentActivity extends FragmentActivity 
												implements IssuesFilterSelector.FilterSelectorInformation {

	protected DocumentBrowserServiceHelper serviceHelper;
	private DocumentBrowserUpdateReceiver documentBrowserUpdateReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		serviceHelper = new DocumentBrowserServiceHelper(this);
		
		//register broadcast receiver
		documentBrowserUpdateReceiver = new DocumentBrowserUpdateReceiver();
		// ACTION_TIME_TICK is broadcast once a minute, so the receiver fires on that schedule for
		// as long as the activity exists.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		registerReceiver(documentBrowserUpdateReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//unregister broadcast receiver
		unregisterReceiver(documentBrowserUpdateReceiver);
		documentBrowserUpdateReceiver = null;
		
		// Close connection made by service helper.
		if (serviceHelper != null) {
			serviceHelper.close();
		}
		serviceHelper = null;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Applies the fade when an existing instance is brought back with a new intent.
		ActivitiesTransitions.overridePendingTransitionFade(this);
	}
	
	/**
	 * Applies the fade transition when finishing, unless this activity is the root of its task.
	 */
	@Override
	public void finish() {
		super.finish();
		// overridePendingTransition only takes effect right after finish(), so it must follow
		// super.finish(). A task root keeps the default exit animation.
		if (!isTaskRoot()) {
			ActivitiesTransitions.overridePendingTransitionFade(this);
		}
	}
}
