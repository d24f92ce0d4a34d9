/*
 * Callbacks a shelf WebView container gets for load progress, page start and page finish.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

public interface ShelfWebviewContainerListener {
	void setProgressValue(int progress);
	void pageLoaded();
	void pageStarted();
}
