package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

/**
 * A fragment displaying two pages at once.
 */
public class IssueDoublePageFragment extends IssuePageFragment {
    /**
     * Shows two PageViews side by side, each fed by its own image loader. Either side may be left
     * empty when the arguments carry no path for it, as the adapter does for single-page
     * intervals.
     */
    private static final String TAG = "melvavan-" + IssueDoublePageFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * The fragment argument representing the left page number for this
     * fragment.
     */
    public static final String PAGE_LEFT_NUMBER = "issue_page_fragment_page_left_number";

    /**
     * The <code>String</code> representing the relative path of the set of low
     * resolution slice composing the first page.
     */
    public static final String PAGE_LEFT_SOURCE_RELATIVE_PATH_LOW = "issue_page_fragment_page_left_source_low";

    /**
     * The <code>String</code> representing the relative path of the set of high
     * resolution slice composing the first page.
     */
    public static final String PAGE_LEFT_SOURCE_RELATIVE_PATH_HIGH = "issue_page_fragment_page_left_source_high";

    /**
     * The fragment argument representing the right page number for this
     * fragment.
     */
    public static final String PAGE_RIGHT_NUMBER = "issue_page_fragment_page_right_number";

    /**
     * The <code>String</code> representing the relative path of the set of low
     * resolution slice composing the second page.
     */
    public static final String PAGE_RIGHT_SOURCE_RELATIVE_PATH_LOW = "issue_page_fragment_page_right_source_low";

    /**
     * The <code>String</code> representing the relative path of the set of
     * high resolution slice composing the second page.
     */
    public static final String PAGE_RIGHT_SOURCE_RELATIVE_PATH_HIGH = "issue_page_fragment_page_right_source_high";

    /**
     * Each bitmap is routed to a side by its loader id. These two ids must differ from each other
     * and from any other loader id in this fragment's LoaderManager.
     */
    protected static final int LEFT_IMAGE_DECODING_LOADER_ID = 100;
    protected static final int RIGHT_IMAGE_DECODING_LOADER_ID = 101;

    private PageView leftPageView;
    private PageView rightPageView;

    private int leftPageNumber;
    private int rightPageNumber;

    private IssuePagerController.TransformationListener transformationListener;

