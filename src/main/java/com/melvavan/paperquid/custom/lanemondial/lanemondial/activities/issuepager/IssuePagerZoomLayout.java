/*
 * Zooms its child views for the issue pager. As a transformation listener it receives a scale
 * factor and a pivot from the scale and scroll callbacks, stores them in shared fields and
 * redraws. onDraw applies that scale to the canvas before the children are drawn. The touch
 * handlers rewrite event coordinates with the same factor and pivot before passing events on to
 * LinearLayout. The fields start at factor 1 and pivot (0,0), which leaves drawing and touches
 * unchanged until the first performScale call.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class IssuePagerZoomLayout extends LinearLayout implements IssuePagerController.TransformationListener {

    /**
     * Current zoom; 1.0 means no scaling, and the touch handlers skip coordinate mapping only at
     * exactly this value.
     */
    private float scaleFactor;
    private float pivotX;
    private float pivotY;

    public IssuePagerZoomLayout(final Context context, final AttributeSet attributes) {

        // Delegate
        super(context, attributes);

        // Initialization
        initialize();
    }

    public IssuePagerZoomLayout(final Context context) {

        // Delegate
        super(context);

        // Initialization
        initialize();
    }

    private void initialize() {

        // Initialization
        scaleFactor = 1.0f;
        pivotX = 0;
        pivotY = 0;
        // ViewGroups skip onDraw by default; clearing this flag makes the override below run on
        // every invalidate.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        // Delegate
        super.onDraw(canvas);

        // Scaling (left applied so that the children are drawn scaled)
        canvas.save();
        // Scaling around the pivot keeps that point fixed on screen while everything else moves
        // away from it by the factor.
        canvas.scale(scaleFactor, scaleFactor, pivotX, pivotY);
    }

    @Override
    public void performScaleBegin(final float factor) {
    }

    @Override
    public void performScale(final float pivotX, final float pivotY, final float factor) {

        // Update the parameters
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.scaleFactor = factor;

        // Update view
        invalidate();
    }

    /**
     * Scroll updates move only the pivot and keep the factor; when the FLAG_OUTBOUNDS bit is set
     * in scrollFlags, the stored pivot and the drawing stay as they were.
     */
    @Override
    public void performScroll(final float pivotX, final float pivotY, final int scrollFlags) {

        // Follow the pivot only while the scroll stays within bounds
        if ((scrollFlags & FLAG_OUTBOUNDS) == 0) {

            // Set parameters
            this.pivotX = pivotX;
            this.pivotY = pivotY;

            // Trigger a refresh
            invalidate();
        }
    }

    @Override
    public void performScaleCompleted(final float pivotX, final float pivotY, final float factor) {
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {

        // Adapt the coordinates
        float x = event.getX();
        float y = event.getY();
        if (scaleFactor != 1.0f) {

            // Adapt coordinate
            float scale = 1.0f / scaleFactor;
            float[] destination = new float[] { x, y };
            Matrix matrix = new Matrix();
            // This inverts the draw scaling: with factor 2 and pivot (100,100), a touch at
            // (300,100) maps to 100 + (300-100)*0.5 = 200 on x, the unscaled child coordinate.
            matrix.preScale(scale, scale, pivotX, pivotY);
            matrix.mapPoints(destination);
            x = destination[0];
            y = destination[1];
        }
        // The event itself is rewritten, so the superclass and any child that receives this event
        // see the mapped location.
        event.setLocation(x, y);

        // Delegate
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Adapt the coordinates
        float x = event.getX();
        float y = event.getY();
        if (scaleFactor != 1.0f) {

            // Adapt coordinate
            float scale = scaleFactor;
            float[] destination = new float[] { x, y };
            Matrix matrix = new Matrix();
            // Here the matrix scales by the factor itself, not its inverse, around the same pivot.
            matrix.preScale(scale, scale, pivotX, pivotY);
            matrix.mapPoints(destination);
            x = destination[0];
            y = destination[1];
        }
        event.setLocation(x, y);

        // Delegate
        return super.onTouchEvent(event);
    }
}
