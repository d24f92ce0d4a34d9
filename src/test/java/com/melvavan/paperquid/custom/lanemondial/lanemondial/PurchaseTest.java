/*
 * Tests buying a priced issue from the store, restoring earlier purchases, and the screens'
 * behaviour when billing is unsupported, each run against the app inside a Robolectric host.
 * Results are read back from where the app keeps them: the receipt provider, each activity's own
 * preferences, the issue status, shown dialogs and the fake server's request log. The billing stub
 * is driven through its static API, and its static supported flag is shared by every test, so the
 * test that clears it sets it back in a finally block. The last test wraps the real payment binder
 * to simulate the service process dying and restarting.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.ISSUE_ID;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.answer;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.notified;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.openShelf;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.rowId;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.status;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvavan.commons.services.ICommonService;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.StoreActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.StorePurchaseObserver;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn.IssueStatus;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.Receipt;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.providers.ReceiptColumns;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.services.PaymentService;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.services.PaymentServiceHelper;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.store.BillingStore;

/** J9: buying a priced issue from the store, restoring purchases, billing unavailable. */
public class PurchaseTest extends HostTest {

	/**
	 * Billing product id of issue 1003; the reported order, the payment helper calls and every
	 * receipts() count use it, so all receipt checks concern this one product.
	 */
	private static final String PRODUCT = "lanemondial.quotidien.1003";

	@Test
	public void storeRestoresAndCancelledPurchaseStaysPay() throws Exception {
		Activity shelf = openShelf(this);
		// Activity.getPreferences is private to each activity class, so the shelf and the store
		// must each record the restore flag on their own.
		assertTrue(restored(shelf));
		Activity store = openStore(shelf);
		assertTrue(restored(store));

		Activity info = tap(this, store, "1003");
		Button buy = (Button) info.findViewById(R.id.issue_info_btn);
		// The button label is filled in asynchronously, so the test waits for the purchase label
		// instead of reading it at once.
		waitFor(() -> host.app().getString(R.string.str_user_issue_btn_purchase).contentEquals(buy.getText()));
		TextView terms = (TextView) info.findViewById(R.id.issue_info_terms);
		assertEquals(View.VISIBLE, terms.getVisibility());
		assertEquals("Achat à l'unité, lecture sur cet appareil.", terms.getText().toString());
		buy.performClick();
		host.idle();
		// The confirmation dialog repeats the issue's terms, checked above, as its message.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Achat à l'unité"));
		// After the purchase is confirmed, the billing stub reports a cancellation: the observer
		// logs it, the status stays PAY, no receipt is written and the label stays on purchase.
		answer(this, AlertDialog.BUTTON_POSITIVE);

		assertTrue(ShadowLog.getLogsForTag("melvavan-StorePurchaseObserver").stream()
				.anyMatch(log -> log.msg.equals("User canceled purchase.")));
		assertEquals(IssueStatus.PAY, status(this, "1003"));
		assertEquals(0, receipts());
		assertTrue(host.app().getString(R.string.str_user_issue_btn_purchase).contentEquals(buy.getText()));
	}

	@Test
	public void reportedPurchaseSavesReceiptAndServerRefusesIt() throws Exception {
		Activity info = tap(this, openStore(openShelf(this)), "1003");
		Button button = (Button) info.findViewById(R.id.issue_info_btn);
		// Any label means the info screen is bound; only then is the order reported, so the later
		// switch to the download label shows that the live screen handled it.
		waitFor(() -> button.getText().length() > 0);
		// The stub reports a PURCHASED order for 1003 with a fixed purchase time; reportOrder
		// returning true is asserted before the screen is checked.
		assertTrue(BillingStore.reportOrder(PRODUCT, "1003", BillingStore.PURCHASED, 1700000000000L));
		waitFor(() -> host.app().getString(R.string.str_user_issue_btn_download).contentEquals(button.getText()));
		assertEquals(IssueStatus.AVAILABLE, status(this, "1003"));
		assertEquals(1, receipts());

		// Download first sends the saved receipt to the server; the fake server refuses it, and
		// the failure shows up as the download-fail notification.
		button.performClick();
		String receipt = "/backend/rest/paperquid/lanemondial/quotidien/issues/1003/receipt";
		waitFor(() -> notified(this, "1003", R.string.str_user_download_notification_fail));
		assertTrue(server.requests().contains("PUT " + receipt));
		// The receipt went only by PUT, with no POST after the refusal, and the issue row still
		// matches _rest_status=0.
		assertEquals(1, count("id='1003' AND _rest_status=0"));
		assertFalse(server.requests().contains("POST " + receipt));
		// The refusal does not undo the purchase: the status stays AVAILABLE and the button
		// returns to the download label.
		assertEquals(IssueStatus.AVAILABLE, status(this, "1003"));
		waitFor(() -> host.app().getString(R.string.str_user_issue_btn_download).contentEquals(button.getText()));
	}

