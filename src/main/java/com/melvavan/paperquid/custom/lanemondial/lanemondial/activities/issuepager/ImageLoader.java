package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.ImageHelper;

/**
 * This class asynchronously loads the bitmap of a requested image. The image loading
 * request must be created with the static method <code>buildImageLoaderRequest</code>.
 */
public class ImageLoader extends Loader<Bitmap> {
    private static final String TAG = "melvavan-" + ImageLoader.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Handler(Callback) binds to the looper of the thread that builds the loader. The decode in
     * handleMessage therefore runs on that thread, not in the background.
     */
    private Handler handler = new Handler(new ImageLoaderCallback());
    private ImageLoaderRequest request;
    private BitmapFactory.Options loadingOptions;

    /**
     * Constructs an image loading request. The method performs a preliminary check to ensure
     * that the request is valid.
     * @param context The android context. It will be used for retrieving resources.
     * @param imageURI The URI of the image.
     * @param desiredWidth The desired width of the image.
     * @param desiredHeight The desired height of the image.
     * @return An <code>ImageLoaderRequest</code> object if the check succeed, null otherwise.
     * @throws ExternalFolderUnavailableException If the external folder is not available.
     */
    public static ImageLoaderRequest buildImageLoaderRequest(Context context, String imageURI, int desiredWidth, int desiredHeight)
        throws ExternalFolderUnavailableException{


        // Returns null instead of throwing when the image size cannot be read, so callers must
        // check the result before starting a loader.
        ImageLoaderRequest result = new ImageLoaderRequest();

        result.uri = imageURI;

        // Pre-fetch of image size and preliminary check
        BitmapFactory.Options options = ImageHelper.fetchImageSize(ResourcesManager.getFile(imageURI, context));

        if (options != null) {
            // The sampling compares the real size with the desired one and is fixed here, so a new
            // request is needed for another size.
            result.sampling = ImageHelper.findBestSampleSize(desiredWidth, desiredHeight, options.outWidth, options.outHeight);
        }
        else result = null;

        return result;
    }

    /**
     * Constructor.
     * @param context The context which will be used by the loader to retrieve resources.
     * @param request The request that should be executed.
     */
    public ImageLoader(Context context, ImageLoaderRequest request) {
        super(context);
        this.request = request;
        loadingOptions = new BitmapFactory.Options();
    }

    /**
     * Obtain the current request being executed.
     * @return The <code>ImageLoaderRequest</code> executed by this loader.
     */
    public ImageLoaderRequest getCurrentRequest() {
        return request;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Start decoding here
        loadingOptions.inSampleSize = request.sampling;

        // The loader travels as msg.obj, so handleMessage can deliver to it and removeMessages can
        // match this loader's pending start.
        Message message = Message.obtain(handler, ImageLoaderCallback.MESSAGE_TYPE_START_LOADING, this);
        message.sendToTarget();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        // Drops a start that is still queued, so a stopped loader does not decode later.
        handler.removeMessages(ImageLoaderCallback.MESSAGE_TYPE_START_LOADING, this);

        // The same options object is used for every decode, so this cancels whichever decode
        // currently uses it.
        loadingOptions.requestCancelDecode();
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();

        // Start decoding here
        loadingOptions.inSampleSize = request.sampling;
        // Same queueing as onStartLoading. Each call queues one more decode message.
        Message message = Message.obtain(handler, ImageLoaderCallback.MESSAGE_TYPE_START_LOADING, this);
        message.sendToTarget();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Same teardown as onStopLoading: a reset loader must neither decode nor deliver.
        handler.removeMessages(ImageLoaderCallback.MESSAGE_TYPE_START_LOADING, this);

        loadingOptions.requestCancelDecode();
    }

    /**
     * This private class implement a callback which is responsible to receive messages
     * sent by the loader. It also delivers the loader result.
     */
    private class ImageLoaderCallback implements Handler.Callback {

        /**
         * The only message type, so any other what value falls through and is reported as
         * unhandled.
         */
        private static final int MESSAGE_TYPE_START_LOADING = 0;

        @Override
        public boolean handleMessage(Message msg) {

            boolean result = false;

            switch (msg.what) {
                case MESSAGE_TYPE_START_LOADING:{

                    // Retrieve information from the request
                    String uri     = request.getUri();
                    // Only used for the failure log. The decode takes its sample size from
                    // loadingOptions.
                    int    sampling = request.getSampling();

                    Bitmap decodedBitmap = null;

                    try {
                        decodedBitmap = ImageHelper.decodeBitmap(
                                ResourcesManager.getFile(uri, getContext()),
                                loadingOptions);
                    } catch (ExternalFolderUnavailableException e) {
                        decodedBitmap = null;
                        Log.w(TAG, "External folder not available trying to decode bitmap " + uri);
                    }

                    // After a success the loader stops itself, so it will not decode again until
                    // it is started or forced. A failure delivers nothing, so the listener keeps
                    // its previous bitmap.
                    if (decodedBitmap != null) {
                        ((ImageLoader)msg.obj).deliverResult(decodedBitmap);
                        ((ImageLoader)msg.obj).stopLoading();
                    }
                    else Log.w(TAG, "TRACE " + request.hashCode() + " - Bitmap decode failed [null] (" + sampling + "): " + uri);

                    // The start message is reported as handled even when decoding failed.
                    result = true;
                    break;
                }
            }

            return result;
        }
    }
}
