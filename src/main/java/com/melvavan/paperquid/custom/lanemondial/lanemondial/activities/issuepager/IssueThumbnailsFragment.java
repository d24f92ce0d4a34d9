package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;

/**
 * Shows the thumbnail grid of the issue named by the intent extras. Tapping a thumbnail finishes
 * the activity with that page number as its result.
 */
public class IssueThumbnailsFragment extends Fragment implements IssueDataLoader.IssueDataLoaderCallback, AdapterView.OnItemClickListener {

    public static final int THUMBNAILS_STYLE_ID_STANDARD = 0;
    public static final int THUMBNAILS_STYLE_ID_TABLET = 1;
    private static final String TAG = "melvavan-" + IssueThumbnailsActivity.class.getSimpleName();

    private long issueRecordIdentifier;
    private String issueId;
    private String issueTitle;
    private String issueNumber;
    private long shelfId;
    private ProgressDialog progressDialog;
    private IssueDataLoader issueDataLoader;
    private IssueThumbnailsAdapter issueThumbnailsAdapter;
    private GridView thumbnailsGridView;
    private int issueRecordPageNumber;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        // Delegate
        super.onActivityCreated(savedInstanceState);

        // Get the current activity
        FragmentActivity activity = getActivity();

        // Extract the required extras
        issueRecordIdentifier = 0L;

