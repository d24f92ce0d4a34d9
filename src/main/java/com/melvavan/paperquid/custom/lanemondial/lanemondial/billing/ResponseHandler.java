/*
 * Keeps a single, process-wide set of PurchaseObservers and fans each billing answer out to them.
 * register and unregister lock the class, and each dispatch method loops over a copy taken under
 * that same lock. An observer added or removed while answers are going out therefore does not
 * disturb the loop. Each observer posts the answer to its own Handler, so no callback runs inside
 * these methods.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.billing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Hands BillingService's answers to every registered PurchaseObserver (several screens may be
 * registered at once).
 */
public class ResponseHandler {
	/**
	 * LinkedHashSet drops duplicate registrations and keeps registration order, so each answer is
	 * posted to the observers in the order they registered.
	 */
	private static final Set<PurchaseObserver> observers = new LinkedHashSet<PurchaseObserver>();

	/**
	 * Adds an observer; registering it again has no effect.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		observers.add(observer);
	}

	/**
	 * Removes an observer; one that is not registered is ignored.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		observers.remove(observer);
	}

	private static synchronized List<PurchaseObserver> observers() {
		// The dispatch loops iterate this copy without holding the lock, so a register or
		// unregister made from a callback cannot break an ongoing iteration.
		return new ArrayList<PurchaseObserver>(observers);
	}

	static void checkBillingSupportedResponse(boolean supported) {
		for (PurchaseObserver observer : observers()) {
			observer.postBillingSupported(supported);
		}
	}

	static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		for (PurchaseObserver observer : observers()) {
			observer.postRequestPurchaseResponse(request, responseCode);
		}
	}

	static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		for (PurchaseObserver observer : observers()) {
			observer.postRestoreTransactionsResponse(request, responseCode);
		}
	}

	static void purchaseResponse(Consts.PurchaseState purchaseState, String productId, int quantity,
			long purchaseTime, String developerPayload) {
		for (PurchaseObserver observer : observers()) {
			observer.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
		}
	}
}
