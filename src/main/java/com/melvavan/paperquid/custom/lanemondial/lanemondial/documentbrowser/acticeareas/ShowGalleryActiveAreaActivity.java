/*
 * Shows gallery images full screen in a ViewPager, with pinch zoom on each page. Touches on the
 * pager go to an IssuePagerController. When a scale gesture starts, the controller's Behavior
 * begins a fake drag, which holds the pager's own paging. This activity listens to the controller
 * together with the fragment on screen. Each page change resets the zoom and swaps that fragment
 * in as the second listener. The fake drag ends when the zoom returns to 1 or less, or when a
 * zoomed scroll runs past the image edge. In that second case the pager also moves one page in the
 * scroll's direction.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager.IssuePagerController;

public class ShowGalleryActiveAreaActivity extends FragmentActivity implements IssuePagerController.TransformationListener {
    private static final String TAG = "melvavan-" + ShowGalleryActiveAreaActivity.class.getSimpleName();

    public static final String EXTRA_GALLERY_URLS = "gallery_urls";

    private IssuePagerController pagerController;
    private ViewPager viewPager;
    private GalleryActiveAreaAdapter pagerAdapter;
    /**
     * Becomes true once a page fragment has been registered with the controller. Before that,
     * scale-end and scroll events are ignored.
     */
    private boolean hasTheFirstFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gallery_active_areas);

        hasTheFirstFragment = false;

        // Without the URL list, the pager and controller are never built and the activity
        // finishes.
        if (!getIntent().hasExtra(EXTRA_GALLERY_URLS)) {
            Log.e(TAG, "The extra mandatory paramenter is missing: " + EXTRA_GALLERY_URLS);
            finish();

        } else {
            pagerController = new IssuePagerController(this);
            pagerController.addZoomListener(this);

            // Init the adapter
            pagerAdapter = new GalleryActiveAreaAdapter(getSupportFragmentManager(),
                    getIntent().getStringArrayListExtra(EXTRA_GALLERY_URLS));

            // Init the view pager
            viewPager = (ViewPager) findViewById(R.id.gallery_active_areas_pager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch on the pager goes through the controller, and its return value
                    // decides whether the pager consumes the event.
                    return pagerController.postTouchEvent(event);
                }
            });

            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    handlePageSelected(position);
                }
            });

            pagerController.setBehavior(new IssuePagerController.Behavior() {
                @Override
                public boolean canScale() {
                    // Scaling is allowed only while a fake drag holds the pager. beginFakeDrag
                    // returns false if the user is already dragging, and in that case no zoom
                    // starts.
                    return viewPager.isFakeDragging() || viewPager.beginFakeDrag();
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A fake drag left running through a rotation would keep the pager locked, so it is ended
        // before the page is wired again.
        if (viewPager.isFakeDragging()) {
            viewPager.endFakeDrag();
        }

        handlePageSelected(viewPager.getCurrentItem());

        pagerController.postRotationEvent();
    }

    private void handlePageSelected(int position) {
        // The order matters. The old page's zoom is reset, and the listeners are cleared, before
        // the activity and the new fragment are added back. This way gestures reach only the page
        // on screen.
        pagerController.resetZoom();
        pagerController.removeAllZoomListeners();

        pagerController.addZoomListener(this);

        // Returns null if the pager has not created that page yet. The warning below covers that
        // case.
        Fragment fragment = pagerAdapter.getFragmentAtPosition(position);
        if (fragment instanceof IssuePagerController.TransformationListener) {
            hasTheFirstFragment = true;
            pagerController.addZoomListener((IssuePagerController.TransformationListener) fragment);
        } else {
            Log.w(TAG, "can't handle page selected at position: " + position + " no or unknown fragment: " + fragment);
        }
    }

    public void performScaleBegin(float scaleFactor) {
        // Covers the page shown before any page change. It gets wired to the controller on its
        // first pinch instead.
        if (!hasTheFirstFragment) {
            Fragment fragment = pagerAdapter.getFragmentAtPosition(viewPager.getCurrentItem());
            if (fragment instanceof IssuePagerController.TransformationListener) {
                handlePageSelected(viewPager.getCurrentItem());
            }
        }
    }

    public void performScale(float focusX, float focusY, float scaleFactor) {
        // Do nothing
    }

    public void performScaleCompleted(float focusX, float focusY, float scaleFactor) {
        if (hasTheFirstFragment) {
            // A scale of 1 or less means the image is back to its normal size, so ending the fake
            // drag gives swiping back to the pager.
            if (scaleFactor <= 1.0f && viewPager.isFakeDragging()) {
                viewPager.endFakeDrag();
            }
        }
    }

    public void performScroll(float focusX, float focusY, int state) {
        if (hasTheFirstFragment) {
            // FLAG_OUTBOUNDS: scrolled out of bound, FLAG_LEFT: scroll direction
            if ((state & FLAG_OUTBOUNDS) > 0 && viewPager.isFakeDragging()) {
                viewPager.endFakeDrag();

                // FLAG_LEFT set means the page before; clear means the page after.
                int offset = ((state & FLAG_LEFT) > 0 ? -1 : 1);

                Log.d(TAG, "Scrolling from page " + viewPager.getCurrentItem() + " to page " + (viewPager.getCurrentItem() + offset) + " out of bound while scrolling in zoom mode");

                viewPager.setCurrentItem(viewPager.getCurrentItem() + offset, true);
            }
        }
    }

}
