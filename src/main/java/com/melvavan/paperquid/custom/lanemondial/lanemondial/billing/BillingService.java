package com.melvavan.paperquid.custom.lanemondial.lanemondial.billing;

import android.content.Context;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.Receipt;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.services.PaymentServiceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import stubs.store.BillingStore;

/**
 * The app's side of in-app billing: sends requests to the store, hands its answers to the
 * registered PurchaseObservers through ResponseHandler, and saves the receipts of the orders the
 * store reports through the PaymentService.
 */
public class BillingService {
	private static final String TAG = "melvavan-" + BillingService.class.getSimpleName();

	private BillingStore store;
	private PaymentServiceHelper paymentServiceHelper;

	private final BillingStore.Listener storeListener = new BillingStore.Listener() {
		@Override
		public void onPurchaseStateChanged(String signedData, String signature) {
			purchaseStateChanged(signedData, signature);
		}
	};

	/**
	 * A purchase request, handed back with the store's answer.
	 */
	public static class RequestPurchase {
		final String productId;
		final String developerPayload;

		RequestPurchase(String productId, String developerPayload) {
			this.productId = productId;
			this.developerPayload = developerPayload;
		}
	}

	/**
	 * A request for every order the user owns, handed back with the store's answer.
	 */
	public static class RestoreTransactions {
	}

	/**
	 * Connects to the store and prepares the receipt saving on the given context (the calling
	 * Activity). Undo it with closePaymentService() and unbind().
	 */
	public void setContext(Context context) {
		paymentServiceHelper = new PaymentServiceHelper(context, null);
		if (store == null) {
			store = BillingStore.connect(storeListener);
		}
	}

	/**
	 * Asks the store whether billing is supported. The answer is returned and also posted to the
	 * observers' onBillingSupported.
	 */
	public boolean checkBillingSupported() {
		if (!isConnected()) {
			return false;
		}
		boolean supported = Consts.ResponseCode.valueOf(store.checkBillingSupported())
				== Consts.ResponseCode.RESULT_OK;
		Log.i(TAG, "Billing supported: " + supported);
		ResponseHandler.checkBillingSupportedResponse(supported);
		return supported;
	}

	/**
	 * Asks the store to buy a product; the answer goes to the observers' onRequestPurchaseResponse
	 * and a completed order to their onPurchaseStateChange.
	 *
	 * @param developerPayload
	 *            Given back with the order (the issue id).
	 * @return Whether the request was sent.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		if (!isConnected()) {
			return false;
		}
		RequestPurchase request = new RequestPurchase(productId, developerPayload);
		Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
				store.requestPurchase(request.productId, request.developerPayload));
		Log.i(TAG, "Purchase of " + productId + ": " + responseCode);
		ResponseHandler.responseCodeReceived(request, responseCode);
		return true;
	}

	/**
	 * Asks the store for every order the user owns; the answer goes to the observers'
	 * onRestoreTransactionsResponse and each order to their onPurchaseStateChange.
	 *
	 * @return Whether the request was sent.
	 */
	public boolean restoreTransactions() {
		if (!isConnected()) {
			return false;
		}
		Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(store.restoreTransactions());
		Log.i(TAG, "Restore transactions: " + responseCode);
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), responseCode);
		return true;
	}

	/**
	 * Closes the connection to the PaymentService that saves the receipts.
	 */
	public void closePaymentService() {
		if (paymentServiceHelper != null) {
			paymentServiceHelper.close();
			paymentServiceHelper = null;
		}
	}

	/**
	 * Lets go of the store: no more orders are reported to this service.
	 */
	public void unbind() {
		if (store != null) {
			store.disconnect();
			store = null;
		}
	}

	private boolean isConnected() {
		if (store == null) {
			Log.w(TAG, "Not connected to the store: call setContext first.");
		}
		return store != null;
	}

	/**
	 * Hands each order of the store's report to the observers, then saves the receipts of the
	 * purchased ones and drops those of the canceled or refunded ones. The signature is not
	 * checked here: the publisher's server checks the receipt.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		JSONArray orders;
		try {
			orders = new JSONObject(signedData).getJSONArray("orders");
		} catch (JSONException e) {
			Log.e(TAG, "Cannot read the purchase state data.", e);
			return;
		}

		ArrayList<Receipt> purchased = new ArrayList<Receipt>();
		ArrayList<Receipt> dropped = new ArrayList<Receipt>();
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			String productId = order != null ? order.optString("productId", null) : null;
			Consts.PurchaseState purchaseState = order != null
					? Consts.PurchaseState.valueOf(order.optInt("purchaseState", -1)) : null;
			if (productId == null || purchaseState == null) {
				Log.w(TAG, "Order skipped, no product or unknown state: " + order);
				continue;
			}
			long purchaseTime = order.optLong("purchaseTime");
			String developerPayload = order.optString("developerPayload", null);
			Log.i(TAG, "Order of " + productId + ": " + purchaseState);

			ResponseHandler.purchaseResponse(purchaseState, productId, 1, purchaseTime, developerPayload);

			Receipt receipt = new Receipt(productId, signedData, signature, purchaseTime);
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				purchased.add(receipt);
			} else {
				dropped.add(receipt);
			}
		}

		if (paymentServiceHelper == null) {
			Log.w(TAG, "Payment service closed: receipts not saved.");
		} else if (!dropped.isEmpty()) {
			paymentServiceHelper.updateReceipts(purchased, dropped);
		} else if (!purchased.isEmpty()) {
			paymentServiceHelper.addReceipts(purchased);
		}
	}
}
