/*
 * Feeds a thumbnail grid from an issue manifest in one of two modes: single mode (one cell per
 * page, position p showing page p+1) or pair mode (two cells per manifest interval, left and
 * right). getActualPageNumber maps a cell position to a page number, with 0 marking a blank cell.
 * Item ids, enabling, thumbnail paths and views all derive from that mapping, and
 * getPositionForPageNumber maps back. Until setManifest supplies a manifest the grid is empty, and
 * setting one notifies the grid to re-read everything. Each bound cell decodes its thumbnail file
 * from the issue's local storage path.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.PaperquidServicesProperties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class IssueThumbnailsAdapter extends BaseAdapter {

    private static final String TAG = "melvavan-" + IssueThumbnailsAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater layoutInflater;
    private DocumentBrowserAssetManifest manifest;
    protected PaperquidServicesProperties paperquidServicesProperties;
    /**
     * Fixed at construction; it switches every position mapping between one cell per page and two
     * cells per interval.
     */
    private boolean pairMode;

    public IssueThumbnailsAdapter(final Context context, final boolean pairMode) {

        // Initialization
        this.context = context;
        // Without a manifest getCount is 0, so the grid stays empty until setManifest.
        this.manifest = null;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        paperquidServicesProperties = new PaperquidServicesProperties(this.context);
        this.pairMode = pairMode;
    }

    @Override
    public int getCount() {

        // Count estimation
        int result = 0;
        if (manifest != null) {
            if (pairMode) {
                // Every interval takes two cells even when it holds one page; for example, 5
                // intervals give 10 cells, some of them blank.
                result = 2 * manifest.getNumberOfIntervals();
            } else {
                result = manifest.getNumberOfPages();
            }
        }
        return result;
    }

    @Override
    public Object getItem(final int position) {
        return getThumbnailRelativePath(position);
    }

    public String getThumbnailRelativePath(final int position) {

        // Relative path
        String relativePath = null;
        if (manifest != null) {
            int page = getActualPageNumber(position);
            // Page 0 marks a blank pair-mode cell, which gets no thumbnail path.
            if (page > 0) {
                relativePath = manifest.getThumbnail(page);
            }
        }
        return relativePath;
    }

    @Override
    public long getItemId(final int position) {
        // The id is the page number, so blank cells share id 0 and a click handler can read the
        // page straight from the id.
        return getActualPageNumber(position);
    }

    @Override
    public boolean isEnabled(final int position) {

        // Safety check
        if (position < 0 || position >= getCount()) {
            // Positions outside 0..getCount()-1 are rejected here rather than mapped.
            throw new ArrayIndexOutOfBoundsException(position);
        }

        // Enabling
        int pageNumber = getActualPageNumber(position);
        // Blank cells (page 0) cannot be clicked or selected.
        return pageNumber != 0;
    }

    public int getActualPageNumber(final int position) {

        // Actual page selection
        int result;
        // Single mode needs no manifest: position p is simply page p + 1.
        if (pairMode) {

            // Page coordinates computation
            int intervalPosition = (int) (0.5 * position) + 1;
            boolean rightPage = (position % 2) == 1;

            // Page selection
            result = 0;
            // In pair mode the manifest is read without a null check, so it must be set before
            // this runs.
            int[] intervalPages = manifest.getIntervalPages(intervalPosition);
            switch (intervalPages.length) {

                // Handle the error case
                case 0:
                    Log.e(TAG, "Empty interval found");
                    break;

                // Handle the case of intervals with only 1 page
                case 1:

                    // Check if double page mode is supported
                    if (manifest.isDoublePagesModeSupported()) {

                        // Double page supported (Any page in an interval except the first one will hold the displayed page, first page only in opening mode)
                        if ((!rightPage && (intervalPosition > 1)) || (rightPage && (intervalPosition == 1))) {
                            // With double pages, a lone page sits on the right cell of the first
                            // interval (position 1) and on the left cell of later intervals, e.g.
                            // position 4 in interval 3; the other cell stays 0.
                            result = intervalPages[0];
                        }
                    } else {
                        // Double page not supported (First page only is visible)
                        if (!rightPage) {
                            // Without double pages, a lone page always takes the left cell.
                            result = intervalPages[0];
                        }
                    }
                    break;

                // Handle the case of intervals with only 2 pages
                case 2:
                    // Two-page intervals fill both cells in order: {6, 7} in interval 3 puts page
                    // 6 at position 4 and page 7 at position 5.
                    result = rightPage ? intervalPages[1] : intervalPages[0];
                    break;

                // Handle the error case
                default:
                    // Larger intervals leave both cells blank (page 0).
                    Log.wtf(TAG, "Only interval with 1 or 2 page ara supported.");
                    break;
            }
        } else {

            // Page number
            result = position + 1;
        }
        return result;
    }

    public int getPositionForPageNumber(final int pageNumber) {

        // Safety check
        int result;
        if (manifest == null) {
            // Without a manifest no position can be found, and -1 tells the caller to skip
            // selection.
            result = -1;
        } else {

            // Page selection
            if (pairMode) {

                // Position estimation
                int interval = manifest.getIntervalOfPage(pageNumber);
                // This is the inverse of getActualPageNumber: it finds the page's interval and
                // returns the cell that shows it, or -1, including for an empty interval.
                int[] intervalPages = manifest.getIntervalPages(interval);

                // Check the number of pages in the interval
                result = -1;
                if (intervalPages.length > 1) {
                    for (int i = 0; i < intervalPages.length && i < 2; i++) {
                        if (intervalPages[i] == pageNumber) {
                            // Page 7 in interval 3 {6, 7} gives 2*2 + 1 = 5; only the first two
                            // pages are checked, and a page absent from its interval leaves -1.
                            result = 2 * (interval - 1) + i;
                        }
                    }
                } else if (intervalPages.length == 1) {
                    // A lone page lands on the left cell, except in the first interval with double
                    // pages, where it moves to the right cell (position 1), matching the forward
                    // mapping.
                    result = 2 * (interval - 1);
                    if ((interval == 1) && (manifest.isDoublePagesModeSupported())) {
                        result++;
                    }
                }
            } else {

                // One based to zero based
                result = pageNumber - 1;
            }
        }
        return result;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // View creation
        ImageView result;
        // Recycled cells are reused only if they are ImageViews; otherwise a fresh cell is
        // inflated without being attached to a parent.
        if (convertView instanceof ImageView) {
            result = (ImageView) convertView;
        } else {
            result = (ImageView) layoutInflater.inflate(R.layout.issue_thumbnails_item, null);
        }

        // Image building
        if (manifest != null) {

            // Image source detection
            String relativePath = getThumbnailRelativePath(position);
            if (relativePath != null) {

                // File path computation
                String absolutePath = paperquidServicesProperties.getIssueLocalPath(manifest.getPublisher(), manifest.getShelf(), manifest.getIssueId(), relativePath);

                // File streaming
                InputStream stream = null;
                try {

                    // Image loading
                    stream = ResourcesManager.getFileStream(absolutePath, context);
                    // Decoding runs synchronously while the cell is bound; a missing file or an
                    // unavailable external folder is only logged.
                    result.setImageBitmap(BitmapFactory.decodeStream(stream, null, null));
                } catch (FileNotFoundException ex) {
                    Log.e(TAG, "Cannot load the thumbnail " + (position + 1) + " resources.", ex);
                } catch (ExternalFolderUnavailableException ex) {
                    Log.e(TAG, "Cannot load the thumbnail " + (position + 1) + " resources (External folder unavailable).", ex);
                } finally {

                    // Release the resources
                    if (stream != null) {
                        try {
                            // Closing in finally releases the stream whether or not decoding
                            // succeeded; a failed close is logged and ignored.
                            stream.close();
                        } catch (IOException ex) {
                            Log.e(TAG, "Failed to release the image input stream.", ex);
                        }
                    }
                }
            } else {

                // Placeholder image (no thumbnail provided)
                result.setImageResource(R.drawable.thumbnail_transparent);
            }
        } else {

            // Placeholder image (no manifest available)
            result.setImageResource(R.drawable.thumbnail_transparent);
        }
        return result;
    }

    public void setManifest(final DocumentBrowserAssetManifest manifest) {

        // Manifest saving
        this.manifest = manifest;
        // Tells the grid to re-read the count and rebind its cells, since the count and every
        // mapping depend on the manifest.
        notifyDataSetChanged();
    }
}
