/*
 * Shows one issue page in a fragment whose root layout is the zooming layout; the pager's zoom
 * callbacks reach that layout through getTransformationListenerDelegate. The page bitmap is
 * decoded through a single loader id. The low-resolution source is decoded at factor 1 once the
 * activity exists and again after a memory restore. A resolution change restarts that same id on
 * the high-resolution source, so either result is delivered to the same PageView. Releasing memory
 * destroys that loader, and the reset callback recycles the view's bitmap.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

public class IssueSinglePageFragment extends IssuePageFragment {

    private static final boolean DEBUG = false;
    private static final String TAG = "melvavan-" + IssueSinglePageFragment.class.getSimpleName();
    protected static final int IMAGE_DECODING_LOADER_ID = 100;
    public static final String PAGE_SOURCE_RELATIVE_PATH_LOW = "issue_page_fragment_page_source_low";
    public static final String PAGE_SOURCE_RELATIVE_PATH_HIGH = "issue_page_fragment_page_source_high";
    /**
     * This caps the decoding factor for the high-resolution source: a requested factor of 6 is
     * decoded at 4, while 2.5 passes through unchanged.
     */
    private static final float MAX_RESOLUTION_FACTOR = 4.0f;
    private PageView pageView;
    private IssuePagerController.TransformationListener transformationListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Layout creation
        View view = inflater.inflate(R.layout.issue_single_pager_item, container, false);
        pageView = (PageView) view.findViewById(R.id.issue_single_pager_item_image);
        // The inflated root must be an IssuePagerZoomLayout, or this cast throws; the fragment
        // keeps it only as a listener to hand to the pager.
        transformationListener = (IssuePagerZoomLayout) view;

        // Return the view
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        // Delegate
        super.onActivityCreated(savedInstanceState);

        // Images loading
        startImageDecoding(IMAGE_DECODING_LOADER_ID, getArguments().getString(PAGE_SOURCE_RELATIVE_PATH_LOW), 1.0f);
    }

    @Override
    public void onDestroy() {

        // Delegate
        super.onDestroy();

        // Destroy loader
        getLoaderManager().destroyLoader(IMAGE_DECODING_LOADER_ID);

        // Handle memory
        pageView.recycle();
        pageView.showActiveAreas(null);

        // Release the resources
        pageView = null;
        // The fields are cleared last because the recycle and active-area calls above still need
        // pageView.
        transformationListener = null;
    }

    @Override
    protected Loader<Bitmap> onCreateImageLoader(final int id, final Bundle bundle) {

        // Image loader creation
        Loader<Bitmap> loader;
        switch (id) {

            // Handle the loader request
            case IMAGE_DECODING_LOADER_ID:
                // The loader arguments must carry an ImageLoaderRequest parcel under this key; low
                // and high resolution requests both come through here because they share one id.
                loader = new ImageLoader(getActivity(), (ImageLoaderRequest) bundle.getParcelable("issue_loader_bundle_image_loader_request"));
                break;

            // Handle the error case
            default:
                Log.e(TAG, "ATTENTION!!! Invalid image loader identifier received.");
                loader = null;
                break;
        }
        return loader;
    }

    @Override
    protected void onImageLoadFinished(final Loader<Bitmap> loader, final Bitmap image) {

        // Process the loaded image
        switch (loader.getId()) {

            // Handle the image loader
            case IMAGE_DECODING_LOADER_ID:
                // Bitmaps from the low and the high resolution source are shown the same way,
                // since both arrive under this id.
                pageView.setImageBitmap(image);
                break;

            // Handle the error case
            default:
                Log.e(TAG, "ATTENTION!!! Invalid image loader identifier received.");
                break;
        }
    }

    @Override
    protected void onImageLoaderReset(final Loader<Bitmap> loader) {

        // Process the reset
        switch (loader.getId()) {

            // Handle the image loader
            case IMAGE_DECODING_LOADER_ID:
                pageView.recycle();
                break;

            // Handle the error case
            default:
                Log.e(TAG, "ATTENTION!!! Invalid image loader identifier received.");
                break;
        }
    }

    @Override
    public void onActiveAreasChanged() {
        // The inherited pageNumber selects which active areas belong to this page.
        pageView.showActiveAreas(getActiveAreas(pageNumber));
    }

    @Override
    public IssuePagerController.TransformationListener getTransformationListenerDelegate() {
        return transformationListener;
    }

    @Override
    protected void handleReleaseMemory() {
        destroyImageDecoding(IMAGE_DECODING_LOADER_ID);
    }

    @Override
    protected void handleRestoreMemory() {
        // Reloads the low-resolution source at factor 1, so a page released for memory comes back
        // at base resolution rather than at its last zoom resolution.
        restartImageDecoding(IMAGE_DECODING_LOADER_ID, getArguments().getString(PAGE_SOURCE_RELATIVE_PATH_LOW), 1.0f);
    }

    @Override
    protected void handleResolutionChanged(final float factor) {

        // Resolution
        float loadingFactor = Math.min(factor, MAX_RESOLUTION_FACTOR);

        // Update the high resolution loader
        restartImageDecoding(IMAGE_DECODING_LOADER_ID, getArguments().getString(PAGE_SOURCE_RELATIVE_PATH_HIGH), loadingFactor);
    }
}
