/*
 * Loads images from file paths into ImageViews off the UI thread. lazyLoadImage either sets a
 * cached bitmap at once or records the key the view now wants in pendingViewsLoading and submits a
 * LazyLoaderTask to the executor. The task decodes through ImageHelper.decodeBestSampledBitmap,
 * caches the result and posts it to the UI thread through the view's Activity. A recycled
 * ImageView may be re-requested before an older task ends, so the pending map decides which key
 * each view still wants, and a task whose key no longer matches drops its result.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.ImageMemoryCache.ImageKey;

import java.io.File;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LazyImageLoader {

	private static final String TAG = "melvavan-"+LazyImageLoader.class.getSimpleName();

	private final ExecutorService executor;
	/**
	 * True only when this loader built the executor, so shutdown leaves an executor passed in with
	 * shutdown false running.
	 */
	private final boolean shutdownWithLoader;
	private final ImageMemoryCache memCache = new ImageMemoryCache();
	/**
	 * Weak keys let a discarded ImageView be collected without explicit removal.
	 */
	private final WeakHashMap<ImageView, ImageKey> pendingViewsLoading = new WeakHashMap<ImageView, ImageKey>();

	public LazyImageLoader(int maxThreads) {
		executor = Executors.newFixedThreadPool(maxThreads);
		shutdownWithLoader = true;
	}

	public LazyImageLoader(ExecutorService executor, boolean shutdown) {
		this.executor = executor;
		shutdownWithLoader = shutdown;
	}

	public void lazyLoadImage(ImageView imageView, String imageUri) {
		lazyLoadImage(imageView, imageUri, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void lazyLoadImage(ImageView imageView, String imageUri, int maxWidth, int maxHeight) {
		ImageKey key = new ImageKey(imageUri, maxWidth, maxHeight);
		Bitmap bitmap = memCache.get(key);

		// Dropping the old pending key means an older task that finishes later sees the view as
		// reused and does not overwrite the image set here.
		removePendingImageView(imageView);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			lazyLoad(imageView, key);
		}
	}

	public void cancelLazyLoadForImage(ImageView imageView) {
		removePendingImageView(imageView);
	}

	/**
	 * With the pending map empty, every in-flight task sees its view as reused and skips decoding
	 * or display.
	 */
	public void lowMemory() {
		memCache.clear();
		synchronized (pendingViewsLoading) {
			pendingViewsLoading.clear();
		}
	}

	public void shutdown() {
		if (shutdownWithLoader) executor.shutdown();
	}

	private void putPendingImageView(ImageView imageView, ImageKey key) {
		synchronized (pendingViewsLoading) {
			pendingViewsLoading.put(imageView, key);
		}
	}

	private void removePendingImageView(ImageView imageView) {
		synchronized (pendingViewsLoading) {
			pendingViewsLoading.remove(imageView);
		}
	}

	private ImageKey getCurrentKeyForImageView(ImageView imageView) {
		synchronized (pendingViewsLoading) {
			return pendingViewsLoading.get(imageView);
		}
	}

	private void lazyLoad(ImageView imageView, ImageKey key) {
		// Submitting to a shut-down executor would throw RejectedExecutionException, so the
		// request is dropped instead and the view keeps its current image.
		if (!executor.isShutdown()) {
			// Recorded before submitting so the task's first reuse check already finds this key.
			putPendingImageView(imageView, key);
			executor.submit(new LazyLoaderTask(key, imageView));
		}
	}

	private class LazyLoaderTask implements Runnable {
		private final ImageKey key;
		private final ImageView imageView;

		private LazyLoaderTask(ImageKey key, ImageView imageView) {
			this.key = key;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			try {
				loadImage();
			} catch (RuntimeException e) {
				Log.e(TAG, "Lazy load failed for " + key + " on " + imageView, e);
			} catch (Error e) {
				Log.e(TAG, "Lazy load failed (Error) for " + key + " on " + imageView, e);
				throw e;
			}
		}

		private void loadImage() {
			// Checked before decoding so no file is read for a view that already wants another
			// image.
			if (!hasImageViewBeenReused()) {
				final Bitmap bitmap = ImageHelper.decodeBestSampledBitmap(key.getMaxWidth(), key.getMaxHeight(),
						new File(key.getUri()));

				if (bitmap != null) {
					// Cached even if the view is reused meanwhile, so a later request for the same
					// key hits memory.
					memCache.put(key, bitmap);
					Activity activity = (Activity) imageView.getContext();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Holding the lock across the check, removal and setImageBitmap keeps
							// other threads from changing this view's entry in between; the nested
							// lock in removePendingImageView re-enters the same monitor.
							synchronized (pendingViewsLoading) {
								if (!hasImageViewBeenReused()) {
									removePendingImageView(imageView);
									imageView.setAnimation(AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in)); 
									imageView.setImageBitmap(bitmap);
								}
							}
						}
					});
				}
			}
		}

		private boolean hasImageViewBeenReused() {
			ImageKey newKey = getCurrentKeyForImageView(imageView);

			// Example: a view requested for key A, then for key B, makes the A task see B and
			// return true; null means cancelled or cleared by lowMemory.
			return newKey == null || !newKey.equals(key);
		}
	}
}
