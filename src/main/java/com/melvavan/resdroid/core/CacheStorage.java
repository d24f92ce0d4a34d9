/*
 * Maps labels to local cache files and runs fetch tasks on a fixed pool of five threads. Each file
 * is named by the MD5 hex of its label and placed under the external cache folder when that folder
 * exists, otherwise under the internal one. Tasks receive whatever listener setTaskListener last
 * set.
 */
package com.melvavan.resdroid.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CacheStorage {

	private static final String TAG = "melvavan-" + CacheStorage.class.getSimpleName();
		
	public static final int THREADS_POOL_SIZE = 5;
	
	private static final String CACHE_DIR = "mc3_res";

	/**
	 * Hashes the label's bytes in the platform default charset and appends each byte, masked to
	 * 0–255, in hex; it returns null if MD5 is unavailable.
	 */
	private static String md5(final String value) {
		String hex;

		hex = null;

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(value.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();

			for (byte element : messageDigest) {
				hexString.append(Integer.toHexString(0xFF & element));
			}

			hex = hexString.toString();
		} catch (NoSuchAlgorithmException nsae) {
			Log.e(TAG, "Unsupported hash function: MD5", nsae);
		}

		return hex;
	}
	
	private CacheTask.TaskListener taskListener;
	

	private File cacheFolder;

	private File externalCacheFolder;
	
	private ExecutorService threadsPool;

	/**
	 * getExternalCacheDir exists only from API level 8 and can return null when external storage
	 * is unavailable, in which case only the internal folder is used.
	 */
	public CacheStorage(Context context) {
		cacheFolder = context.getCacheDir();
		externalCacheFolder = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			externalCacheFolder = context.getExternalCacheDir();
		}

		cacheFolder = new File(cacheFolder, CACHE_DIR);
		cacheFolder.mkdirs();

		if (externalCacheFolder != null) {
			externalCacheFolder = new File(externalCacheFolder, CACHE_DIR);
			externalCacheFolder.mkdirs();
		}
		
		threadsPool = Executors.newFixedThreadPool(THREADS_POOL_SIZE);
	}

	public void setTaskListener(CacheTask.TaskListener taskListener) {
		this.taskListener = taskListener;
	}

	public String getLocalPath(final String label) {
		return new File(getCacheFolder(), md5(label)).getAbsolutePath();
	}

	/**
	 * The folder is chosen on each call, so a new path can land in either folder depending on
	 * whether the external folder exists at that moment.
	 */
	private File getCacheFolder() {
		return (externalCacheFolder != null && externalCacheFolder.exists()) ? externalCacheFolder
				: cacheFolder;
	}

	public boolean update(CacheEntity cacheReference) {
		CacheTask task = new CacheTask(cacheReference, taskListener);
		// After shutDown, submit throws RejectedExecutionException instead of returning null.
		return (threadsPool.submit(task) != null);
	}

	public boolean exist(CacheEntity reference) {
		return reference.getStatus().equals(CacheEntity.Status.Completed)
				&& (new File(reference.getLocalPath())).exists();
	}

	/**
	 * Rejects new tasks, then waits at most two seconds; running tasks are not interrupted and may
	 * still report afterwards.
	 */
	public void shutDown() {
		threadsPool.shutdown();
		try {
			threadsPool.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.d(TAG, "Cannot stop the cache tasks threads pool.", e);
		}
	}
	
}
