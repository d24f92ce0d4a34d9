/*
 * Loads an info page, whose URL comes from a string resource, into a WebView with JavaScript
 * disabled, and shows a modal spinner dialog while pages load. The shelf WebView clients report
 * page start and finish through the listener methods, which create and dismiss the one spinner
 * kept in spinnerDialog. The back key walks the WebView history before leaving the activity, and
 * that history is saved so onCreate can restore it. The options menu brings the shelf or store
 * activity to the front with a fade transition.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.ActivitiesTransitions;

public class InfoActivity extends FragmentActivity implements ShelfWebviewContainerListener {
	
	private final static String TAG = "app-"+InfoActivity.class.getSimpleName();
	
	private WebView webview;
	/**
	 * Holds at most one spinner at a time; it is null whenever no spinner is showing.
	 */
	private Dialog spinnerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_info);
		
		webview = (WebView)findViewById(R.id.info_section_webview);
		webview.getSettings().setJavaScriptEnabled(false);
    	webview.setInitialScale(1);
    	webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    	// Both clients get this activity as their context and as the listener whose pageStarted
    	// and pageLoaded calls drive the spinner.
    	webview.setWebChromeClient(new ShelfWebChromeClient(this, this));
    	webview.setWebViewClient(new ShelfWebViewClient(this, this));
		
    	String url = getResources().getString(R.string.app_info_section_index);
    	Log.d(TAG, "opening URL: "+url);
    	
    	// On recreation the saved back/forward history and page are restored; the index page is
    	// loaded only when there is no saved state to restore.
    	if( savedInstanceState == null || webview.restoreState(savedInstanceState) == null ) {
    		webview.loadUrl(url);
    	}
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here means a stopped activity keeps no spinner dialog, even if a page load
		// was still running.
		removeSpinner();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Applies the fade when an existing instance is reused, for example when the menu reorders
		// it to the front.
		ActivitiesTransitions.overridePendingTransitionFade(this);
	}
	
	@Override
	public void finish() {
		super.finish();
		// The fade is used only when another activity remains below this one in the task.
		if( !isTaskRoot() ) {
			ActivitiesTransitions.overridePendingTransitionFade(this);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if( webview != null ) {
			// Storing the WebView history here is what lets restoreState in onCreate return a
			// non-null result after recreation.
			webview.saveState(outState);
		}
	}
	
	private void showSpinner() {
    	// A second pageStarted before pageLoaded, as with a redirect, replaces the old dialog
    	// instead of stacking another one.
    	if(spinnerDialog != null) {
    		removeSpinner();
    	}
		Log.d(TAG, "show spinner");
		
		spinnerDialog = new Dialog(this, R.style.SpinnerTheme);
        spinnerDialog.setContentView(R.layout.spinner);
        spinnerDialog.show();
    }
	
	private void removeSpinner() {
		Log.d(TAG, "remove spinner");
		// Does nothing when no spinner is shown, so onStop and pageLoaded can both call it in any
		// order.
		if(spinnerDialog != null) {
			spinnerDialog.dismiss();
			spinnerDialog = null;
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed only when the WebView has history; otherwise the default handling runs,
		// which finishes the activity.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && (webview != null) && webview.canGoBack() ) {
			webview.goBack();
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	@Override
	public void setProgressValue(int value) { }
	
	@Override
	public void pageLoaded() {
		removeSpinner();
	}

	@Override
	public void pageStarted() {
		showSpinner();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_about_list_fragment, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Only the store item is changed, and its visibility follows a boolean resource.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			switch (mi.getItemId()) {
				case R.id.menu_shelf_list_fragment_store:
					mi.setVisible(getResources().getBoolean(R.bool.paperquid_enable_store));
					break;
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent sectionIntent = new Intent();
		// Reordering reuses a running instance, which then gets onNewIntent instead of onCreate.
		sectionIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		sectionIntent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
		
		switch (item.getItemId()) {
	        case R.id.menu_shelf_list_fragment_shelf:
	        	sectionIntent.setClass(this, ShelfActivity.class);
	        	startActivity(sectionIntent);
	        	ActivitiesTransitions.overridePendingTransitionFade(this);
	        	break;
	        case R.id.menu_shelf_list_fragment_store:
	        	sectionIntent.setClass(this, StoreActivity.class);
	        	startActivity(sectionIntent);
	        	ActivitiesTransitions.overridePendingTransitionFade(this);
	            break;
	        default:
				// Returning false leaves unhandled items to other handlers.
				return false;
        }
		
		return true;
    }
}