	@Test
	public void billingUnsupportedWarnsOnce() throws Exception {
		// Static stub state; it must be restored in finally or later tests in the same JVM would
		// run with billing unsupported.
		BillingStore.supported = false;
		try {
			Activity shelf = openShelf(this);
			// The shelf shows the first warning, and because billing is unavailable it never
			// records a restore.
			assertEquals(1, warnings());
			assertFalse(restored(shelf));

			// Opened directly by the issue's row id, so the info screen binds without going
			// through the store.
			Intent intent = new Intent(host.app(), IssueInfoActivity.class).putExtra(ISSUE_ID, rowId(this, "1003"));
			Activity info = host.start(intent);
			Button buy = (Button) info.findViewById(R.id.issue_info_btn);
			waitFor(() -> host.app().getString(R.string.str_user_issue_btn_purchase).contentEquals(buy.getText()));
			// The purchase label is still shown, but the button is disabled, and this screen adds
			// the second warning.
			assertFalse(buy.isEnabled());
			assertEquals(2, warnings());

			// Each new binding asks the store again; no screen warns twice.
			ContentValues values = new ContentValues();
			values.put("title", "Le Quotidien du 3 mars (2)");
			// Changing the title through the provider makes the info screen rebind (it shows
			// "(2)"), which asks the store again without adding a third warning.
			host.app().getContentResolver().update(IssueColumn.CONTENT_URI, values, "id='1003'", null);
			TextView title = (TextView) info.findViewById(R.id.issue_info_title);
			waitFor(() -> title.getText().toString().endsWith("(2)"));
			assertEquals(2, warnings());
		} finally {
			BillingStore.supported = true;
		}
	}

	@Test
	public void receiptReachesRestartedPaymentService() throws Exception {
		// The real binder returned by the payment service; the proxy below forwards to it.
		final ICommonService.Stub payment = (ICommonService.Stub) host.service(PaymentService.class).onBind(new Intent());
		// One-element array so the anonymous stub sees the change made later in the test.
		final boolean[] dead = { false };
		ComponentName name = new ComponentName(host.app(), PaymentService.class);
		// Robolectric hands this proxy to bindService for the payment component; once dead is set,
		// every call throws DeadObjectException, as a binder of a dead process does.
		shadowOf(host.app()).setComponentNameAndServiceForBindService(name, new ICommonService.Stub() {
			@Override
			public Bundle sendRequest(Bundle request) throws RemoteException {
				if (dead[0]) {
					throw new DeadObjectException();
				}
				return payment.sendRequest(request);
			}
		});
		PaymentServiceHelper helper = new PaymentServiceHelper(host.app(), null);
		helper.loadReceipt(PRODUCT);
		// Idling lets the bind and the receipt request finish before the service is killed.
		host.idle();

		// The service's process dies: the system reports it, then connects the restarted service.
		dead[0] = true;
		// Between disconnect and reconnect the receipt is added while no live binder is available;
		// once the restarted service connects, exactly one receipt for the product is stored.
		helper.onServiceDisconnected(name);
		helper.addReceipts(new ArrayList<Receipt>(Collections.singletonList(new Receipt(PRODUCT, "{}", "s", 1L))));
		helper.onServiceConnected(name, payment);
		assertEquals(1, receipts());
		helper.close();
	}

	private Activity openStore(Activity shelf) {
		shadowOf(shelf).clickMenuItem(R.id.menu_shelf_list_fragment_store);
		host.idle();
		assertEquals(StoreActivity.class, host.top().getClass());
		return host.top();
	}

	private boolean restored(Activity activity) {
		// Defaults to false, so an activity that never ran the restore reads as not restored.
		return activity.getPreferences(Context.MODE_PRIVATE).getBoolean(StorePurchaseObserver.SHARED_INIT_DB, false);
	}

	private int receipts() {
		// Counts receipt rows for PRODUCT only; the cursor is closed in finally even if getCount
		// throws.
		Cursor c = host.app().getContentResolver().query(ReceiptColumns.CONTENT_URI, null, "product_id=?",
				new String[] { PRODUCT }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Counts every dialog shown so far whose message is the billing-unsupported text, so the total
	 * rises by one for each screen that warned.
	 */
	private int warnings() {
		String message = host.app().getString(R.string.str_user_billing_not_supported);
		int warnings = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && message.contentEquals(shadowOf((AlertDialog) dialog).getMessage())) {
				warnings++;
			}
		}
		return warnings;
	}
}
