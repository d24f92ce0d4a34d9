/*
 * Reads active-area definitions on a loader worker thread from an XML file found by a relative
 * path, producing a SparseArray of ActiveArea lists. The result is kept in a field shared by both
 * methods: onStartLoading redelivers it when present and otherwise forces a background load, which
 * refills it. Both read failures end in a null result, which the loader's client must accept.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;
import android.util.SparseArray;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveArea;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveAreasFactory;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;

import java.io.IOException;
import java.util.ArrayList;

public class ActiveAreasAsyncTaskLoader extends AsyncTaskLoader<SparseArray<ArrayList<ActiveArea>>> {
    private static final String    TAG   = "melvavan-" + ActiveAreasAsyncTaskLoader.class.getSimpleName();

    private static final boolean DEBUG = false;

    private String activeAreasRelativePath = null;
    /**
     * Stays null until a load succeeds, so a start after a failure loads again instead of
     * redelivering.
     */
    private SparseArray<ArrayList<ActiveArea>> activeAreas = null;

    /**
     * Constructor.
     * @param context The <code>Context</code> used by the loader.
     * @param activeAreasRelativePath The relative path of the xml containing the active areas definitions.
     */
    public ActiveAreasAsyncTaskLoader(Context context, String activeAreasRelativePath) {
        super(context);
        this.activeAreasRelativePath = activeAreasRelativePath;
        this.activeAreas = null;
    }

    @Override
    public SparseArray<ArrayList<ActiveArea>> loadInBackground() {
        // Cleared first so a failed read never hands back the result of an earlier load.
        activeAreas = null;
        try {
            // The stream opening and the XML parsing share one try, so a failure in either step is
            // handled by the catches below.
            activeAreas = ActiveAreasFactory.readActiveAreas(
                    ResourcesManager.getFileStream(activeAreasRelativePath, getContext()));
        }
        catch (IOException e) {
            // Read errors give a null result, the same as a missing external folder.
            Log.w(TAG, "Active areas can't be read: " + activeAreasRelativePath, e);
            activeAreas = null;
        } catch (ExternalFolderUnavailableException e) {
            Log.w(TAG, "Active areas can't be read (External folder is not present)");
            activeAreas = null;
        }

        return activeAreas;
    }

    @Override
    protected void onStartLoading() {
        // If we already have a result, deliver the result
        if (activeAreas != null) {
            deliverResult(activeAreas);
        }
        else {
            // With no cached result, this runs loadInBackground off the main thread.
            forceLoad();
        }
    }
}
