package com.melvavan.paperquid.custom.lanemondial.lanemondial.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image helper to reduce the memory footprint on loading large images.
 * 
 */
public class ImageHelper {
	
	/**
	 * Not read in this class; passing it as a bound makes findBestSampleSize return 1, so
	 * the image is decoded at full size.
	 */
	public final static int UNBOUND = Integer.MAX_VALUE;

	private static final String TAG = "melvavan-"+ImageHelper.class.getSimpleName();

	/**
	 * Transforms a bitmap into a rounded corner bitmap.
	 * 
	 * @param src the source image.
	 * @param borderRadius the border radius.
	 * @return the rounded bitmap image.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap src, int borderRadius) {
		// Stays null for a null source, so callers must handle a null result.
		Bitmap output = null;

		if (src != null) {
			output = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
					Bitmap.Config.ARGB_8888);

			final Canvas canvas = new Canvas(output);
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = borderRadius;

			paint.setAntiAlias(true);
			// Clears the new bitmap to fully transparent so the area outside the rounded shape
			// stays see-through.
			canvas.drawARGB(0, 0, 0, 0);
			// Only the opaque alpha of this colour matters; the round rect serves as the mask.
			paint.setColor(0xFF424242);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			// SRC_IN keeps the source pixels only where the mask is already drawn. The mask must
			// be drawn first, or nothing shows.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(src, rect, rect, paint);
		}
		return output;
	}

	/**
	 * Loads the image having the best quality relative to the context's display.
	 * 
	 * @param context the context.
	 * @param imageFile the image file.
	 * @return the image/bitmap.
	 */
	public static Bitmap decodeBestSampledBitmap(Context context, File imageFile) {
		Display display = getDisplay(context);
		return decodeBestSampledBitmap(display, imageFile);
	}

	/**
	 * Loads the image having the best quality relative to the given display.
	 * 
	 * @param display the display to reduce image size to.
	 * @param imageFile the image file.
	 * @return the image/bitmap.
	 */
	public static Bitmap decodeBestSampledBitmap(Display display, File imageFile) {
		int deviceWidth = display.getWidth();
		int deviceHeight = display.getHeight();

		return decodeBestSampledBitmap(deviceWidth, deviceHeight, imageFile);
	}

	/**
	 * Loads the image having the best quality relative a certain generic bound.
	 * 
	 * @param maxWidth the max image width.
	 * @param maxHeight the max image height.
	 * @param imageFile the image file.
	 * @return the image/bitmap.
	 */
	public static Bitmap decodeBestSampledBitmap(int maxWidth, int maxHeight, File imageFile) {
		Bitmap result = null;
		// A null result means the file could not be opened; the bitmap is then never decoded.
		BitmapFactory.Options sizeOpts = fetchImageSize(imageFile);

		if (sizeOpts != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();

			// Only the sample size is set. Every other option keeps its default, so pixels are
			// fully decoded.
			opts.inSampleSize = findBestSampleSize(maxWidth, maxHeight, sizeOpts.outWidth, sizeOpts.outHeight);
			result = decodeBitmap(imageFile, opts);
		}
		return result;
	} 

	/**
	 * Decodes a bitmap image from the given file.
	 * 
	 * @param file the image file.
	 * @param opts the bitmap options or null.
	 * @return the image/bitmap.
	 */
	public static Bitmap decodeBitmap(File file, BitmapFactory.Options opts) {
		FileInputStream fs = null;
		Bitmap result = null;

		try {
			fs = new FileInputStream(file);
			// The result is null when the stream is not a decodable image.
			result = BitmapFactory.decodeStream(fs, null, opts);
		} catch (FileNotFoundException e) {
			// A missing file is logged and gives a null bitmap rather than an exception.
			Log.e(TAG, "Cannot load the page '" + file.getAbsolutePath() + "' resources.", e);
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to release the image input stream.", e);
				}
			}
		}
		return result;
	}

	/**
	 * Fetches the image file size in pixels.
	 * 
	 * @param imageFile the image file.
	 * @return the options holding the image size, or null if the file cannot be read.
	 */
	public static BitmapFactory.Options fetchImageSize(File imageFile) {
		InputStream fs = null;
		BitmapFactory.Options opts = null;

		try {
			opts = new BitmapFactory.Options();
			// Reads only the header into outWidth/outHeight, with no pixel allocation, so large
			// files are cheap to measure.
			opts.inJustDecodeBounds = true;
			fs = new FileInputStream(imageFile);
			BitmapFactory.decodeStream(fs, null, opts);
		} catch (FileNotFoundException e) {
			opts = null;
			Log.e(TAG, "Cannot fetch the '" + imageFile.getAbsolutePath() + "' resources.", e);
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to release the image input stream.", e);
				}
			}
		}
		return opts;
	} 

	/**
	 * Finds the image sample size relative to the given context's display.
	 * 
	 * @param context the context.
	 * @param imageWidth the image width.
	 * @param imageHeight the image height.
	 * @return the sample size.
	 */
	public static int findBestSampleSize(Context context, int imageWidth, int imageHeight) {
		Display display = getDisplay(context);
		return findBestSampleSize(display, imageWidth, imageHeight);
	}

	/**
	 * Finds the image sample size relative to the given display.
	 * 
	 * @param display the display to reduce image size to.
	 * @param imageWidth the image width.
	 * @param imageHeight the image height.
	 * @return the sample size.
	 */
	public static int findBestSampleSize(Display display, int imageWidth, int imageHeight) {
		int deviceWidth = display.getWidth();
		int deviceHeight = display.getHeight();
		return findBestSampleSize(deviceWidth, deviceHeight, imageWidth, imageHeight);
	}

	/**
	 * Finds the image sample size relative to the given bounds.
	 * 
	 * @param maxImageWidth the max image width.
	 * @param maxImageHeight the max image height.
	 * @param imageWidth the image width.
	 * @param imageHeight the image height.
	 * @return the sample size.
	 */
	public static int findBestSampleSize(int maxImageWidth, int maxImageHeight, int imageWidth, int imageHeight) {
		// Result is always a power of two. Example: 4000x3000 into 1080x1920 gives 2 (2000x1500),
		// then 4 (1000x750), so 4.
		int sampleSize = 1;

		// Both sides must fit. Halving stops as soon as neither exceeds its bound, so the image
		// stays as large as possible.
		while (imageWidth > maxImageWidth || imageHeight > maxImageHeight) {
			sampleSize <<= 1;
			imageWidth >>= 1;
			imageHeight >>= 1;
		}
		return sampleSize;
	}

	public static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}
}
