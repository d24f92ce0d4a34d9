/*
 * Bridges a shelf WebView's events to the app. Load progress is forwarded to the
 * ShelfWebviewContainerListener given at construction. JavaScript alert() calls are shown as a
 * native dialog with the app's own title and OK text instead of WebView's default one.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

public class ShelfWebChromeClient extends WebChromeClient {
	private Context context;
	private ShelfWebviewContainerListener listener;

	public ShelfWebChromeClient(final Context context, final ShelfWebviewContainerListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The listener may be null, in which case progress updates are dropped.
		if (listener != null) {
			listener.setProgressValue(newProgress);
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(message);
		// The dialog cannot be dismissed by back or an outside touch, so OK is the only way to
		// reach result.confirm(), which lets the page's script continue.
		alertBuilder.setCancelable(false);
		alertBuilder.setTitle(R.string.str_user_js_alert_title);
		alertBuilder.setPositiveButton(R.string.str_user_js_alert_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		});
		alertBuilder.create();
		alertBuilder.show();
		
		// Returning true tells WebView the alert is handled here, so it shows no dialog of its
		// own.
		return true;
	}
}
