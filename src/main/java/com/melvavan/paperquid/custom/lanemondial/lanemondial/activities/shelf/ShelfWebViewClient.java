/*
 * Forwards the WebView's page-load start and finish to a ShelfWebviewContainerListener, after the
 * superclass has run its own handling; with a null listener both callbacks behave as plain
 * WebViewClient.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tells the container when a page starts and finishes loading.
 */
public class ShelfWebViewClient extends WebViewClient {
	private ShelfWebviewContainerListener listener;

	/**
	 * The context is not kept; only the listener is stored, and it may be null.
	 */
	public ShelfWebViewClient(final Context context, final ShelfWebviewContainerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (listener != null) {
			listener.pageStarted();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (listener != null) {
			listener.pageLoaded();
		}
	}
}
