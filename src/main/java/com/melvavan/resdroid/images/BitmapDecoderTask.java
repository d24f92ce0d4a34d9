/*
 * Decodes a local image file on a background thread into a bitmap subsampled toward its view's
 * size, then hands it with a cache key to a listener on the UI thread. The view is held weakly, so
 * the task does not keep it alive. setImagePath must point at the file before execute, because the
 * path starts out as the label.
 */
package com.melvavan.resdroid.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

public class BitmapDecoderTask<ViewType extends View> extends AsyncTask<Void, Void, Bitmap> {
    private static final String TAG = "melvavan-" + BitmapDecoderTask.class.getSimpleName();

    public static enum DecodingOptions {
        OptimizeMemory,
        OptimizeQuality,
    }
	public interface OnBitmapDecodingListener<CallbackViewType> {
		void onDecoded(BitmapCacheKey reference, Bitmap bitmap, CallbackViewType view);
	}

	// Decoding variables
	private WeakReference<ViewType> viewReference;
	private int requiredWidth, requiredHeight;
	private String label, path;

	private OnBitmapDecodingListener<ViewType> decodingListener;
	private DecodingOptions decodingOptions;

	private int maxWidth, maxHeight;
	/**
	 * True when a fallback size was used; it makes the resulting cache key volatile.
	 */
	private boolean fake;

	public BitmapDecoderTask(String label, ViewType view, int maxWidth, int maxHeight) {
		this.label = label;
        this.path = label;
        this.requiredWidth = view.getMeasuredWidth();
		this.requiredHeight = view.getMeasuredHeight();
		this.viewReference = new WeakReference<ViewType>(view);
		this.decodingListener = null;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.fake = false;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		ViewType view = null;
		if (this.viewReference != null) {
			view = this.viewReference.get();
		}

		if (view != null) {
		    // Reads the size again at execute time; for example, a 0x0 view with a maximum of
		    // 800x600 decodes for 800x600 and is marked fake.
		    this.requiredWidth = view.getMeasuredWidth() > 0 ? view.getMeasuredWidth() : maxWidth;
		    this.requiredHeight = view.getMeasuredHeight() > 0 ? view.getMeasuredHeight() : maxHeight;
		    this.fake = view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0;
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		if (isCancelled()) {
			return null;
		}

		Log.v(TAG, "Start the image decoding for: " + path);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the bounds, without allocating pixels, so the sample size is
		// known before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(this.path, options);
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, this.requiredWidth, this.requiredHeight);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(this.path, options);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		ViewType view = null;
		// A cancelled task or a failed decode never reaches the listener; a collected view still
		// reaches it, as null.
		if (isCancelled()) {
			result = null;
		}

		if (this.viewReference != null && result != null) {
			view = this.viewReference.get();

			if (this.decodingListener != null) {
				final BitmapCacheKey reference = new BitmapCacheKey(this.label, this.requiredWidth, this.requiredHeight);
				reference.setVolatile(this.fake);
				this.decodingListener.onDecoded(reference, result, view);
			}
		}
	}

	/**
	 * Halves the bounds until both fit, doubling the sample size each step. For example, 1000x800
	 * into 300x300 goes through 500x400 to 250x200, giving 4. OptimizeMemory uses 4; any other
	 * value, null included, backs off to 2 and decodes 500x400.
	 */
	public int calculateSampleSize(int realWidth, int realHeight, int requiredWidth, int requiredHeight) {
		int result = 1;
		int sampleSize = 1;

		while (realWidth > requiredWidth || realHeight > requiredHeight) {
		    sampleSize = sampleSize << 1;
		    realWidth = realWidth >> 1;
		    realHeight = realHeight >> 1;
		}

		if (DecodingOptions.OptimizeMemory.equals(this.decodingOptions)) {
		    result = sampleSize;
		} else if (sampleSize > 1) {
		    sampleSize = sampleSize >> 1;
		    result = sampleSize;
		}

		return result;
	}

	public String getLabel() {
        return this.label;
    }

	public void setImagePath(String path) {
	    this.path = path;
	}
	
	public void setDecodingListener(OnBitmapDecodingListener<ViewType> decodingListener) {
		this.decodingListener = decodingListener;
	}
}