    //maximum resolution scales to avoid OUT OF MEMORY issues
    private static final float MAX_RESOLUTION_FACTOR = 2.0f;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public IssueDoublePageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // Without arguments both page numbers stay 0, and that is what is passed to
        // getActiveAreas.
        if (bundle != null) {
            leftPageNumber = bundle.getInt(PAGE_LEFT_NUMBER);
            rightPageNumber = bundle.getInt(PAGE_RIGHT_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout resource that'll be returned
        View rootView = inflater.inflate(R.layout.issue_double_pager_item, container, false);

        // Retrieve the page views
        leftPageView = (PageView) rootView.findViewById(R.id.issue_pager_item_left_image);
        rightPageView = (PageView) rootView.findViewById(R.id.issue_pager_item_right_image);

        // The layout root must be an IssuePagerZoomLayout. Otherwise this cast throws while the
        // view is being created.
        transformationListener = (IssuePagerZoomLayout) rootView;

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set position data (0: left, 1: right)
        leftPageView.setPosition(0);
        // Set here, after onCreateView has assigned both views. 0 marks the left page, 1 the right
        // page.
        rightPageView.setPosition(1);

        // Always start with low resolution

        if (getArguments().containsKey(IssueDoublePageFragment.PAGE_LEFT_SOURCE_RELATIVE_PATH_LOW)) {
            // A side decodes only when its low-resolution path is in the arguments. Factor 1.0
            // matches the initial zoom.
            startImageDecoding(
                    IssueDoublePageFragment.LEFT_IMAGE_DECODING_LOADER_ID,
                    getArguments().getString(IssueDoublePageFragment.PAGE_LEFT_SOURCE_RELATIVE_PATH_LOW),
                    1.0f);
        }

        if (getArguments().containsKey(IssueDoublePageFragment.PAGE_RIGHT_SOURCE_RELATIVE_PATH_LOW)) {
            startImageDecoding(
                    IssueDoublePageFragment.RIGHT_IMAGE_DECODING_LOADER_ID,
                    getArguments().getString(IssueDoublePageFragment.PAGE_RIGHT_SOURCE_RELATIVE_PATH_LOW),
                    1.0f);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release loaders
        getLoaderManager().destroyLoader(IssueDoublePageFragment.LEFT_IMAGE_DECODING_LOADER_ID);
        // onImageLoaderReset uses the page views, so the loaders are destroyed before the views
        // are recycled and set to null below.
        getLoaderManager().destroyLoader(IssueDoublePageFragment.RIGHT_IMAGE_DECODING_LOADER_ID);

        // Release resources
        leftPageView.recycle();
        rightPageView.recycle();

        // Release active areas
        leftPageView.showActiveAreas(null);
        rightPageView.showActiveAreas(null);

        // After this point the views are null. handleReleaseMemory checks for that, but the other
        // callbacks do not.
        leftPageView = null;
        rightPageView = null;

        transformationListener = null;
    }

    @Override
    protected Loader<Bitmap> onCreateImageLoader(int id, Bundle args) {
        Loader<Bitmap> loader = null;

        switch (id) {
            case IssueDoublePageFragment.LEFT_IMAGE_DECODING_LOADER_ID:
            case IssueDoublePageFragment.RIGHT_IMAGE_DECODING_LOADER_ID:{
                // The args must carry an ImageLoaderRequest under this key. Both sides build the
                // same loader type and differ only by id.
                loader = new ImageLoader(getActivity(), (ImageLoaderRequest) args.getParcelable("issue_loader_bundle_image_loader_request"));
                break;
            }

            default:
                // An unknown id makes the method return a null loader.
                Log.e(TAG, "ATTENTION!!! Invalid image loader identifier received.");
                break;
        }

        return loader;
    }

    @Override
    protected void onImageLoadFinished(Loader<Bitmap> loader, Bitmap result) {
        switch (loader.getId()) {
            case IssueDoublePageFragment.LEFT_IMAGE_DECODING_LOADER_ID:{
                leftPageView.setImageBitmap(result);
                break;
            }
            case IssueDoublePageFragment.RIGHT_IMAGE_DECODING_LOADER_ID:{
                rightPageView.setImageBitmap(result);
                break;
            }
            default:
                Log.e(TAG, "ATTENTION!!! Invalid image loader identifier received.");
                break;
        }
    }

    @Override
    protected void onImageLoaderReset(Loader<Bitmap> loader) {
        switch (loader.getId()) {
            case IssueDoublePageFragment.LEFT_IMAGE_DECODING_LOADER_ID:
                leftPageView.recycle();
                break;
            case IssueDoublePageFragment.RIGHT_IMAGE_DECODING_LOADER_ID:
                rightPageView.recycle();
                break;
            default:
                Log.e(TAG, "ATTENTION!!! Invalid image loader identifier received.");
                break;
        }
    }

    @Override
    public void onActiveAreasChanged() {
        // Each side looks up its own page number. An absent side keeps page number 0.
        leftPageView.showActiveAreas(getActiveAreas(leftPageNumber));
        rightPageView.showActiveAreas(getActiveAreas(rightPageNumber));
    }

    @Override
    public IssuePagerController.TransformationListener getTransformationListenerDelegate() {
        return transformationListener;
    }


    /**
     * Release the memory as requested by the system. This method destroys both image decoding tasks.
     */
    @Override
    protected void handleReleaseMemory() {

        // The views are null after onDestroy, so no loader is torn down then.
        if (leftPageView != null) {
            destroyImageDecoding(IssueDoublePageFragment.LEFT_IMAGE_DECODING_LOADER_ID);
        }

        if (rightPageView != null) {
            destroyImageDecoding(IssueDoublePageFragment.RIGHT_IMAGE_DECODING_LOADER_ID);
        }
    }

    /**
     * Restore the loaders for low resolution image part. The image must be displayed with the
     * default initial zoom.
     */
    @Override
    protected void handleRestoreMemory() {
        // Restoring reloads only the low-resolution sources at factor 1.0, as in
        // onActivityCreated, whatever the zoom was before the release.
        if (getArguments().containsKey(IssueDoublePageFragment.PAGE_LEFT_SOURCE_RELATIVE_PATH_LOW)) {
            restartImageDecoding(
                    IssueDoublePageFragment.LEFT_IMAGE_DECODING_LOADER_ID,
                    getArguments().getString(IssueDoublePageFragment.PAGE_LEFT_SOURCE_RELATIVE_PATH_LOW),
                    1.0f);
        }

        if (getArguments().containsKey(IssueDoublePageFragment.PAGE_RIGHT_SOURCE_RELATIVE_PATH_LOW)) {
            restartImageDecoding(
                    IssueDoublePageFragment.RIGHT_IMAGE_DECODING_LOADER_ID,
                    getArguments().getString(IssueDoublePageFragment.PAGE_RIGHT_SOURCE_RELATIVE_PATH_LOW),
                    1.0f);
        }
    }

    /**
     * Restart the image decoding task with higher resolution on both page views. Care is taken to not go
     * over a maximum resolution factor. This is done to avoid OUT OF MEMORY errors.
     * @param resolutionFactor The new resolution factor to use. Can eventually be over the maximum allowed value.
     */
    @Override
    protected void handleResolutionChanged(float resolutionFactor) {
        // care not to go over the maximum resolution factor allowed
        float factor = Math.min(resolutionFactor, IssueDoublePageFragment.MAX_RESOLUTION_FACTOR);

        // Uses the high-resolution source with the capped factor. For example, 3.5 becomes 2.0,
        // while 1.5 stays 1.5.
        if (getArguments().containsKey(IssueDoublePageFragment.PAGE_LEFT_SOURCE_RELATIVE_PATH_HIGH)) {
            restartImageDecoding(
                    IssueDoublePageFragment.LEFT_IMAGE_DECODING_LOADER_ID,
                    getArguments().getString(IssueDoublePageFragment.PAGE_LEFT_SOURCE_RELATIVE_PATH_HIGH),
                    factor);
        }

        if (getArguments().containsKey(IssueDoublePageFragment.PAGE_RIGHT_SOURCE_RELATIVE_PATH_HIGH)) {
            restartImageDecoding(
                    IssueDoublePageFragment.RIGHT_IMAGE_DECODING_LOADER_ID,
                    getArguments().getString(IssueDoublePageFragment.PAGE_RIGHT_SOURCE_RELATIVE_PATH_HIGH),
                    factor);
        }
    }
}
