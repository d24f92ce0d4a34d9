/*
 * Holds one cached resource's state and converts it to and from a Bundle so it can travel inside
 * Handler messages. That state is the label, local file path, remote last-modified text, entry and
 * expiry times, status and ETag list. newInstance reads exactly the keys toBundle writes, with the
 * status carried as its ordinal and each ETag as a nested Bundle. isExpired decides freshness from
 * the entry time and the expiry value.
 */
package com.melvavan.resdroid.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class CacheEntity {

	private static final String CACHE_ENTITY_LABEL = "cache_entity_label";
	private static final String CACHE_ENTITY_LOCAL_PATH = "cache_entity_local_path";
	private static final String CACHE_ENTITY_HTTP_LAST_MODIFIED = "cache_entity_last_modified";
	private static final String CACHE_ENTITY_LOCAL_ENTRY_TIME = "cache_entity_entry_time";
	private static final String CACHE_ENTITY_LOCAL_EXPIRE_TIME = "cache_entity_expire_time";
	private static final String CACHE_ENTITY_STATUS = "cache_entity_status";
	private static final String CACHE_ENTITY_ETAGS = "cache_entity_etags";

	/**
	 * Rebuilds an entity from a Bundle made by toBundle; missing long or int keys read as 0, and
	 * the ETag array must be present because it is iterated directly.
	 */
	public static CacheEntity newInstance(Bundle bundle) {
		String label = bundle.getString(CACHE_ENTITY_LABEL);
		String localPath = bundle.getString(CACHE_ENTITY_LOCAL_PATH);
		String lastModified = bundle.getString(CACHE_ENTITY_HTTP_LAST_MODIFIED);
		long entryTime = bundle.getLong(CACHE_ENTITY_LOCAL_ENTRY_TIME);
		long expireTime = bundle.getLong(CACHE_ENTITY_LOCAL_EXPIRE_TIME);
		int status = bundle.getInt(CACHE_ENTITY_STATUS);
		Bundle[] eTagsBundles = (Bundle[]) bundle.getParcelableArray(CACHE_ENTITY_ETAGS);

		CacheEntity entity = new CacheEntity(label);
		entity.setLocalPath(localPath);
		entity.setRemoteLastModified(lastModified);
		entity.setLocalEntryTime(entryTime);
		entity.setLocalExpireTime(expireTime);
		entity.setStatus(Status.valueOf(status));
		for (Bundle eTagBundle : eTagsBundles) {
			entity.putETag(ETag.newInstance(eTagBundle));
		}
		return entity;
	}

	public static enum Status {
		Pending, Running, Completed;

		/**
		 * Maps a stored ordinal back to a constant and gives null for any value outside 0..2, so 3
		 * yields null.
		 */
		public static Status valueOf(int value) {
			return (value >= 0 && value < Status.values().length) ? Status.values()[value] : null;
		}
	}

	private String label;
	private String localPath;
	private String remoteLastModified;
	private long localEntryTime;
	private long localExpireTime;
	private Status status;
	private List<ETag> etags;

	/**
	 * A new entity starts Pending, with no local path, entry time 0, no expiry and an empty ETag
	 * list.
	 */
	public CacheEntity(String label) {
		this.label = label;
		localPath = null;
		remoteLastModified = null;
		localEntryTime = 0;
		localExpireTime = CacheColumns.EXPIRE_NONE;
		status = Status.Pending;
		etags = new ArrayList<ETag>();
	}

	public String getLabel() {
		return label;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getRemoteLastModified() {
		return remoteLastModified;
	}

	public void setRemoteLastModified(String remoteLastModified) {
		this.remoteLastModified = remoteLastModified;
	}

	public long getLocalEntryTime() {
		return localEntryTime;
	}

	public void setLocalEntryTime(long localEntryTime) {
		this.localEntryTime = localEntryTime;
	}

	public long getLocalExpireTime() {
		return localExpireTime;
	}

	public void setLocalExpireTime(long localExpireTime) {
		this.localExpireTime = localExpireTime;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(CacheEntity.CACHE_ENTITY_LABEL, getLabel());
		bundle.putString(CacheEntity.CACHE_ENTITY_LOCAL_PATH, getLocalPath());
		bundle.putString(CacheEntity.CACHE_ENTITY_HTTP_LAST_MODIFIED, getRemoteLastModified());
		bundle.putLong(CacheEntity.CACHE_ENTITY_LOCAL_ENTRY_TIME, getLocalEntryTime());
		bundle.putLong(CacheEntity.CACHE_ENTITY_LOCAL_EXPIRE_TIME, getLocalExpireTime());
		// The status travels as its ordinal, matching Status.valueOf on the reading side.
		bundle.putInt(CacheEntity.CACHE_ENTITY_STATUS, getStatus().ordinal());
		List<ETag> eTagsList = getETags();
		Bundle[] eTagsBundles = new Bundle[eTagsList.size()];
		for (int i = 0; i < eTagsList.size(); i++) {
			eTagsBundles[i] = eTagsList.get(i).toBundle();
		}
		bundle.putParcelableArray(CACHE_ENTITY_ETAGS, eTagsBundles);
		return bundle;
	}

	/**
	 * EXPIRE_NONE never expires and EXPIRE_NOW always does; any other value is a duration in
	 * milliseconds after the entry time, so entry 1000 with expiry 500 is expired once the clock
	 * reads 1500.
	 */
	public boolean isExpired() {
		boolean expired;
		if (localExpireTime == CacheColumns.EXPIRE_NONE) {
			expired = false;
		} else if (localExpireTime == CacheColumns.EXPIRE_NOW) {
			expired = true;
		} else {
			long currentTime = System.currentTimeMillis();
			expired = currentTime >= (localEntryTime + localExpireTime);
		}
		return expired;
	}

	public boolean hasETags() {
		return etags.size() > 0;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this entity.
	 */
	public List<ETag> getETags() {
		return etags;
	}

	/**
	 * Adds a new ETag unless an equal one by ETag.equals is already held; in that case the held
	 * instance is returned and the given weak flag is not applied to it.
	 */
	public synchronized ETag putETag(String value, boolean weak) {
		ETag etag = new ETag(value);
		etag.setWeak(weak);
		if (!etags.contains(etag)) {
			etags.add(etag);
		} else {
			etag = etags.get(etags.indexOf(etag));
		}
		return etag;
	}

	/**
	 * Same de-duplication for a ready-made ETag, and the returned instance is always the one kept
	 * in the list.
	 */
	public ETag putETag(ETag etag) {
		if (!etags.contains(etag)) {
			etags.add(etag);
		} else {
			etag = etags.get(etags.indexOf(etag));
		}
		return etag;
	}

}
