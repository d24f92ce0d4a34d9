/*
 * Drawable that shows a placeholder bitmap while weakly holding the decoding task for its view, so
 * the loader can find and cancel that task through the view's drawable.
 */
package com.melvavan.resdroid.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class BitmapDecoderPlaceholder<ViewType extends View> extends BitmapDrawable {
    private final WeakReference<BitmapDecoderTask<ViewType>> taskReference;

    public BitmapDecoderPlaceholder(Resources resources, Bitmap placeholder, WeakReference<BitmapDecoderTask<ViewType>> task) {
        super(resources, placeholder);
        this.taskReference = task;
    }

    /**
     * Null once the task has been collected.
     */
    public BitmapDecoderTask<ViewType> getDecodingTask() {
        return this.taskReference.get();
    }
}
