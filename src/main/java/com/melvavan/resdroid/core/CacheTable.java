/*
 * Stores cache entities in the cache_entity SQLite table and their ETags in a separate ETag table
 * keyed by the entity row's _id, all through one CacheSQLiteOpenHelper. Each row moves through
 * statuses stored as CacheEntity.Status ordinals. submit inserts a row or resets a Completed row
 * to Pending, updatePending turns every Pending row into Running, and commit turns one Running row
 * into Completed and writes its ETags. cleanUp drops all Pending and Running rows and remove drops
 * one label, each deleting the ETags before the entity rows they are found through. Reads rebuild
 * an entity from its row plus its ETag rows.
 */
package com.melvavan.resdroid.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CacheTable {

	private static final String TAG = "melvavan-" + CacheTable.class.getSimpleName();

	/**
	 * Opens the database on demand; each method asks it for a readable or writable database rather
	 * than keeping one.
	 */
	private CacheSQLiteOpenHelper sqliteOpenHelper;

	public CacheTable(Context context) {
		this.sqliteOpenHelper = new CacheSQLiteOpenHelper(context);
	}

	/**
	 * Returns every row with the given label, lowest _id first, with all cache columns; the caller
	 * owns the cursor and must close it.
	 */
	private Cursor getCacheEntitiesByLabel(String label, SQLiteDatabase db) {
		final String[] projection = CacheColumns.COLUMNS;

		final String selection = "resource_label=?";
		final String[] selectionArgs = new String[] { label };

		final String sortOrder = "_id ASC";

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("cache_entity");
		queryBuilder.setProjectionMap(CacheColumns.getProjectionMap());

		return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * When several rows share the label, only the one with the lowest _id is read; when there are
	 * none, null is returned.
	 */
	public CacheEntity getCacheEntity(String label) {
		SQLiteDatabase db = sqliteOpenHelper.getReadableDatabase();
		Cursor cursor = getCacheEntitiesByLabel(label, db);

		CacheEntity cacheEntity = null;
		if (cursor.moveToFirst()) {
			cacheEntity = readCacheEntity(cursor);
		}
		cursor.close();

		return cacheEntity;
	}

	public List<CacheEntity> getPendingEntities() {
		final String[] projection = CacheColumns.COLUMNS;

		final String selection = "status=?";
		// Status is stored as the enum's ordinal, so the argument is that ordinal as text;
		// reordering the Status constants would change which stored rows match.
		final String[] selectionArgs = new String[] { String.valueOf(CacheEntity.Status.Pending.ordinal()) };

		final String sortOrder = "_id ASC";

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("cache_entity");
		queryBuilder.setProjectionMap(CacheColumns.getProjectionMap());

		SQLiteDatabase db = this.sqliteOpenHelper.getReadableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		List<CacheEntity> cacheEntities = new ArrayList<CacheEntity>();
		// No matching rows leaves the list empty rather than null.
		while (cursor.moveToNext()) {
			CacheEntity cacheEntity = readCacheEntity(cursor);
			cacheEntities.add(cacheEntity);
		}

		cursor.close();

		return cacheEntities;
	}

	/**
	 * Builds an entity from the row the cursor is on, so the caller must already have moved it
	 * onto a row. The row's _id is not kept on the entity; it is used only to look up the ETag
	 * rows.
	 */
	private CacheEntity readCacheEntity(Cursor cursor) {
		long entityId = cursor.getLong(cursor.getColumnIndex("_id"));
		String label = cursor.getString(cursor.getColumnIndex("resource_label"));
		String remoteLastModified = cursor.getString(cursor.getColumnIndex("remote_last_modified"));
		String localPath = cursor.getString(cursor.getColumnIndex("local_filename"));
		long localEntryTime = cursor.getLong(cursor.getColumnIndex("local_entry_time"));
		long localExpireTime = cursor.getLong(cursor.getColumnIndex("local_expire_time"));
		int status = cursor.getInt(cursor.getColumnIndex("status"));

		CacheEntity cacheEntity = new CacheEntity(label);
		cacheEntity.setLocalPath(localPath);
		cacheEntity.setStatus(CacheEntity.Status.valueOf(status));
		cacheEntity.setRemoteLastModified(remoteLastModified);
		cacheEntity.setLocalEntryTime(localEntryTime);
		cacheEntity.setLocalExpireTime(localExpireTime);

		// A second query runs while the caller's cursor is still open on the same helper.
		SQLiteDatabase db = sqliteOpenHelper.getReadableDatabase();
		Cursor etagsCursor = getETagByEntityId(entityId, db);

		while (etagsCursor.moveToNext()) {
			String value = etagsCursor.getString(etagsCursor.getColumnIndex(ETagColumns.COLUMN_TAG_VALUE));
			// Only 1 counts as weak; 0 or any other stored value gives a strong tag.
			boolean isWeak = etagsCursor.getInt(etagsCursor.getColumnIndex(ETagColumns.COLUMN_IS_WEAK)) == 1 ? true
					: false;
			String lastModified = etagsCursor.getString(etagsCursor.getColumnIndex(ETagColumns.COLUMN_LAST_MODIFIED));
			// putETag returns the tag the entity now holds, which then gets the last-modified
			// value from the same row.
			ETag etag = cacheEntity.putETag(value, isWeak);
			etag.setLastModified(lastModified);
		}
		etagsCursor.close();

		return cacheEntity;
	}

	/**
	 * Returns the ETag rows of one entity id; the caller closes the cursor.
	 */
	private Cursor getETagByEntityId(long entityId, SQLiteDatabase db) {
		final String[] projection = ETagColumns.COLUMNS;

		final String selection = ETagColumns.COLUMN_ENTITY_ID + "=?";
		final String[] selectionArgs = new String[] { String.valueOf(entityId) };

		final String sortOrder = ETagColumns.DEFAULT_SORT_ORDER;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(ETagColumns.TABLE_NAME);
		queryBuilder.setProjectionMap(ETagColumns.getProjectionMap());

		return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Registers a download request for the entity's label and returns the entity as the table now
	 * holds it. Pending and Running rows stay unchanged in the database. A Completed row is
	 * rewritten by addPending, which also stores the new local path and a fresh entry time. A
	 * missing row is inserted and read back, and a failed write or any other status throws
	 * IllegalStateException.
	 */
	public CacheEntity submit(CacheEntity entity) {
		Log.v(TAG, "Submit a new cache entity for: " + entity.getLabel());

		CacheEntity currentCacheEntity = getCacheEntity(entity.getLabel());

		if (currentCacheEntity != null) {
			Log.v(TAG, "Update the existing request for: " + entity.getLabel());

			if (!currentCacheEntity.getLocalPath().equals(entity.getLocalPath())) {
				Log.v(TAG, "Change the resource local path from " + currentCacheEntity.getLocalPath() + " to "
						+ entity.getLocalPath());
				// The new path is set on the returned object; only the Completed branch below
				// writes it to the table.
				currentCacheEntity.setLocalPath(entity.getLocalPath());
			}

			switch (currentCacheEntity.getStatus()) {
			case Pending:
				Log.v(TAG, "Cache update already pending for: " + currentCacheEntity.getLabel());
				break;
			case Running:
				Log.v(TAG, "Cache update already running for: " + currentCacheEntity.getLabel());
				break;
			case Completed:
				// addPending matches by label, so this overwrites the existing row and sets it
				// back to Pending.
				boolean updated = addPending(currentCacheEntity);
				if (updated) {
					Log.v(TAG, "Force the cache update for: " + currentCacheEntity.getLabel());
					currentCacheEntity.setStatus(CacheEntity.Status.Pending);
				} else {
					IllegalStateException exception = new IllegalStateException("Cache tabe update failed.");
					Log.e(TAG, "Cache tabe update failed for: " + currentCacheEntity.getLabel(), exception);
					throw exception;
				}
				break;
			default:
				IllegalStateException exception = new IllegalStateException("Invalid cache table status.");
				Log.e(TAG, "Invalid cache table status " + currentCacheEntity.getStatus() + " for: "
						+ currentCacheEntity.getLabel(), exception);
				throw exception;
			}

		} else {
			Log.v(TAG, "Create a new pending request for: " + entity.getLabel());

			boolean inserted = addPending(entity);
			if (inserted) {
				// Reading the row back gives the caller the stored row, with its status and ETags,
				// instead of the object passed in.
				currentCacheEntity = getCacheEntity(entity.getLabel());
			} else {
				IllegalStateException exception = new IllegalStateException("Cache tabe insert failed.");
				Log.e(TAG, "Cache tabe insert failed for: " + entity.getLabel(), exception);
				throw exception;
			}
		}

		return currentCacheEntity;
	}

	/**
	 * Marks every Pending row as Running in one statement and returns how many changed; for
	 * example, three Pending rows give 3, and only those rows can then be committed.
	 */
	public int updatePending() {
		Log.v(TAG, "Update all the panding requests into the cache table.");

		ContentValues values = new ContentValues();
		values.put("status", CacheEntity.Status.Running.ordinal());

		String selection = "status=?";
		String[] selectionArgs = new String[] { String.valueOf(CacheEntity.Status.Pending.ordinal()) };

		return sqliteOpenHelper.getWritableDatabase().update("cache_entity", values, selection, selectionArgs);
	}

	/**
	 * Returns true only when a Running row with the entity's label became Completed; ETags are
	 * written only in that case, and their write result does not affect the return value.
	 */
	public boolean commit(CacheEntity entity) {
		Log.v(TAG, "Commit the cache entity for: " + entity.getLabel());

		boolean success = false;

		SQLiteDatabase db = sqliteOpenHelper.getWritableDatabase();

		success = commitEntity(entity, db);

		if (success) {
			commitETags(entity, db);
		}

		return success;
	}

	private boolean commitEntity(CacheEntity entity, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("remote_last_modified", entity.getRemoteLastModified());
		values.put("status", CacheEntity.Status.Completed.ordinal());

		// Requiring Running means that an entity updatePending has not picked up, or one already
		// committed, matches nothing, and commit returns false.
		String selection = "resource_label=? AND status=?";
		String[] selectionArgs = new String[] { entity.getLabel(),
				String.valueOf(CacheEntity.Status.Running.ordinal()) };

		return db.update("cache_entity", values, selection, selectionArgs) > 0;
	}

	/**
	 * Writes every ETag of the entity for every row carrying its label. Tags already stored but no
	 * longer on the entity are left in place.
	 */
	private void commitETags(CacheEntity entity, SQLiteDatabase db) {
		Cursor cursor = getCacheEntitiesByLabel(entity.getLabel(), db);
		while (cursor.moveToNext()) {
			Iterator<ETag> etagsIterator = entity.getETags().iterator();
			while (etagsIterator.hasNext()) {
				String entityId = String
						.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
				ETag etag = etagsIterator.next();

				ContentValues values = new ContentValues();
				values.put(ETagColumns.COLUMN_TAG_VALUE, etag.getValue());
				values.put(ETagColumns.COLUMN_IS_WEAK, etag.isWeak());
				values.put(ETagColumns.COLUMN_LAST_MODIFIED, etag.getLastModified());
				values.put(ETagColumns.COLUMN_ENTITY_ID, entityId);

				String selection = ETagColumns.COLUMN_ENTITY_ID + "=? AND " + ETagColumns.COLUMN_TAG_VALUE
						+ "=? AND " + ETagColumns.COLUMN_IS_WEAK + "=?";
				// The weak flag is stored as an integer (1 or 0)
				String[] selectionArgs = new String[] { entityId, etag.getValue(), etag.isWeak() ? "1" : "0" };

				// Updating first and inserting only when no row matched keeps one row per tag
				// under the UNIQUE constraint on tag value, weak flag and entity id; a second
				// plain insert of the same tag would fail.
				if (db.update(ETagColumns.TABLE_NAME, values, selection, selectionArgs) <= 0) {
					db.insert(ETagColumns.TABLE_NAME, null, values);
				}
			}
		}
		cursor.close();
	}

	/**
	 * ETags go first because they are found through the entity rows' ids; deleting the entity rows
	 * first would leave the ETag rows unreachable. The result is true even when no row had the
	 * label, since delete then returns zero.
	 */
	public boolean remove(CacheEntity entity) {
		Log.v(TAG, "Remove the cache entity for: " + entity.getLabel());

		removeETags(entity.getLabel());

		String selection = "resource_label=?";
		String[] selectionArgs = new String[] { entity.getLabel() };

		return sqliteOpenHelper.getWritableDatabase().delete("cache_entity", selection, selectionArgs) >= 0;
	}

	/**
	 * Deletes the ETag rows of every entity row with the label.
	 */
	private boolean removeETags(String label) {
		SQLiteDatabase db = sqliteOpenHelper.getWritableDatabase();
		Cursor cursor = getCacheEntitiesByLabel(label, db);

		boolean success = true;
		while (cursor.moveToNext()) {
			long entityId = cursor.getLong(cursor.getColumnIndex("_id"));

			success &= db.delete(ETagColumns.TABLE_NAME, ETagColumns.COLUMN_ENTITY_ID + "=?",
					new String[] { String.valueOf(entityId) }) >= 0;
		}
		cursor.close();

		return success;
	}

	/**
	 * Deletes every Pending and Running row and its ETags, leaving Completed rows; the ETags are
	 * removed first for the same reason as in remove.
	 */
	public void cleanUp() {
		Log.v(TAG, "Remove all the pending and running entity from the cache table.");

		cleanUpETags();

		String selection = "status=? OR status=?";
		String[] selectionArgs = new String[] { String.valueOf(CacheEntity.Status.Pending.ordinal()),
				String.valueOf(CacheEntity.Status.Running.ordinal()) };

		sqliteOpenHelper.getWritableDatabase().delete("cache_entity", selection, selectionArgs);
	}

	/*
	 * Deletes the ETags belonging to pending and running entities.
	 */
	private boolean cleanUpETags() {
		// Only the id is needed to find the ETag rows.
		final String[] projection = new String[] { "_id" };

		final String selection = "status=? OR status=?";
		final String[] selectionArgs = new String[] { String.valueOf(CacheEntity.Status.Pending.ordinal()),
				String.valueOf(CacheEntity.Status.Running.ordinal()) };

		final String sortOrder = "_id ASC";

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("cache_entity");
		queryBuilder.setProjectionMap(CacheColumns.getProjectionMap());

		SQLiteDatabase db = this.sqliteOpenHelper.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		boolean success = true;
		while (cursor.moveToNext()) {
			long entityId = cursor.getLong(cursor.getColumnIndex("_id"));

			success &= db.delete(ETagColumns.TABLE_NAME, ETagColumns.COLUMN_ENTITY_ID + "=?",
					new String[] { String.valueOf(entityId) }) >= 0;
		}
		cursor.close();

		return success;
	}

	/**
	 * Writes the entity as a Pending row, replacing any rows with the same label or inserting one
	 * when none exists. The entry time on the passed object is set to now before it is stored.
	 * remote_last_modified is not in the values, so an update keeps the stored value and an insert
	 * leaves it unset.
	 */
	private boolean addPending(CacheEntity entity) {
		entity.setLocalEntryTime(System.currentTimeMillis());

		ContentValues values = new ContentValues();
		values.put("resource_label", entity.getLabel());
		values.put("local_filename", entity.getLocalPath());
		values.put("local_entry_time", entity.getLocalEntryTime());
		values.put("local_expire_time", entity.getLocalExpireTime());
		values.put("status", CacheEntity.Status.Pending.ordinal());

		SQLiteDatabase db = sqliteOpenHelper.getWritableDatabase();

		String select = "resource_label=?";
		String[] selectArgs = new String[] { entity.getLabel() };

		// The insert runs only when the update changed no row, and insert returns -1 on error, so
		// false means the insert failed. For example, a new label updates 0 rows, then inserts and
		// returns true.
		return (db.update("cache_entity", values, select, selectArgs) > 0)
				|| (db.insert("cache_entity", null, values) >= 0);
	}
}
