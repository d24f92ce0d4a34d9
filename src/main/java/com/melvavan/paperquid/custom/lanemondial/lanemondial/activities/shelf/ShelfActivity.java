/*
 * Hosts the shelf, sets up in-app billing on creation and tears it down on destruction, and serves
 * the options menu. Boolean resources decide whether the store and about items show, and those
 * items open their activities with a fade. The delete item launches an ACTION_PICK for issues and,
 * on an OK result, deletes the returned ids through the service helper. getDefaultFilter gives ALL
 * as the default filter to list fragments that ask their activity.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.BillingService;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.ResponseHandler;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.ActivitiesTransitions;

public class ShelfActivity extends IssuesFragmentActivity {
	private static final int DELETE_REQUEST_CODE = 0;
	private static final String TAG = "melvavan-"
			+ ShelfActivity.class.getSimpleName();
	private StorePurchaseObserver purchaseObserver;
	private BillingService billingService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shelf);

		// Preparing the billing service
		// Creating billing objects
		purchaseObserver = new StorePurchaseObserver(this, new Handler());
		billingService = new BillingService();
		billingService.setContext(this);

		// Checking support for in-app billing
		ResponseHandler.register(purchaseObserver);
		boolean billingUserAuthorized = billingService.checkBillingSupported();

		// Past transactions are restored only when billing is supported.
		if (billingUserAuthorized) {
			billingService.restoreTransactions();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_shelf_list_fragment, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is set from boolean resources every time the menu is prepared; items with
		// other ids stay as inflated.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			switch (item.getItemId()) {
			case R.id.menu_shelf_list_fragment_store:
				item.setVisible(getResources().getBoolean(
						R.bool.paperquid_enable_store));
				break;
			case R.id.menu_shelf_list_fragment_about:
				item.setVisible(getResources().getBoolean(
						R.bool.paperquid_enable_about));
				break;
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		// One intent serves all branches: it brings an existing instance to the front and is
		// limited to this application's package. Unmatched ids return false.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
		switch (item.getItemId()) {
		case R.id.menu_shelf_list_fragment_store:
			intent.setClass(this, StoreActivity.class);
			startActivity(intent);
			ActivitiesTransitions.overridePendingTransitionFade(this);
			handled = true;
			break;
		case R.id.menu_shelf_list_fragment_delete:
			// Picks the issues to delete
			intent.setAction(Intent.ACTION_PICK);
			// ACTION_PICK with the directory MIME type asks for a set of issues, and
			// IssuesListFragment treats an ACTION_PICK intent as selection mode.
			intent.setType("vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue");
			startActivityForResult(intent, DELETE_REQUEST_CODE);
			handled = true;
			break;
		case R.id.menu_shelf_list_fragment_about:
			intent.setClass(this, InfoActivity.class);
			startActivity(intent);
			ActivitiesTransitions.overridePendingTransitionFade(this);
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DELETE_REQUEST_CODE:
			// Deletion runs only for the delete request with RESULT_OK; a cancelled pick does
			// nothing.
			if (resultCode == RESULT_OK) {
				deleteSelectedIssues(data);
			}
			break;
		}
	}

	private void deleteSelectedIssues(Intent data) {
		/* eliminar la revista seleccionada */
		long[] deleteIds = null;
		// The ids arrive as a long array under the issue-ids extra. A null intent or a missing
		// extra logs a warning and shows a toast instead of deleting.
		if (data != null) {
			deleteIds = data
					.getLongArrayExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_IDS");
		}
		if (deleteIds == null) {
			Log.w(TAG,
					"Cannot delete the issues 'cause the extra value with the issues ids is missing.");
			Toast.makeText(this, R.string.str_user_delete_deleted,
					Toast.LENGTH_SHORT).show();
		} else {
			serviceHelper.deleteIssues(deleteIds);
		}
	}

	@Override
	public IssuesFilterSelector.FilterType getDefaultFilter() {
		return IssuesFilterSelector.FilterType.ALL;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Billing is closed and unbound before the field is cleared; the observer is unregistered
		// in every case.
		if (billingService != null) {
			billingService.closePaymentService();
			billingService.unbind();
		}

		billingService = null;
		ResponseHandler.unregister(purchaseObserver);

	}
}
