/*
 * Loads an issue's asset manifest off the main thread, together with its optional active-area
 * data. The constructor looks up the issue's publisher and shelf from the shelf-issues view, and
 * those values later build the file paths. loadInBackground parses the manifest file and, if the
 * manifest names an active-areas file, reads that file and attaches the result. The last result is
 * kept in a field, so restarting the loader redelivers it instead of parsing again.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;
import android.util.SparseArray;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifestFactory;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveArea;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveAreasFactory;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.ShelfIssuesView;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.PaperquidServicesProperties;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions.IssueAssetNotFound;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class IssuePagerAsyncTaskLoader extends AsyncTaskLoader<DocumentBrowserAssetManifest>{
    private static final String TAG = "melvavan-" + IssuePagerAsyncTaskLoader.class.getSimpleName();

    private String issueId;
    private String publisher;
    private String shelf;

    /**
     * Cached result: null until a load parses the manifest, and set back to null when the manifest
     * file cannot be opened.
     */
    private DocumentBrowserAssetManifest manifest;

    public IssuePagerAsyncTaskLoader(Context context, final String issueId, long shelfId) throws IssueAssetNotFound{
        super(context);
        this.issueId = issueId;
        manifest = null;

        // Matches on both issue id and shelf id; only the first returned row is read.
        Cursor c = context.getContentResolver().query(
                ShelfIssuesView.CONTENT_URI,
                new String[]{"publisher",
                        "shelf"},
                "id=? AND shelf_id=?",
                new String[]{issueId, String.valueOf(shelfId)}, null);
        // With no matching row the cursor is closed and the constructor throws, so a built loader
        // always has publisher and shelf values read from a row.
        if(c.moveToFirst()){
            try{
                // Any exception reading these columns is rethrown as IssueAssetNotFound with the
                // cause attached; the finally block closes the cursor on both paths.
                publisher = c.getString(c.getColumnIndex("publisher"));
                shelf = c.getString(c.getColumnIndex("shelf"));
            }catch(Exception e){
                throw new IssueAssetNotFound(
                        issueId,
                        shelfId,
                        "Issue record not found into the "
                                + ShelfIssuesView.CONTENT_URI
                                + " table.", e);
            }finally{
                c.close();
            }
        }else{
            c.close();
            throw new IssueAssetNotFound(
                    issueId,
                    shelfId,
                    "Issue record not found into the "
                            + ShelfIssuesView.CONTENT_URI
                            + " table.");
        }
    }

    @Override
    public DocumentBrowserAssetManifest loadInBackground() {
        PaperquidServicesProperties properties = new PaperquidServicesProperties(getContext());
        // Built from the publisher and shelf the constructor read, plus the issue id.
        String manifestFileName = properties.getIssueManifestLocalPath(publisher, shelf, issueId);

        try {
            manifest = DocumentBrowserAssetManifestFactory.newManifest(
                    ResourcesManager.getFileStream(manifestFileName, getContext()));
        } catch (FileNotFoundException e) {
            // Clearing the field drops any earlier result, so the active-areas step below is
            // skipped.
            this.manifest = null;
            Log.e(TAG, "Asset manifest file not found: " + manifestFileName, e);
        }catch (ExternalFolderUnavailableException e) {
            this.manifest = null;
            Log.e(TAG, "Asset manifest file not available (External folder is not available): " + manifestFileName, e);

        }

        // Active areas are optional: read or folder failures here are only logged, and the
        // manifest is still returned without an active-areas map.
        if(manifest != null && manifest.getActiveAreasPath() != null){
            try {
                String path = properties.getIssueAssetPath(publisher, shelf, issueId, manifest.getActiveAreasPath());
                // The areas come back grouped in lists under integer keys.
                SparseArray<ArrayList<ActiveArea>> activeAreas = ActiveAreasFactory
                        .readActiveAreas(ResourcesManager.getFileStream(path, getContext()));
                manifest.setActiveAreasMap(activeAreas);
            } catch (IOException e) {
                Log.e(TAG, "Active area descriptor file not found.", e);
            }catch (ExternalFolderUnavailableException e) {
                Log.e(TAG, "Active area descriptor file not available (External folder is not available): " + manifestFileName, e);
            }
        }

        // May be null, so receivers of the delivered result must handle a missing manifest.
        return manifest;
    }

    @Override
    protected void onStartLoading() {
        // Without a cached manifest, forceLoad runs loadInBackground again, so a failed load is
        // retried on each start.
        if (manifest != null) {
            deliverResult(manifest);
        }else {
            forceLoad();
        }
    }
}