        // Extract the intent's extras (the extras must contain the issue's database identifier)
        final Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null && bundle.containsKey("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID")) {

            // Issue identifier
            issueRecordIdentifier = bundle.getLong("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID");

            // Page number
            issueRecordPageNumber = -1;
            if (bundle != null && bundle.containsKey("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.PAGE_ID")) {
                issueRecordPageNumber = bundle.getInt("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.PAGE_ID", -1);
            }

            // Issue data reading
            Cursor cursor = null;
            try {

                // Query the issue record (The cursor contains the only instance for issue)
                cursor = activity.getContentResolver().query(IssueColumn.CONTENT_URI, new String[] { "id", "shelf_id", "title",
                                "number" }, "_id=" + issueRecordIdentifier, null, null);

                // Check if cursor is filled
                if (cursor.moveToFirst()) {

                    // Extract the data identifiers from the current database item
                    shelfId = cursor.getLong(cursor.getColumnIndex("shelf_id"));
                    issueId = cursor.getString(cursor.getColumnIndex("id"));
                    issueTitle = cursor.getString(cursor.getColumnIndex("title"));
                    issueNumber = cursor.getString(cursor.getColumnIndex("number"));
                } else {

                    // Invalid issue identifier
                    Toast.makeText(activity, R.string.str_user_invalid_issue_selected, Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Cannot read the issue's data into the local database for the specified issue item [ _ID=" + issueRecordIdentifier
                                    + " ].");
                    cancelActivity();
                    return;
                }
            } catch (Exception ex) {

                // Invalid issue identifier
                Toast.makeText(activity, R.string.str_user_invalid_issue_selected, Toast.LENGTH_LONG).show();
                Log.e(TAG, "Cannot read the issue's data into the local database for the specified issue item [ _ID=" + issueRecordIdentifier
                                + " ].", ex);
                cancelActivity();
                return;
            } finally {
                // The cursor is closed on every path, including the early returns.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // GridView initialization
            int gridStyle = getResources().getInteger(R.integer.thumbnail_style_identifier);
            // The grid is found through the activity, so the fragment's layout must already be
            // attached to the activity's view hierarchy.
            thumbnailsGridView = (GridView) activity.findViewById(R.id.issue_thumbnails_grid);
            issueThumbnailsAdapter = new IssueThumbnailsAdapter(activity, gridStyle == THUMBNAILS_STYLE_ID_TABLET);
            thumbnailsGridView.setAdapter(issueThumbnailsAdapter);
            thumbnailsGridView.setOnItemClickListener(this);

            // Loader initialization (for loading the issue manifest file)
            issueDataLoader = new IssueDataLoader(activity, issueId, shelfId, this);
            // initLoader reuses an existing loader with this id instead of starting a new one.
            getLoaderManager().initLoader(IssueDataLoader.MANIFEST_LOADER_IDENTIFIER, savedInstanceState, issueDataLoader);
        } else {

            // Required extras missing
            Log.e(TAG, "The required extras are missing.");
            Toast.makeText(activity, R.string.str_user_noissue_selected, Toast.LENGTH_LONG).show();
            cancelActivity();
        }
    }

    /**
     * The method cancels the activity.
     */
    private void cancelActivity() {

        // Activity cancellation
        FragmentActivity activity = getActivity();
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout
        return inflater.inflate(R.layout.fragment_thumbnails, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The grid is null when setup was aborted early.
        if (thumbnailsGridView != null) {
            cleanImages(thumbnailsGridView);
        }
        // Torn down while the manifest still loads: the dialog goes with the window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        System.gc();
    }

    /**
     * This method will set the drawable object for this ImageView to null, allowing it to be collected by the garbage collector. It is strongly suggested to use this method to
     * reduce the chance of OutOfMemoryException.
     */
    private void cleanImages(final ViewGroup root) {

        // View traversal
        for (int i = 0; i < root.getChildCount(); i++) {

            // Child selection
            View thumbView = root.getChildAt(i);
            if (thumbView instanceof ImageView) {
                ((ImageView) thumbView).setImageBitmap(null);
            } else if (thumbView instanceof ViewGroup) {
                // Nested groups are walked recursively so every ImageView in the grid is cleared.
                cleanImages((ViewGroup) thumbView);
            }
        }
    }

    @Override
    public void onStartLoading() {

        // Progress dialog showing
        if (progressDialog == null || (!progressDialog.isShowing())) {
            final String message = String.format(getString(R.string.str_user_open_issue_wait_message), issueNumber, issueTitle);
            // Indeterminate and not cancelable, so only onLoadFinished or the teardown closes it.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.str_user_progress_title), message, true, false);
        }
    }

    @Override
    public void onLoadFinished(final DocumentBrowserAssetManifest manifest) {

        // Populate the list
        issueThumbnailsAdapter.setManifest(manifest);

        // Hide the progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Handle special initial position
        if (issueRecordPageNumber >= 0) {

            // Position estimation
            final int initialPosition = issueThumbnailsAdapter.getPositionForPageNumber(issueRecordPageNumber);
            // A page with no cell maps to -1 and is not selected.
            if (initialPosition >= 0) {
                thumbnailsGridView.requestFocusFromTouch();
                thumbnailsGridView.setSelection(initialPosition);
                // The 200 ms delay gives the grid time to lay out the new data before the smooth
                // scroll.
                thumbnailsGridView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Thumbnail selection
                        verticallyCenterThumbnailIfPossible(initialPosition);
                    }
                }, 200);
            }
        }
    }

    /**
     * Method used to compute the correct scrolling on tablets that have a greater number of rows on a single screen.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void verticallyCenterThumbnailIfPossible(final int position) {

        // Version check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Vertical centering
            int halfThumbnailHeight = (int) (0.5 * getResources().getDimensionPixelSize(R.dimen.thumbnail_height));
            int halfScreenHeight = (int) (0.5 * getResources().getDisplayMetrics().heightPixels);
            // Puts the middle of the thumbnail at the middle of the screen height, not the grid
            // height. Example: screen 1200 px and thumbnail 300 px give a top offset of 600 - 150
            // = 450.
            thumbnailsGridView.smoothScrollToPositionFromTop(position, halfScreenHeight - halfThumbnailHeight);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        // Result delivering
        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity.getIntent());
        intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.PAGE_ID", (int) id);
        // The result intent copies the original extras and adds PAGE_ID
        // set to the item id, which is the page number.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
