/*
 * Contract for loading an image into an ImageView by label or Uri.
 */
package com.melvavan.resdroid.images;

import android.net.Uri;
import android.widget.ImageView;

public interface RemoteImagesLoader {
    void loadBitmap(String label, ImageView view);
    
    void loadBitmap(Uri uri, ImageView view);
}
