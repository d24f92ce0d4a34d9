/*
 * Coordinates fetch requests between the cache table, the file storage and a status listener,
 * routing every step through a Handler on the constructing thread's looper. A fetch posts a submit
 * message. Submitting records the row and, if it is pending, posts an update that hands every
 * pending row to the storage pool. Worker tasks report back through onCompleted, which posts an
 * updated, not-modified or failed message, so table changes and listener callbacks run on the
 * handler thread. Entities cross each message as Bundles.
 */
package com.melvavan.resdroid.core;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class CacheMediator implements Handler.Callback, CacheTask.TaskListener {

	private static final String TAG = "melvavan-" + CacheMediator.class.getSimpleName();

	private static final int MESSAGE_WHAT_SUBMIT = 0;
	private static final int MESSAGE_WHAT_UPDATE = 1;
	private static final int MESSAGE_WHAT_UPDATED = 2;
	private static final int MESSAGE_WHAT_NOT_MODIFIED = 3;
	private static final int MESSAGE_WHAT_FAILED = 4;

	private CacheTable cacheTable;
	private CacheStorage cacheStorage;
	private CacheStatusListener cacheStatusListener;
	/**
	 * A Handler built without a looper uses the current thread's looper, so the mediator must be
	 * created on a thread that has one.
	 */
	private Handler handler= new Handler(this);
	/**
	 * Set by shutdown: the messages still queued, or posted by tasks that outlive it, find no pool
	 * and no row, so they are dropped.
	 */
	private boolean stopped;

	public CacheMediator(CacheTable cacheTable, CacheStorage cacheStorage,
			CacheStatusListener cacheStatusListener) {
		this.cacheTable = cacheTable;
		this.cacheStorage = cacheStorage;
		this.cacheStatusListener = cacheStatusListener;
		// Registers itself so every task the storage starts reports back to onCompleted.
		cacheStorage.setTaskListener(this);
	}

	public void fetch(String label) {
		Log.v(TAG, "New fetch request received for: " + label);
		sendMessage(MESSAGE_WHAT_SUBMIT, new CacheEntity(label));
	}
	
	/**
	 * expireTime becomes the entity's expiry value, which CacheEntity.isExpired interprets.
	 */
	public void fetch(String label, long expireTime) {
		Log.v(TAG, "New fetch request received for: " + label);
		CacheEntity entity = new CacheEntity(label);
		entity.setLocalExpireTime(expireTime);
		sendMessage(MESSAGE_WHAT_SUBMIT, entity);
	}

	@Override
	public void onCompleted(boolean success, boolean changed, CacheEntity entity) {
		Log.v(TAG, "Cache update task completed ("
				+ (success ? (changed ? "UPDATED" : "NOT MODIFIED") : "FAIL")
				+ ") for: " + entity.getLabel());
		if (success) {
			if (changed) {
				sendMessage(MESSAGE_WHAT_UPDATED, entity);
			} else {
				sendMessage(MESSAGE_WHAT_NOT_MODIFIED, entity);
			}
		} else {
			sendMessage(MESSAGE_WHAT_FAILED, entity);
		}
	}

	public void cleanUp() {
		Log.v(TAG, "Clean-up request received.");
		cacheTable.cleanUp();
	}

	private void sendMessage(int what, CacheEntity entity) {
		Message message = Message.obtain(handler, what);
		message.setData(entity.toBundle());
		message.sendToTarget();
	}

	@Override
	public boolean handleMessage(Message message) {
		// Returning true marks the message handled, so it is dropped without touching the table.
		if (stopped) {
			return true;
		}
		// Every message carries an entity Bundle, even the update message, whose entity is not
		// read.
		CacheEntity entity = CacheEntity.newInstance(message.getData());
		switch (message.what) {
		case MESSAGE_WHAT_SUBMIT:
			submitRequest(entity);
			break;
		case MESSAGE_WHAT_UPDATE:
			updateCache();
			break;
		case MESSAGE_WHAT_UPDATED:
			notifyCompleted(entity, true);
			break;
		case MESSAGE_WHAT_NOT_MODIFIED:
			notifyCompleted(entity, false);
			break;
		case MESSAGE_WHAT_FAILED:
			notifyFailed(entity);
			break;
		default:
			IllegalArgumentException exception = new IllegalArgumentException("Unexpected message received.");
			Log.e(TAG, "The internal handler receive an invalid message type: " + message.what, exception);
			throw exception;
		}
		return false;
	}

	private void submitRequest(CacheEntity entity) {
		Log.v(TAG, "Submit a new fetch request for: " + entity.getLabel());
		entity.setLocalPath(cacheStorage.getLocalPath(entity.getLabel()));
		CacheEntity submittedEntity = cacheTable.submit(entity);
		// An update pass is scheduled only when the table reports the stored row as Pending; other
		// statuses add no message.
		if (submittedEntity.getStatus().equals(CacheEntity.Status.Pending)) {
			sendMessage(MESSAGE_WHAT_UPDATE, entity);
		}
	}

	private void updateCache() {
		Log.v(TAG, "Process pending requests.");
		List<CacheEntity> pendingList = cacheTable.getPendingEntities();
		for (CacheEntity entity : pendingList) {
			Log.v(TAG, "Update cached resources for: " + entity.getLabel());
			cacheStorage.update(entity);
		}
		// updatePending must report one row for each entity just queued, and any other count
		// throws.
		int updated = cacheTable.updatePending();
		if (updated != pendingList.size()) {
			IllegalStateException exception = new IllegalStateException("Partial update of the cache table entities."); 
			Log.e(TAG, "Partial update of the cache table entities (expected: "
					+ pendingList.size() + " , actual: " + updated + ").", exception);
			throw exception;
		}
	}
	
	private void notifyCompleted(CacheEntity entity, boolean changed) {
		// The commit must succeed before the listener hears anything, otherwise an exception is
		// thrown.
		boolean committed = cacheTable.commit(entity);
		if (!committed) {
			IllegalStateException exception = new IllegalStateException("Cache table commit failed."); 
			Log.e(TAG, "Cache table commit failed for: " + entity.getLabel(), exception);
			throw exception;
		}
		if (changed) {
			cacheStatusListener.onResourceReady(entity);
		} else {
			cacheStatusListener.onResourceNotModified(entity);
		}
	}

	/**
	 * If an earlier completed file still exists, a failed fetch is reported as not modified.
	 * Otherwise the row is removed and the listener told the resource is missing.
	 */
	private void notifyFailed(CacheEntity entity) {
		if (cacheStorage.exist(entity)) {
			notifyCompleted(entity, false);
		} else {
			cacheTable.remove(entity);
			cacheStatusListener.onResourceMissing(entity);
		}
	}

	/**
	 * A resource counts as cached only if its row exists, its status is Completed and its file is
	 * on disk; otherwise it is reported as uncached and expired, with no path.
	 */
	public ResourceCacheStatus getCacheStatus(String remotePath) {
		CacheEntity cacheEntity;
		ResourceCacheStatus cacheStatus;

		cacheStatus = new ResourceCacheStatus();

		cacheEntity = cacheTable.getCacheEntity(remotePath);

		if ((cacheEntity != null) && cacheStorage.exist(cacheEntity)) {
			cacheStatus.setCached(true);
			cacheStatus.setExpired(cacheEntity.isExpired());
			cacheStatus.setLocalPath(cacheEntity.getLocalPath());
		} else {
			cacheStatus.setCached(false);
			cacheStatus.setExpired(true);
			cacheStatus.setLocalPath(null);
		}

		return cacheStatus;
	}

	/**
	 * Stops the pool first while briefly waiting for tasks, then cleans the table, and sets
	 * stopped last so later messages are ignored.
	 */
	public void shutdown() {
		cacheStorage.shutDown();
		cleanUp();
		stopped = true;
	}

	public class ResourceCacheStatus {
		private boolean cached = false;
		private boolean expired = true;
		private String localPath = null;

		public void setCached(boolean cached) {
			this.cached = cached;
		}

		public boolean isCached() {
			return this.cached;
		}

		public void setExpired(boolean expired) {
			this.expired = expired;
		}

		public boolean isExpired() {
			return this.expired;
		}

		public void setLocalPath(String localPath) {
			this.localPath = localPath;
		}

		public String getLocalPath() {
			return this.localPath;
		}
	}

	public static interface CacheStatusListener {
		public void onResourceReady(CacheEntity cacheEntity);

		public void onResourceNotModified(CacheEntity cacheEntity);

		public void onResourceMissing(CacheEntity cacheEntity);
	}

}
