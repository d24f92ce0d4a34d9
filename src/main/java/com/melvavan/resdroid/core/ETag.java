/*
 * Holds one HTTP entity tag with its weak flag and the Last-Modified value it arrived with, and
 * copies it to and from a Bundle using the same three keys.
 */
package com.melvavan.resdroid.core;

import android.os.Bundle;

public class ETag {

	private static final String CACHE_ETAG_HTTP_LAST_MODIFIED = "cache_etag_last_modified";
	private static final String CACHE_ETAG_IS_WEAK = "cache_etag_is_waek";
	private static final String CACHE_ETAG_VALUE = "cache_etag_value";

	private String value;
	private boolean weak;
	private String lastModified;

	/**
	 * A Bundle without the weak key gives false, since getBoolean defaults to false.
	 */
	public static ETag newInstance(Bundle bundle) {
		String etagValue = bundle.getString(CACHE_ETAG_VALUE);
		boolean etagIsWeak = bundle.getBoolean(CACHE_ETAG_IS_WEAK);
		String etagHttpLastModified = bundle.getString(CACHE_ETAG_HTTP_LAST_MODIFIED);

		ETag etag = new ETag(etagValue);
		etag.setWeak(etagIsWeak);
		etag.setLastModified(etagHttpLastModified);

		return etag;
	}

	/**
	 * A new tag starts weak with no last-modified value until the setters change it.
	 */
	public ETag(String value) {
		this.value = value;
		this.weak = true;
		this.lastModified = null;
	}

	public void setWeak(boolean weak) {
		this.weak = weak;
	}

	public boolean isWeak() {
		return weak;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getValue() {
		return value;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(CACHE_ETAG_VALUE, getValue());
		bundle.putBoolean(CACHE_ETAG_IS_WEAK, isWeak());
		bundle.putString(CACHE_ETAG_HTTP_LAST_MODIFIED, getLastModified());

		return bundle;
	}

	@Override
	public boolean equals(Object object) {
		// Two tags are equal when their values and weak flags match; the last-modified value is
		// not compared.
		return object == null || !(object instanceof ETag) ? false : ((ETag) object).getValue().equals(getValue())
				&& ((ETag) object).isWeak() == isWeak();
	}
}
