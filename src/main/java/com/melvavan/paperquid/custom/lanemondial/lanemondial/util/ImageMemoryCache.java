/*
 * Caches decoded bitmaps in memory, keyed by image path together with the size bound used to
 * decode it, and holds each bitmap through a soft reference so the garbage collector may reclaim
 * it under memory pressure. Every map access locks the map itself, so worker threads and the UI
 * thread can share one cache.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageMemoryCache {
	
	private HashMap<ImageKey, SoftReference<Bitmap>> cache;

	public ImageMemoryCache() {
		cache = new HashMap<ImageKey, SoftReference<Bitmap>>();
	}

	public Bitmap get(ImageKey key) {
		synchronized (cache) {
			Bitmap bitmap = null;

			if (cache.containsKey(key)) {
				SoftReference<Bitmap> bitmapRef = cache.get(key);

				// The referent may already have been collected, so null means either no entry or a
				// cleared reference, and a cleared entry stays in the map until overwritten or
				// cleared.
				bitmap = bitmapRef.get();
			}
			return bitmap;
		}
	}

	public void put(ImageKey key, Bitmap bitmap) {
		synchronized (cache) {
			cache.put(key, new SoftReference<Bitmap>(bitmap));
		}
	}

	public void clear() {
		synchronized (cache) {
			cache.clear();
		}
	}

	public static class ImageKey {
		private final String uri;
		private final int maxWidth;
		private final int maxHeight;
		/**
		 * Computed once from the string "w<maxWidth>h<maxHeight>_<uri>"; for example, uri "a.png"
		 * with bounds 100 and 200 hashes "w100h200_a.png".
		 */
		private final int hash;

		public ImageKey(String uri) {
			// Integer.MAX_VALUE bounds make findBestSampleSize return 1, so this key stands for
			// the full-size decode.
			this(uri, Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		public ImageKey(String uri, int maxWidth, int maxHeight) {
			this.uri = uri;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;

			StringBuilder sb = new StringBuilder();

			sb.append('w').append(maxWidth);
			sb.append('h').append(maxHeight);
			sb.append('_').append(uri);
			hash = sb.toString().hashCode();
		}

		public String getUri() {
			return uri;
		}

		public int getMaxWidth() {
			return maxWidth;
		}

		public int getMaxHeight() {
			return maxHeight;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object o) {
			boolean eq = o == this;

			if (!eq && o instanceof ImageKey) {
				ImageKey key = (ImageKey) o;
				eq = key.hash == hash && key.maxWidth == maxWidth && key.maxHeight == maxHeight
						&& key.uri.equals(uri);
			}
			return eq;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append("ImageKey [uri=").append(uri).append(", maxWidth=")
					.append(maxWidth).append(", maxHeight=").append(maxHeight)
					.append("]");

			return sb.toString();
		}
	}
}
