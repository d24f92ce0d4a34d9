/*
 * Reacts to in-app billing callbacks for the store by updating issue rows and preferences. A
 * purchase state change maps PURCHASED to status AVAILABLE and CANCELED or REFUNDED to PAY, then
 * writes that status through the content resolver to the issue whose id equals the developer
 * payload. A successful restore-transactions response records the SHARED_INIT_DB flag in the
 * activity's private preferences. When billing is reported unsupported, a warning dialog is shown
 * at most once per observer.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.BillingService;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.Consts;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.PurchaseObserver;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;

public class StorePurchaseObserver extends PurchaseObserver {
	/**
	 * Preference key set to true once a restore-transactions request completes with RESULT_OK.
	 */
	public static final String SHARED_INIT_DB = "paperquid_init";
	private Activity activity;
	private static final String TAG = "melvavan-" + StorePurchaseObserver.class.getSimpleName();
	/**
	 * Lets showBillingUnsupportedDialog show its dialog only once, however many unsupported
	 * reports arrive.
	 */
	private boolean billingUnsupportedWarningShowed = false;

	public StorePurchaseObserver(Activity activity, Handler handler) {
		super(activity, handler);
		this.activity = activity;
	}

	@Override
	public void onBillingSupported(boolean supported) {
        Log.i(TAG, "Billing supported: " + supported);
        if (!supported) {
			showBillingUnsupportedDialog();
        }
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
			String developerPayload) {
		Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

		ContentValues values = new ContentValues();

		switch (purchaseState) {
		case PURCHASED:
			values.put("status", IssueColumn.IssueStatus.AVAILABLE.ordinal());
			break;
		case CANCELED:
		case REFUNDED:
			values.put("status", IssueColumn.IssueStatus.PAY.ordinal());
			break;
		// Any other state leaves the database untouched.
		default:
			return;
		}

		// Only rows currently AVAILABLE or PAY match, so an issue in any other status is never
		// overwritten by a purchase event. Statuses are stored as enum ordinals, so reordering
		// IssueStatus would change which rows match.
		String selection = "id=? AND ( status=" + IssueColumn.IssueStatus.AVAILABLE.ordinal()
				+ " OR status=" + IssueColumn.IssueStatus.PAY.ordinal() + " )";
		// The developer payload is used as the issue id, and String.valueOf turns a null payload
		// into the string "null" instead of failing.
		activity.getContentResolver().update(IssueColumn.CONTENT_URI, values, selection,
				new String[] { String.valueOf(developerPayload) });

	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			Log.i(TAG, "Purchase request was successfully sent to server.");
		} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			Log.i(TAG, "User canceled purchase.");
		} else {
			Log.i(TAG, "Purchase request failed.");
		}
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			Log.d(TAG, "Completed RestoreTransactions request");
            // Activity.getPreferences is keyed by the activity's class, so the flag is stored in
            // that activity's own preference file. commit writes it synchronously.
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(SHARED_INIT_DB, true);
            edit.commit();
		}
		else {
			Log.d(TAG, "RestoreTransactions error: " + responseCode);
		}
	}

	/**
	 * synchronized together with the flag check, so two concurrent calls cannot both pass it and
	 * show two dialogs.
	 */
	synchronized protected void showBillingUnsupportedDialog() {
		if (!billingUnsupportedWarningShowed) {

			billingUnsupportedWarningShowed = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(true);
			builder.setTitle(R.string.str_user_dialog_title_warning);
			builder.setPositiveButton(R.string.str_user_dialog_btn_ok, null);

			builder.setMessage(R.string.str_user_billing_not_supported);
			builder.create().show();

		}
	}

}
