/*
 * Turns three system broadcasts into a shelf update request through DocumentBrowserServiceHelper:
 * a connectivity change that leaves the device connected, Wi-Fi switching to enabled, and each
 * time tick. Each handler decides from the intent extras whether to update, and every accepted
 * broadcast builds a new helper and calls updateShelf.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserServiceHelper;

/**
 * Receive broadcast message and start the update operation when the connectivity status changes or on a time tick.
 */
public class DocumentBrowserUpdateReceiver extends BroadcastReceiver {

	/**
	 * Compared with the action string in onReceive; any action other than the three handled ones
	 * is only logged.
	 */
	private static final String TIME_TICK = "android.intent.action.TIME_TICK";

	private static final String TAG = "melvavan-" + DocumentBrowserUpdateReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "New Broadcast Messega received: " + intent.getAction());

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			onConnectivityChangeReceived(context, intent);
		} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			onWifiChangeReceived(context, intent);
		} else if (TIME_TICK.equals(intent.getAction())) {
			onTimeTickReceived(context);
		}
	}

	private void onConnectivityChangeReceived(Context context, Intent intent) {
		boolean sendUpdateRequest = false;

		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Bundle.getBoolean returns false for an absent key, so a bundle without these flags
			// counts as connected and not failover, and triggers an update.
			boolean noConnectivity = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
			boolean isFailover = extras.getBoolean(ConnectivityManager.EXTRA_IS_FAILOVER);

			if (!noConnectivity && !isFailover) {
				sendUpdateRequest = true;
			}
		} else {
			sendUpdateRequest = false;
			Log.e(TAG, "The received intent doesn't contain the relatives extra information.");
		}

		if (sendUpdateRequest) {
			sendUpdateRequest(context);
		}
	}

	private void onWifiChangeReceived(Context context, Intent intent) {
		boolean sendUpdateRequest = false;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			int currentStatus = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
			int previousStatus = extras.getInt(WifiManager.EXTRA_PREVIOUS_WIFI_STATE);

			// Only a change into ENABLED counts: previous DISABLED and current ENABLED sends a
			// request, while ENABLED to ENABLED, or a change to any other state, does not. getInt
			// returns 0 for an absent key.
			if (currentStatus == WifiManager.WIFI_STATE_ENABLED && currentStatus != previousStatus) {
				sendUpdateRequest = true;
			}
		} else {
			Log.e(TAG, "The received intent doesn't contain the relatives extra information.");
			sendUpdateRequest = false;
		}

		if (sendUpdateRequest) {
			sendUpdateRequest(context);
		}
	}

	private void onTimeTickReceived(Context context) {
		// There is no condition here, so every tick this receiver gets requests an update.
		sendUpdateRequest(context);
	}

	private void sendUpdateRequest(Context context) {
		Log.v(TAG, "Require a new Document Browser data update to the remote service.");
		DocumentBrowserServiceHelper documentSupport = new DocumentBrowserServiceHelper(context);
		documentSupport.updateShelf();
	}
}
