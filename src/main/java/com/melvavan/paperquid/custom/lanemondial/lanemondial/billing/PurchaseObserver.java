package com.melvavan.paperquid.custom.lanemondial.lanemondial.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing answers of a screen. Every callback is posted through the Handler given to
 * the constructor, so it runs on that Handler's thread after the billing call that caused it has
 * returned.
 */
public abstract class PurchaseObserver {
	private final Handler handler;

	/**
	 * @param activity
	 *            The screen the observer belongs to. Not used: no checkout screen is started
	 *            from it.
	 * @param handler
	 *            Where every callback is posted (the callers create it on the UI thread).
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		this.handler = handler;
	}

	/**
	 * The store's answer to BillingService.checkBillingSupported().
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * An order changed state; developerPayload is the payload given to requestPurchase.
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	/**
	 * The store's answer to a purchase request.
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	/**
	 * The store's answer to a restore request.
	 */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
