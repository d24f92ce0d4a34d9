/*
 * Callback for a label being cached, updated or not, or failing to fetch.
 */
package com.melvavan.resdroid.core;

public interface CacheObserver {

	void onCached(String label, boolean updated);

	void onFetchFail(String label);

}
