/*
 * Moves app data, once as recorded by a SharedPreferences flag, from a folder at the external
 * storage root into the app's external files directory. migrateDataFromRootToSandboxIfNeeded reads
 * the flag and, when it is unset, walks the shelf rows of the content provider, renames each
 * publisher's folder to the new location and strips .nomedia files from the moved tree. The flag
 * is set only when the pass ends without an exception, so a failed rename leaves it unset and the
 * next call retries. Both methods hold the same static lock; Java monitors are reentrant, so the
 * nested call does not block.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.ShelfColumns;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class MigrateDataFolderProcedure {
	public static final String TAG = "melvavan-" + MigrateDataFolderProcedure.class.getSimpleName();
	
	public static final String PAPERQUID_LOCAL_BASE_PATH_OLD = "/.paperquid";
	public static final String PAPERQUID_LOCAL_BASE_PATH_NEW = "/ppq";
	static final String SHARED_PREFERENCE_KEY_MIGRATE_TO_SANDBOX_PERFORMED = "migratedFromRootToSandbox";
	static final String SHARED_PREFERENCE_MIGRATE_DATA = "migrateDataPrefs";
	/**
	 * Shared lock for the check-and-set on the flag and for each folder move, so concurrent
	 * callers cannot migrate the same folders twice.
	 */
	private static Object synchObj = new Object();

	static void migrateDataFromRootToSandboxIfNeeded(Context context) throws ExternalFolderUnavailableException, IOException {
		synchronized (synchObj) {
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCE_MIGRATE_DATA, Context.MODE_PRIVATE);
			boolean migrated = prefs.getBoolean(SHARED_PREFERENCE_KEY_MIGRATE_TO_SANDBOX_PERFORMED, false);
			
			if (!migrated) {
				File externalStorageDir = Environment.getExternalStorageDirectory();
				File sandboxDir = context.getExternalFilesDir(null);
				// Either directory being unavailable aborts before the flag is touched, so
				// migration is attempted again on a later call.
				if (externalStorageDir == null || sandboxDir == null) {
					throw new ExternalFolderUnavailableException("External folder unavailable while migrating data");
				}
				
				File oldPpqDir = new File(externalStorageDir, PAPERQUID_LOCAL_BASE_PATH_OLD);
				File newPpqDir = new File(sandboxDir, PAPERQUID_LOCAL_BASE_PATH_NEW);
				// File.delete removes a directory only when it is empty, so this drops an empty
				// old folder and requires migration only when the folder exists and still holds
				// content.
				boolean needMigrateData = oldPpqDir.exists() && !oldPpqDir.delete();
				
				if (needMigrateData) {
					Cursor shelfs = context.getContentResolver().query(ShelfColumns.CONTENT_URI, new String[]{"publisher", "shelf"}, null, null, null);
					try {
						// Rows are per shelf but folders are per publisher: a publisher with
						// several shelves is moved on its first row, and its later rows find the
						// new folder present and skip it.
						while (shelfs.moveToNext()) {
							String publisher = shelfs.getString(0);
							String shelf = shelfs.getString(1);
							File oldShelfDir = new File(oldPpqDir, publisher);
							File newShelfDir = new File(newPpqDir, publisher);
							Log.d(TAG, "Data migration for " + publisher + " / " + shelf + " -- "  + oldShelfDir.getAbsolutePath()  + " / " + newShelfDir.getAbsolutePath());
							MigrateDataFolderProcedure.migrateDataIfNeeded(oldShelfDir, newShelfDir);
							oldShelfDir.delete();
						}
					} finally {
						shelfs.close();
					}
					// Folders not named by any shelf row remain, so the old root is deleted only
					// if it is now empty.
					if (oldPpqDir.exists()) {
						boolean deleted = oldPpqDir.delete();
						if (deleted) {
							Log.d(TAG, "Old paperquid directory deleted, was emtpy: " + oldPpqDir.getAbsolutePath());
						} else {
							Log.d(TAG, "Old paperquid directory keeped, wasn't emtpy: " + oldPpqDir.getAbsolutePath());
						}
					}

					markMigrateFromRootToSandboxAsDone(prefs);
				} else {
					Log.v(TAG, "No need to update, empty or missing old paperquid directory");
					markMigrateFromRootToSandboxAsDone(prefs);
				}
			}
		}
	}

	private static void markMigrateFromRootToSandboxAsDone(SharedPreferences prefs) {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(SHARED_PREFERENCE_KEY_MIGRATE_TO_SANDBOX_PERFORMED, true);
		// commit writes synchronously, so the flag is stored before the lock is released.
		prefsEditor.commit();
	    Log.d(TAG, "Marked migration from root to sandbox as performed");
	}

	/**
	 * Skips when the target already exists or the source is missing. renameTo returns false when
	 * the move fails, for example across filesystems, which becomes an IOException that leaves the
	 * flag unset.
	 */
	private static void migrateDataIfNeeded(File oldLocation, File newLocation) throws IOException {
		synchronized(synchObj){
			if(newLocation.exists()){
				Log.d(TAG, "Data migration not needed, new location already exist");
			}else if(!oldLocation.exists()){
				Log.d(TAG, "Data migration not needed, old location doesn't exist");
			}else{
				Log.i(TAG, "Data migration started from " + oldLocation + " to " + newLocation);
				newLocation.getParentFile().mkdirs();
				boolean success = oldLocation.renameTo(newLocation);
				if(!success){
					throw new IOException("Data migration failed: moving from two different device? not supported");
				}
				try{
					// Removing .nomedia files is best effort: runtime errors are logged and the
					// move still counts as done.
					recursivelyDeleteNoMediaFile(newLocation);
				}catch (RuntimeException e) {
					Log.w(TAG, "Couldn't delete no media files, leaving them there", e);
				}
			}
		}
	}

	/**
	 * Recursively deletes the .nomedia files found under the given directory.
	 */
	private static void recursivelyDeleteNoMediaFile(File parent) {
		if (parent == null) {
			return;
		}
		
		Log.v(TAG, ".nomedia remove: inspecting directory: " + parent.getAbsolutePath());
		// The filter keeps directories, for recursion, and .nomedia files, for deletion; listFiles
		// returns null for a non-directory or an I/O error, which ends the walk at that level.
		File[] children = parent.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory() || pathname.getName().equals(".nomedia");
			}
		});
		if (children != null && children.length != 0) {
			for (File child : children) {
				Log.v(TAG, ".nomedia remove: inspecting child: " + child.getAbsolutePath());
				if (child.isDirectory()) {
					recursivelyDeleteNoMediaFile(child);
				} else {
					child.delete();
				}
			}
		} else {
			Log.v(TAG, ".nomedia remove: nothing significative in directory: " + parent.getAbsolutePath());
		}
	}
}
