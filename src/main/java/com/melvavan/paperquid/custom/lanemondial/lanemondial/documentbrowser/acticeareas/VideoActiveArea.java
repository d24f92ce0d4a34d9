package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

public class VideoActiveArea extends ActiveArea {
    private String source;

    public VideoActiveArea(int pageNumber) {
        super(pageNumber);
    }

    /**
     * Stored as a string and parsed into a Uri only when clicked.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public void setCaching(boolean cacheing) {
    }

    public void setAutoplay(boolean autoplay) {
    }

    public void setFullScreen(boolean fullscreen) {
    }

    protected int getIconId() {
        return R.drawable.ic_video;
    }

    protected boolean hasIcon() {
        return true;
    }

    protected boolean hasBackground() {
        return true;
    }

    public void performClick(Context context) {
        Uri sourceUri = Uri.parse(source);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType is used because calling setData and setType one after the other would
        // clear the value set first.
        intent.setDataAndType(sourceUri, "video/*");

        context.startActivity(intent);
    }
}
