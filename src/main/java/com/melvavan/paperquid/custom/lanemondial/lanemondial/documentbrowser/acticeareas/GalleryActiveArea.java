/*
 * Builds a gallery area on a page from an ordered list of image sources. A click opens
 * ShowGalleryActiveAreaActivity, which shows one pager page per source in the order the sources
 * were added.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas;

import android.content.Context;
import android.content.Intent;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

import java.util.ArrayList;

public class GalleryActiveArea extends ActiveArea {
    private ArrayList<String> sources;

    public GalleryActiveArea(int pageNumber) {
        super(pageNumber);
        this.sources = new ArrayList<String>();
    }

    public void setCaching(boolean caching) {
    }

    public void addSource(String source) {
        this.sources.add(source);
    }

    protected int getIconId() {
        return R.drawable.ic_gallery;
    }

    protected boolean hasIcon() {
        return true;
    }

    protected boolean hasBackground() {
        return true;
    }

    public void performClick(Context context) {
        Intent intent = new Intent(context, ShowGalleryActiveAreaActivity.class);
        // The key matches ShowGalleryActiveAreaActivity.EXTRA_GALLERY_URLS. Without this extra,
        // that activity logs an error and finishes at once.
        intent.putExtra("gallery_urls", sources);
        context.startActivity(intent);
    }
}
