/*
 * Shows images in ImageViews by label, using an in-memory LRU of bitmaps whose keys compare by
 * path, and decodes in the background otherwise. load tries the memory cache first. On a miss, or
 * when the cached bitmap is smaller than the view needs, loadBitmap puts a placeholder tied to a
 * new decoder task on the view. If ResourcesManger already has a fresh local file, the task runs
 * at once; otherwise it waits in pendingDecoding until onCached starts it or onFetchFail drops it.
 * onDecoded puts each result on its view and into the memory cache.
 */
package com.melvavan.resdroid.images;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.melvavan.resdroid.core.CacheObserver;
import com.melvavan.resdroid.core.ResourcesManger;
import com.melvavan.resdroid.support.lru.LruCache;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageViewLoader implements  CacheObserver, BitmapDecoderTask.OnBitmapDecodingListener<ImageView> {
	private static final String TAG = "melvavan-" + ImageViewLoader.class.getSimpleName();

	/**
	 * Budget in bytes, matching sizeOf: 4 MiB holds five 500x400 ARGB_8888 bitmaps of 800000 bytes
	 * each.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024 * 1024 * 4;

	private ResourcesManger resourcesManager;
	/**
	 * Tasks waiting for a download, guarded by synchronizing on the list; Java monitors are
	 * reentrant, so an onCached run by fetch inside loadBitmap can take the same lock.
	 */
	LinkedList<BitmapDecoderTask<ImageView>> pendingDecoding;
	private BitmapCache memoryCache;
	private int maxWidth;
	private int maxHeight;
	
	/**
	 * True when the view has no task, or has a task for another label, which is then cancelled;
	 * false when a task for this label is already running or waiting, so no duplicate starts.
	 */
	public static boolean cancelPotentialWork(String label, ImageView view) {
	    boolean shouldLoad = true;
		final BitmapDecoderTask<?> decoderTask = getDecoderTask(view);
		if (decoderTask != null) {
			final String imageLabel = decoderTask.getLabel();
			if (imageLabel.compareTo(label) != 0) {
				decoderTask.cancel(true);
			} else {
				shouldLoad = false;
			}
		}
		return shouldLoad;
	}

	private static BitmapDecoderTask<?> getDecoderTask(ImageView view) {
		if (view != null) {
			final Drawable drawable = view.getDrawable();
			if (drawable instanceof BitmapDecoderPlaceholder<?>) {
				final BitmapDecoderPlaceholder<?> bitmapDecoderPlaceholder = (BitmapDecoderPlaceholder<?>)drawable;
				return bitmapDecoderPlaceholder.getDecodingTask();
			}
		}
		return null;
	}
	
	public ImageViewLoader(ResourcesManger resourcesManager, int maxWidth, int maxHeight) {
	    this.memoryCache = new BitmapCache(DEFAULT_CACHE_SIZE);
		this.resourcesManager = resourcesManager;
		this.pendingDecoding = new LinkedList<BitmapDecoderTask<ImageView>>();
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}
	
	/**
	 * Stores the bitmap when no stored key shares its path, or replaces the stored one when the
	 * copied key comes back volatile. For example, a stored 200x200 is replaced by a new 400x300,
	 * while a stored 400x300 is kept over a new 200x200. The copy absorbs the recomputed flag, so
	 * the caller's key keeps its own.
	 */
	private void addBitmapToMemoryCache(BitmapCacheKey reference, Bitmap bitmap) {
	    BitmapCacheKey newReference = new BitmapCacheKey(reference);
	    Bitmap oldBitmap = this.getBitmapFromMemCache(newReference);
	    
	    // A volatile key means the new bitmap replaces the cached one, so the old one is removed.
	    // It is not recycled: views may still draw it.
	    if (newReference.isVolatile()) {
	        oldBitmap = this.memoryCache.remove(newReference);
	    }
	    
	    if (oldBitmap == null || newReference.isVolatile()) {
	        this.memoryCache.put(reference, bitmap);
	    }
	}
	
	/**
	 * Marks the argument volatile when the stored key with the same path is volatile or smaller in
	 * either dimension; callers read that flag afterwards. The lookup matches by path alone, so a
	 * bitmap of any size comes back.
	 */
	private Bitmap getBitmapFromMemCache(BitmapCacheKey reference) {
	    final Map<BitmapCacheKey, Bitmap> snapshot = this.memoryCache.snapshot();
	    final Set<BitmapCacheKey> keySet = snapshot.keySet();
	    for (BitmapCacheKey key : keySet) {
	        if (key.equals(reference)) {
	            reference.setVolatile(key.isVolatile() || reference.getWidth() > key.getWidth() || reference.getHeight() > key.getHeight());
	            break;
	        }
	    }
	    return this.memoryCache.get(reference);
	}

	public void load(String label, ImageView view) {
	    int width;
	    if (view.getMeasuredWidth() > 0) {
	        width = view.getMeasuredWidth();
	    } else {
	        width = this.maxWidth;
	    }
        int height = view.getMeasuredHeight() > 0 ? view.getMeasuredHeight() : this.maxHeight;
        
        final BitmapCacheKey cacheKey = new BitmapCacheKey(label, width, height);
        Bitmap bitmap = getBitmapFromMemCache(cacheKey);
        if (bitmap != null) {
            // A task still decoding another label for this view must not replace this bitmap.
            cancelPotentialWork(label, view);
            view.setImageBitmap(bitmap);
            // A smaller or fallback-sized bitmap is shown now and decoded again at the needed
            // size.
            if (cacheKey.isVolatile()) {
                loadBitmap(label, view);
            }
        } else {
            loadBitmap(label, view);
        }
	}
	
	private void loadBitmap(String label, ImageView view) {
        synchronized (this.pendingDecoding) {
            if (ImageViewLoader.cancelPotentialWork(label, view)) {
                final BitmapDecoderTask<ImageView> bitmapDecoderTask = new BitmapDecoderTask<ImageView>
                        (label, view, this.maxWidth, this.maxHeight);
                bitmapDecoderTask.setDecodingListener(this);
                // The placeholder keeps what the view shows and links the view to its task, so a
                // later load for another label cancels it.
                final Drawable shown = view.getDrawable();
                view.setImageDrawable(new BitmapDecoderPlaceholder<ImageView>(view.getResources(),
                        shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null,
                        new WeakReference<BitmapDecoderTask<ImageView>>(bitmapDecoderTask)));
                
                final String localPath = this.resourcesManager.getCached(label);
                if (localPath != null) {
                    bitmapDecoderTask.setImagePath(localPath);
                    bitmapDecoderTask.execute();
                } else {
                    // Queued before fetch so that an onCached which fetch runs before returning
                    // finds the task.
                    this.pendingDecoding.add(bitmapDecoderTask);
                    this.resourcesManager.fetch(label, this);
                }
            }
        }
	}

	@Override
	public void onCached(String label, boolean isChanged) {
	    synchronized (this.pendingDecoding) {
	        final List<BitmapDecoderTask<ImageView>> pendingCopy = new LinkedList<BitmapDecoderTask<ImageView>>(this.pendingDecoding);
	        for (BitmapDecoderTask<ImageView> bitmapDecoderTask : pendingCopy) {
	            if (bitmapDecoderTask.getLabel().compareTo(label) == 0) {
	                this.pendingDecoding.remove(bitmapDecoderTask);
	                // A task cancelled while it waited was replaced by a later load of its view.
	                if (bitmapDecoderTask.isCancelled()) {
	                    continue;
	                }
	                
	                // Obtain the file path for label.
	                final String localPath = this.resourcesManager.getCached(label);
	                if (localPath != null) {
	                    bitmapDecoderTask.setImagePath(localPath);
	                    bitmapDecoderTask.execute();
	                } else {
	                    // The path couldn't be retrieved from the cache.
	                    Log.e(TAG, "Cannot load the image from the cache.");
	                }
	            }
        	}
	    }
	}

	@Override
	public void onFetchFail(String label) {
	    synchronized (this.pendingDecoding) {
	        final List<BitmapDecoderTask<ImageView>> pendingCopy = new LinkedList<BitmapDecoderTask<ImageView>>(this.pendingDecoding);
	        for (BitmapDecoderTask<ImageView> bitmapDecoderTask : pendingCopy) {
	            if (bitmapDecoderTask.getLabel().compareTo(label) == 0) {
	                this.pendingDecoding.remove(bitmapDecoderTask);
	            }
	        }
	    }
	}

    @Override
    public void onDecoded(BitmapCacheKey reference, Bitmap bitmap, ImageView view) {
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
        this.addBitmapToMemoryCache(reference, bitmap);
    }
    
    private static class BitmapCache extends LruCache<BitmapCacheKey, Bitmap> {
        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(BitmapCacheKey key, Bitmap bitmap) {
            return (bitmap.getRowBytes() * bitmap.getHeight());
        }
    }
}
