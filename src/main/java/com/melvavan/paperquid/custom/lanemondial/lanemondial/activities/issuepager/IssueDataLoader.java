package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Toast;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions.IssueAssetNotFound;

/**
 * Class used for simplifying the loader management
 */
public class IssueDataLoader implements LoaderManager.LoaderCallbacks<DocumentBrowserAssetManifest> {
    /**
     * Connects LoaderManager to the optional IssueDataLoaderCallback and shows a toast when the
     * issue cannot be opened.
     */
    private static final String TAG = "melvavan-" + IssueDataLoader.class.getSimpleName();

    public static final int MANIFEST_LOADER_IDENTIFIER = 0;

    private Context context;
    private String issueId;
    private long shelfId;
    private IssueDataLoaderCallback callback;

    /**
     * Constructor.
     *
     * @param context Android <code>Context</code> used for the notification
     *                toasts and to create the loader.
     * @param issueId The identifier of the requested issue.
     * @param shelfId The identifier of the Shelf associated to the requested issue.
     * @param callback An optional object that will be notified of the publishing loading progress.
     */
    public IssueDataLoader(Context context, String issueId, long shelfId, IssueDataLoaderCallback callback) {
        this.context = context;
        this.issueId = issueId;
        this.shelfId = shelfId;
        this.callback = callback;
    }

    @Override
    public Loader<DocumentBrowserAssetManifest> onCreateLoader(int id, Bundle args) {
        IssuePagerAsyncTaskLoader loader = null;

        // Only MANIFEST_LOADER_IDENTIFIER builds a loader. Any other id returns null.
        if (id == MANIFEST_LOADER_IDENTIFIER) {
            try {

                loader = new IssuePagerAsyncTaskLoader(context, issueId, shelfId);

                // The callback hears onStartLoading only when the loader was built. On
                // IssueAssetNotFound only the toast is shown and null is returned.
                if (callback != null) {
                    callback.onStartLoading();
                }
            }
            catch (IssueAssetNotFound error) {
                Log.e(TAG, "Loader creation failed! [Shelf: " + error.getShelfId() + " , Issue: " + error.getIssueId() + "]", error);
                Toast.makeText(context, R.string.str_user_open_issue_pager_fail, Toast.LENGTH_LONG).show();
            }
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<DocumentBrowserAssetManifest> loader, DocumentBrowserAssetManifest data) {
        // Null data means parsing failed. The user sees the toast, and the callback is told with
        // null, so it closes the wait dialog that onStartLoading opened.
        if (data != null) {
            if (callback != null) {
                callback.onLoadFinished(data);
            }
        }
        else {
            Log.e(TAG, "Asset manifest parsing failed!");
            Toast.makeText(context, R.string.str_user_open_issue_pager_fail, Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.onLoadFinished(null);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<DocumentBrowserAssetManifest> loader) {
        if (callback != null) {
            // The callback receives null on reset too, so its onLoadFinished must accept null.
            callback.onLoadFinished(null);
        }
    }

    /**
     * Both methods are called on the thread that runs the LoaderManager callbacks.
     */
    public static interface IssueDataLoaderCallback {
        public void onStartLoading();
        public void onLoadFinished(DocumentBrowserAssetManifest data);
    }
}
