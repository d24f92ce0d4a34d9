/*
 * Stand-in for Google Play's in-app billing (see the class comment below).
 */
package stubs.store;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google Play's in-app billing, the store app that BillingService talks to (it is a
 * host, not rebuilt here). It is called in-process and answers "not paid": billing is supported, a
 * purchase request answers RESULT_USER_CANCELED and reports no order, a restore answers RESULT_OK
 * with no orders. Only a test's own call to {@link #reportOrder} makes it report an order. Codes
 * and states are numbered as the store numbers them.
 */
public class BillingStore {
	private static final String TAG = "melvavan-" + BillingStore.class.getSimpleName();

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	public static final int PURCHASED = 0;
	public static final int CANCELED = 1;
	public static final int REFUNDED = 2;

	/**
	 * The signature sent with every report: the stand-in holds no key, so nothing is signed.
	 */
	public static final String SIGNATURE = "unsigned";

	/**
	 * What the store calls on the app when orders change state.
	 */
	public interface Listener {
		/**
		 * @param signedData
		 *            JSON: {"orders":[{"productId","purchaseState","purchaseTime","developerPayload"}]}
		 * @param signature
		 *            The signature of signedData.
		 */
		void onPurchaseStateChanged(String signedData, String signature);
	}

	private static final List<BillingStore> connections = new ArrayList<BillingStore>();

	private final Listener listener;

	private BillingStore(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Connects the app to the store; orders are reported to the listener until disconnect().
	 */
	public static BillingStore connect(Listener listener) {
		BillingStore connection = new BillingStore(listener);
		synchronized (connections) {
			connections.add(connection);
		}
		return connection;
	}

	/**
	 * Ends this connection.
	 */
	public void disconnect() {
		synchronized (connections) {
			connections.remove(this);
		}
	}

	/**
	 * For tests only: false makes the store answer that billing is unavailable, as on a device
	 * without it. A test that sets it sets it back.
	 */
	public static volatile boolean supported = true;

	/**
	 * @return RESULT_OK: billing is supported; RESULT_BILLING_UNAVAILABLE when a test said so.
	 */
	public int checkBillingSupported() {
		return supported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/**
	 * @return RESULT_USER_CANCELED; no order is reported.
	 */
	public int requestPurchase(String productId, String developerPayload) {
		return RESULT_USER_CANCELED;
	}

	/**
	 * @return RESULT_OK; no order is reported.
	 */
	public int restoreTransactions() {
		return RESULT_OK;
	}

	/**
	 * For tests only: reports one order in the given state to the app, as the store does after a
	 * checkout, a cancellation or a refund. It is delivered once, on the calling thread (call it on
	 * the main thread), to the most recently opened connection that is still open.
	 *
	 * @param purchaseState
	 *            PURCHASED, CANCELED or REFUNDED.
	 * @param purchaseTime
	 *            The order's time; give a refund the time of the purchase it undoes.
	 * @return false when no connection is open (the report is dropped).
	 */
	public static boolean reportOrder(String productId, String developerPayload, int purchaseState,
			long purchaseTime) {
		BillingStore connection;
		synchronized (connections) {
			if (connections.isEmpty()) {
				Log.w(TAG, "No app connected: order of " + productId + " not reported.");
				return false;
			}
			connection = connections.get(connections.size() - 1);
		}
		String signedData;
		try {
			JSONObject order = new JSONObject();
			order.put("productId", productId);
			order.put("purchaseState", purchaseState);
			order.put("purchaseTime", purchaseTime);
			order.put("developerPayload", developerPayload);
			signedData = new JSONObject().put("orders", new JSONArray().put(order)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		connection.listener.onPurchaseStateChanged(signedData, SIGNATURE);
		return true;
	}
}
