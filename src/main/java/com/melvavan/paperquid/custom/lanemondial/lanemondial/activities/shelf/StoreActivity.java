/*
 * Hosts the store screen, an issues list whose default filter is STORE, and ties it to in-app
 * billing. onCreate builds a StorePurchaseObserver, gives a new BillingService this activity as
 * context and registers the observer with ResponseHandler, so billing responses reach that
 * observer. If billing is supported, it then asks for earlier transactions to be restored. The
 * options menu opens the shelf or info screens, and onDestroy closes and unbinds the service and
 * unregisters the observer, undoing onCreate.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.BillingService;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.ResponseHandler;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.ActivitiesTransitions;

public class StoreActivity extends IssuesFragmentActivity {

	private BillingService billingService;
	private StorePurchaseObserver purchaseObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.store);

		// Create the purchase observer and billing service,
		// call BillingService.setContext(), and then register
		// the purchase observer with the response handler. The
		// response handler tracks purchase objects and notifies
		// the observer of purchase state changes.
		purchaseObserver = new StorePurchaseObserver(this, new Handler());
		billingService = new BillingService();
		billingService.setContext(this);
		ResponseHandler.register(purchaseObserver);
		// Check if billing is supported.
		boolean billingSupported = billingService.checkBillingSupported();
		// Restoring is skipped when the support check returns false.
		if (billingSupported) {
			// Restore any transactions delivered earlier.
			billingService.restoreTransactions();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_store_list_fragment, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Only the about item is changed: its visibility follows the paperquid_enable_about
		// boolean resource, and every other item keeps the visibility set in the menu XML.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			switch (item.getItemId()) {
			case R.id.menu_shelf_list_fragment_about:
				item.setVisible(getResources().getBoolean(R.bool.paperquid_enable_about));
				break;
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent sectionIntent = new Intent();
		// REORDER_TO_FRONT brings an already running target activity to the front of the task
		// instead of stacking a new copy.
		sectionIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		sectionIntent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
		switch (item.getItemId()) {
		case (R.id.menu_shelf_list_fragment_shelf): {
			sectionIntent.setClass(this, ShelfActivity.class);
			startActivity(sectionIntent);
			ActivitiesTransitions.overridePendingTransitionFade(this);
		}
			break;
		case (R.id.menu_shelf_list_fragment_about): {
			sectionIntent.setClass(this, InfoActivity.class);
			startActivity(sectionIntent);
			ActivitiesTransitions.overridePendingTransitionFade(this);
		}
			break;
		default:
			// Unhandled items return false so the framework continues its normal menu handling.
			return false;
		}
		return true;
	}

	/**
	 * Fixes this screen's default issues filter to STORE.
	 */
	@Override
	public IssuesFilterSelector.FilterType getDefaultFilter() {
		return IssuesFilterSelector.FilterType.STORE;
	}

	@Override
	protected void onDestroy() {
		// Closes the billing service.
		super.onDestroy();
		if (billingService != null) {
			billingService.closePaymentService();
			billingService.unbind();
		}
		// Repeated destroy calls are harmless because the null check skips closing once the field
		// is cleared. The observer is unregistered either way.
		billingService = null;
		ResponseHandler.unregister(purchaseObserver);
	}

}
