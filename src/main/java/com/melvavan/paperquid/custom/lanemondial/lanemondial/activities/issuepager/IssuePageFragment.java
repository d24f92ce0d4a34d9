package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Display;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveArea;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveAreasListener;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveAreasProvider;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.PaperquidServicesProperties;

import java.util.ArrayList;

/** Base fragment that represents a page inside the issue pager */
public abstract class IssuePageFragment extends Fragment
        implements IssuePagerController.TransformationListener, ActiveAreasListener {
    
    private static final boolean DEBUG = false;
    private static final String TAG = "melvavan-" + IssuePageFragment.class.getSimpleName();
    
    /** Part of the arguments key 
     * @see Fragment#getArguments() */
    public static final String PUBLISHER_NAME = "issue_page_fragment_publisher";
    
    /** Part of the arguments key 
     * @see Fragment#getArguments() */
    public static final String SHELF_NAME = "issue_page_fragment_shelf";
    
    /** Part of the arguments key 
     * @see Fragment#getArguments() */
    public static final String ISSUE_ID = "issue_page_fragment_issue_id";
    
    /** Part of the arguments key 
     * @see Fragment#getArguments() */
    public static final String PAGE_NUMBER = "issue_page_fragment_page_number";

    /** Key of the {@link ImageLoaderRequest} inside the loader bundle */
    public static final String LOADER_BUNDLE_IMAGE_LOADER_REQUEST = "issue_loader_bundle_image_loader_request";
    
    
    /**
     * These codes travel through PageBroadcaster to the sibling pages; they must stay distinct for
     * the switch in handleBroadcast.
     */
    private static final int WHAT_NEED_MORE_MEMORY = 0;
    private static final int WHAT_RELEASING_MEMORY = 1;
    
    protected int pageNumber;
    protected int coverWidth;
    protected int coverHeight;
    
    private String publisherName;
    private String shelfName;
    private String issueId;
    
    protected PaperquidServicesProperties paperquidServicesProperties;
    
    /** Dispatches the messages of this page to the sibling pages */
    private PageBroadcaster pageBroadcaster;
    private ImageLoaderCallbacks imageLoaderCallbacks;
    
    /** Reference to the active areas provider */
    private ActiveAreasProvider activeAreasProvider;
    
    /** Interface used to communicate between pages */
    public interface PageBroadcaster {
        void broadcastToPages(final IssuePageFragment dispatcher, final int what);
    }
    
    /** Handles a message sent by another page, could be {@link #WHAT_NEED_MORE_MEMORY} or
     * {@link #WHAT_RELEASING_MEMORY} */
    void handleBroadcast(final IssuePageFragment dispatcher, final int what) {
        // A page never reacts to its own broadcast, so the sender keeps the memory it just asked
        // the others to give up.
        if (this != dispatcher) {
            switch (what) {
                case WHAT_NEED_MORE_MEMORY:
                    handleReleaseMemory();
                    break;
                case WHAT_RELEASING_MEMORY:
                    handleRestoreMemory();
                    break;
                default:
                    // Any code other than the two WHAT_ constants is treated as a programming
                    // error, so a new message needs its own case here.
                    throw new IllegalArgumentException("Unknown message '" + what + "' from the sender: " + dispatcher);
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        // Without a PageBroadcaster activity the page still works, but sends no messages; every
        // broadcast below checks for null.
        if (getActivity() instanceof PageBroadcaster) {
            pageBroadcaster = (PageBroadcaster) getActivity();
        } else {
            pageBroadcaster = null;
        }
        
        final Bundle bundle = getArguments();
        if (null != bundle) {
            publisherName = bundle.getString(PUBLISHER_NAME);
            shelfName = bundle.getString(SHELF_NAME);
            issueId = bundle.getString(ISSUE_ID);
            // A missing page number reads as 0; with no arguments at all, the names stay null and
            // pageNumber stays 0.
            pageNumber = bundle.getInt(PAGE_NUMBER);
        }
        
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        
        // the activity may provide the support for
        // determining the active areas of the pages
        try {
            // An activity that is not an ActiveAreasProvider leaves the provider null, and
            // getActiveAreas then returns null.
            activeAreasProvider = (ActiveAreasProvider) activity;
        } catch (final ClassCastException e) {
            Log.w(TAG, "The activity doesn't provide the support for the actives areas.", e);
            activeAreasProvider = null;
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        paperquidServicesProperties = new PaperquidServicesProperties(getActivity());
        
        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        coverWidth = display.getWidth();
        coverHeight = display.getHeight();
        imageLoaderCallbacks = new ImageLoaderCallbacks();
        
        // add itself as a listener for the active areas
        if (activeAreasProvider != null) {
            activeAreasProvider.addActiveAreasListener(this);
        }
        // initialize the active areas
        onActiveAreasChanged();
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // explicit release of this reference, otherwise the
        // reference to the parent activity MIGHT create a 
        // hard reference cycle
        imageLoaderCallbacks = null;
        
        // remove itself as a listener for the active areas
        if (activeAreasProvider != null) {
            // This undoes the registration made in onActivityCreated.
            activeAreasProvider.removeActiveAreasListener(this);
        }
    }
    
    /** Creates an image decoding request to be used with the {@link ImageLoader} */
    protected ImageLoaderRequest createImageDecodingRequest(final String pageRelativePath,  final float scaleFactor) {
        // This needs paperquidServicesProperties and the cover size, which are set in
        // onActivityCreated, so it must not run before that.
        final String pageAbsolutePath = paperquidServicesProperties.getIssueLocalPath(
                publisherName, shelfName, issueId, pageRelativePath);
        // The container size is the display size times the scale, truncated, e.g. 1080 * 1.5f =
        // 1620, and 1080 * 0.333f = 359.64, which becomes 359.
        final int containerWidth = (int) (coverWidth * scaleFactor);
        final int containerHeight = (int) (coverHeight * scaleFactor);
        
        ImageLoaderRequest request;
        try {
            request = ImageLoader.buildImageLoaderRequest(getActivity(), pageAbsolutePath, containerWidth,containerHeight);
        } catch (final ExternalFolderUnavailableException e) {
            // A missing external folder yields null instead of an exception; both callers check
            // for it and only log.
            request = null;
            Log.w(TAG, "Can't create image decoding request for " + pageAbsolutePath + ": external folder not available");
        }
        
        return request;
    }
    
    /** Starts an image decoding operation using the {@link ImageLoader} */
    protected void startImageDecoding(final int loaderId, final String pageRelativePath,  final float scaleFactor) {
        final ImageLoaderRequest request = createImageDecodingRequest(pageRelativePath, scaleFactor);
        if (null != request) {
            final Bundle bundle = new Bundle();
            bundle.putParcelable(LOADER_BUNDLE_IMAGE_LOADER_REQUEST, request);
            // initLoader keeps an existing loader with the same id and does not pass it the new
            // bundle; restartImageDecoding is for changing the request.
            getLoaderManager().initLoader(loaderId, bundle, imageLoaderCallbacks);
        } else {
            Log.w(TAG, "Can't start Image decoding, ImageLoaderRequest creation failed: " + loaderId);
        }
    }
    
    /** Restarts an image decoding operation using the {@link ImageLoader}, unless the same request is already loading */
    protected void restartImageDecoding(final int loaderId, final String pageRelativePath,  final float scaleFactor) {
        final ImageLoaderRequest request = createImageDecodingRequest(pageRelativePath, scaleFactor);
        if (null != request) {
            final Bundle bundle = new Bundle();
            bundle.putParcelable(LOADER_BUNDLE_IMAGE_LOADER_REQUEST, request);
            final Loader<Bitmap> imageLoader = getLoaderManager().getLoader(loaderId);
            // The loader restarts only when none of type ImageLoader exists for this id or its
            // current request differs, so an identical request already loading is not begun again.
            if (!(imageLoader instanceof ImageLoader) || !((ImageLoader) imageLoader).getCurrentRequest().equals(request)) {
                getLoaderManager().restartLoader(loaderId, bundle, imageLoaderCallbacks);
            }
        } else {
            Log.w(TAG, "Can't start Image decoding, ImageLoaderRequest creation failed: " + loaderId);
        }
    }
    
    /** Stops an image decoding operation using the {@link ImageLoader} */
    protected void destroyImageDecoding(final int loaderId) {
        getLoaderManager().destroyLoader(loaderId);
    }
    
    /**
     * Returning this page, not the delegate, makes the controller's events pass through the memory
     * broadcast logic first.
     */
    public IssuePagerController.TransformationListener getTransformationListener() {
        return this;
    }
    
    
    @Override
    public void performScroll(final float pivotX, final float pivotY, int state) {
        // Memory handling runs only when FLAG_OUTBOUNDS is set in state.
        if ((state & FLAG_OUTBOUNDS) > 0) {
            // must free the extra memory since it is not necessary anymore
            handleReleaseMemory();
            
            // notify the other pages that they can restore their memory
            if (pageBroadcaster != null) {
                pageBroadcaster.broadcastToPages(this, WHAT_RELEASING_MEMORY);
            }

            // allow for a new screen update operation
            handleRestoreMemory();
        }

        // With no delegate the scroll still triggers the memory handling above, but nothing else.
        final IssuePagerController.TransformationListener transformationListenerDelegate = getTransformationListenerDelegate();
        if (transformationListenerDelegate != null) {
            transformationListenerDelegate.performScroll(pivotX, pivotY, state);
        }
    }

    @Override
    public void performScaleBegin(final float scaleFactor) {
        final IssuePagerController.TransformationListener transformationListenerDelegate = getTransformationListenerDelegate();
        if (transformationListenerDelegate != null) {
            transformationListenerDelegate.performScaleBegin(scaleFactor);
        }
        
        // notify the other pages to free memory
        if (scaleFactor == 1.0f && pageBroadcaster != null) {
            pageBroadcaster.broadcastToPages(this, WHAT_NEED_MORE_MEMORY);
        }
    }
    
    @Override
    public void performScale(final float focusX, final float focusY, final float scaleFactor) {
        final IssuePagerController.TransformationListener transformationListenerDelegate = getTransformationListenerDelegate();
        if (transformationListenerDelegate != null) {
            transformationListenerDelegate.performScale(focusX, focusY, scaleFactor);
        }
    }
    
    @Override
    public void performScaleCompleted(final float focusX, final float focusY, final float scaleFactor) {
        // notify other pages to restore their memory
        if (scaleFactor == 1.0f && pageBroadcaster != null) {
            pageBroadcaster.broadcastToPages(this, WHAT_RELEASING_MEMORY);
        }
        
        final IssuePagerController.TransformationListener transformationListenerDelegate = getTransformationListenerDelegate();
        if (transformationListenerDelegate != null) {
            transformationListenerDelegate.performScaleCompleted(focusX, focusY, scaleFactor);
        }
        
        // Back at 1.0f the page returns to normal memory use; at any other factor it is asked to
        // adapt its resolution instead.
        if (scaleFactor == 1.0f) {
            handleRestoreMemory();
        } else {
            // this page eventually need to change its resolution
            handleResolutionChanged(scaleFactor);
        }
    }
    
    public void performPageSelected() {
        // This page restores its own memory first, then lets the siblings restore theirs.
        handleRestoreMemory();
        // notify sibling pages to restore memory
        if (pageBroadcaster != null) {
            pageBroadcaster.broadcastToPages(this, WHAT_RELEASING_MEMORY);
        }
    }
    
    /** Fetches the list of active areas ({@link ActiveArea}). If {@link ActiveAreasProvider} is
     * null then this method returns null. */
    protected ArrayList<ActiveArea> getActiveAreas(int pageNumber) {
        ArrayList<ActiveArea> areas = null;
        if (activeAreasProvider != null) {
            areas = activeAreasProvider.getAreas(pageNumber);
        }
        return areas;
    }
    
    /** Called by the {@link ImageLoader} LoaderManager callbacks */
    protected abstract Loader<Bitmap> onCreateImageLoader(final int id, final Bundle bundle);
    
    /** Called by the {@link ImageLoader} LoaderManager callbacks */
    protected abstract void onImageLoadFinished(final Loader<Bitmap> loader, final Bitmap bitmap);
    
    /** Called by the {@link ImageLoader} LoaderManager callbacks */
    protected abstract void onImageLoaderReset(final Loader<Bitmap> loader);
    
    /** Interface for delegating the scroll events */
    abstract protected IssuePagerController.TransformationListener getTransformationListenerDelegate();
    
    /** Handles the requirement of more dynamic memory, called as a response to the operation
     * {@link #WHAT_NEED_MORE_MEMORY} */
    abstract protected void handleReleaseMemory();
    
    /** Handles the requirement of less dynamic memory, called as a response to the operation
     * {@link #WHAT_RELEASING_MEMORY} */
    abstract protected void handleRestoreMemory();
    
    abstract protected void handleResolutionChanged(final float scaleFactor);
    
    /** Internal class for handling the callbacks of {@link LoaderManager.LoaderCallbacks} */
    protected class ImageLoaderCallbacks implements LoaderManager.LoaderCallbacks<Bitmap> {
        @Override
        public Loader<Bitmap> onCreateLoader(int id, Bundle bundle) {
            return onCreateImageLoader(id, bundle);
        }

        @Override
        public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
            onImageLoadFinished(loader, bitmap);
        }

        @Override
        public void onLoaderReset(Loader<Bitmap> loader) {
            onImageLoaderReset(loader);
        }
    }
}
