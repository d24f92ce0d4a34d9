package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifest;

/**
 * This class contains the logic for displaying a <code>IssuePageFragment</code>
 * at a given page and interact with the <code>IssuePagerController</code>.
 */

public class IssuePageAdapter extends FragmentStatePagerAdapter implements IssuePageFragment.PageBroadcaster {
    /**
     * Pager positions are 0-based and page numbers are 1-based. In double mode a position counts
     * intervals, because getCount returns the number of intervals there.
     */
    private static final String TAG = "melvavan-" + IssuePageAdapter.class.getSimpleName();

    private static final boolean DEBUG = false;

    private Context context;
    private DocumentBrowserAssetManifest manifest;
    private boolean doublePagesMode;
    /**
     * Holds the live fragments by position, for lookup and broadcast. getItem fills it and
     * destroyItem empties it.
     */
    private SparseArray<IssuePageFragment> fragmentMap;

    public IssuePageAdapter(Context context,
                            FragmentManager fm,
                            boolean doublePagesMode) {
        super(fm);
        this.context = context;
        this.manifest = null;
        this.doublePagesMode = doublePagesMode;
        this.fragmentMap = new SparseArray<IssuePageFragment>();
    }

    /**
     * Get the fragment attached to a page. Note that this method works based
     * on the single page assumption.
     *
     * @param position 0 based position of the fragment.
     * @return The <code>IssuePageFragment</code> attached to the given position.
     */
    public Fragment getFragmentAtPosition(int position) {
        // Returns null when no fragment is live at that position. In double mode the position is
        // an interval index.
        return fragmentMap.get(position);
    }

    @Override
    public Fragment getItem(int position) {

        Fragment result = null;

        // 1-based. In double mode it is passed to getIntervalPages as an interval number.
        int pageNumber = position + 1;

        // Creation of the arguments for the page fragment
        Bundle bundle = new Bundle();

        // When the asset has been downloaded
        if (manifest != null) {
            // Without a manifest the fragment is built with an empty bundle and shows no page.
            bundle.putString("issue_page_fragment_publisher", manifest.getPublisher());
            bundle.putString("issue_page_fragment_shelf", manifest.getShelf());
            bundle.putString("issue_page_fragment_issue_id", manifest.getIssueId());
            bundle.putInt("issue_page_fragment_page_number", pageNumber);

            if (isDoublePagesMode()) {
                int pageRange[] = manifest.getIntervalPages(pageNumber);

                switch (pageRange.length){
                    // The fragment then gets no page paths, and both of its sides stay empty.
                    case 0:{
                        Log.e(TAG, "Empty interval found");
                        break;
                    }
                    case 1: {
                        // A single page is displayed on the left, except the first page which goes on the right
                        if (pageNumber > 1) {
                            // For a lone page past the start, only the left keys are set, so the
                            // right side of the double fragment stays empty.
                            bundle.putString(
                                    IssueDoublePageFragment.PAGE_LEFT_SOURCE_RELATIVE_PATH_LOW,
                                    manifest.getLowResolutionPage(pageRange[0]));
                            bundle.putString(
                                    IssueDoublePageFragment.PAGE_LEFT_SOURCE_RELATIVE_PATH_HIGH,
                                    manifest.getHighResolutionPage(pageRange[0]));
                            bundle.putInt(
                                    IssueDoublePageFragment.PAGE_LEFT_NUMBER,
                                    pageRange[0]);
                        }
                        else {
                            // Only the first interval puts its lone page on the right.
                            bundle.putString(
                                    IssueDoublePageFragment.PAGE_RIGHT_SOURCE_RELATIVE_PATH_LOW,
                                    manifest.getLowResolutionPage(pageRange[0]));
                            bundle.putString(
                                    IssueDoublePageFragment.PAGE_RIGHT_SOURCE_RELATIVE_PATH_HIGH,
                                    manifest.getHighResolutionPage(pageRange[0]));
                            bundle.putInt(
                                    IssueDoublePageFragment.PAGE_RIGHT_NUMBER,
                                    pageRange[0]);
                        }
                        break;
                    }
                    case 2:{
                        bundle.putString(
                                IssueDoublePageFragment.PAGE_LEFT_SOURCE_RELATIVE_PATH_LOW,
                                manifest.getLowResolutionPage(pageRange[0]));
                        bundle.putString(
                                IssueDoublePageFragment.PAGE_RIGHT_SOURCE_RELATIVE_PATH_LOW,
                                manifest.getLowResolutionPage(pageRange[1]));

                        bundle.putString(
                                IssueDoublePageFragment.PAGE_LEFT_SOURCE_RELATIVE_PATH_HIGH,
                                manifest.getHighResolutionPage(pageRange[0]));
                        bundle.putString(
                                IssueDoublePageFragment.PAGE_RIGHT_SOURCE_RELATIVE_PATH_HIGH,
                                manifest.getHighResolutionPage(pageRange[1]));

                        bundle.putInt(
                                IssueDoublePageFragment.PAGE_LEFT_NUMBER,
                                pageRange[0]);
                        bundle.putInt(
                                IssueDoublePageFragment.PAGE_RIGHT_NUMBER,
                                pageRange[1]);

                        break;
                    }
                    default:{
                        // Intervals with more than two pages get no page paths, so the fragment
                        // shows nothing.
                        Log.wtf(TAG, "Only interval with 1 or 2 page are supported.");
                        break;
                    }
                }
            }
            else {
                // Single mode passes only the two sources. The page number is already in the
                // bundle under the common key.
                bundle.putString(
                        "issue_page_fragment_page_source_low",
                        manifest.getLowResolutionPage(pageNumber));
                bundle.putString(
                        "issue_page_fragment_page_source_high",
                        manifest.getHighResolutionPage(pageNumber));
            }
        }

        // The fragment class follows the current mode. getItemPosition discards fragments of the
        // other class after a mode switch.
        result = Fragment.instantiate(
                context,
                isDoublePagesMode() ?
                        IssueDoublePageFragment.class.getName() :
                        IssueSinglePageFragment.class.getName(),
                bundle);

        // Replaces any fragment recorded earlier at the same position.
        fragmentMap.put(position, (IssuePageFragment)result);

        return result;
    }

    /**
     * Get the first visible page number when only one page is displayed or the
     * left or right visible page. If the issue has been loaded in single page
     * mode, <code>leftSide</code> will be ignored.
     *
     * @param position 0 based position of the fragment.
     * @param leftSide true if the left visible page is requested, false if the
     *                 right visible page is requested.
     * @return The number of the page.
     */
    public int getPageNumberForPosition(int position, boolean leftSide) {

        // Stays -1 without a manifest or for an empty interval.
        int result = -1;

        if (manifest != null) {
            if (isDoublePagesMode()) {

                int[] pageRange = manifest.getIntervalPages(position + 1);

                if (pageRange.length == 2) {
                    result =  leftSide ? pageRange[0] : pageRange[1];
                }
                else if (pageRange.length == 1){
                    // A single-page interval returns its only page whatever leftSide asks for.
                    result = pageRange[0];
                }
            }
            else {
                result = position + 1;
            }
        }

        return result;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the superclass destroys the fragment, so broadcasts never reach it
        // afterwards.
        fragmentMap.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // 0 until setManifest is called, so the pager stays empty before then.
        return (manifest != null)? (isDoublePagesMode() ? manifest.getNumberOfIntervals() : manifest.getNumberOfPages()) : 0;
    }

    public void setManifest(DocumentBrowserAssetManifest manifest) {
        this.manifest = manifest;

        // Re-applies the current mode so it is capped by what the manifest supports. This must run
        // before notifyDataSetChanged, so getCount and getItemPosition see the final mode.
        setDoublePagesMode(doublePagesMode);
        notifyDataSetChanged();
    }

    /**
     * This method can be used to switch the adapter between single or double
     * mode. Once a manifest is set, double mode is enabled only if the manifest
     * supports it.
     *
     * @param enabled true to display two pages when possible, false to force
     *                single page mode.
     */
    public void setDoublePagesMode(boolean enabled) {
        if (manifest != null) {
            // The stored value is the effective mode. A request refused here is lost, and a later
            // setManifest starts from the refused value.
            this.doublePagesMode = enabled && manifest.isDoublePagesModeSupported();
        }
        else {
            this.doublePagesMode = enabled;
        }
    }

    /**
     * Check if the page adapter is running in double page mode.
     *
     * @return true is the adapter is managing two pages at once, false if
     *         only single pages are supported.
     */
    public boolean isDoublePagesMode() {
        return doublePagesMode;
    }

    /**
     * Using this function, we make sure that a page is destroyed and
     * instantiated again when its state doesn't match the required one.
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate a fragment whose class no longer
        // matches the mode. Matching fragments keep the default answer.
        return (isDoublePagesMode() && !(object instanceof IssueDoublePageFragment)
                || (!isDoublePagesMode() && !(object instanceof IssueSinglePageFragment)))
                ? POSITION_NONE
                : super.getItemPosition(object);
    }

    /**
     * Inner publisher interval identifier corresponding to a given external
     * position.
     *
     * @param position 0 based position of a valid page.
     * @return The 0 based index of the interval.
     */
    public int getIntervalOfPage(int position) {

        // Converts between 0-based and 1-based indexes. For example, position 4 asks for page 5,
        // and interval 3 is returned as 2. Without a manifest the result is 0.
        return (manifest != null) ? manifest.getIntervalOfPage(position + 1) - 1 : 0;
    }

    /**
     * Extract the first page composing an interval. This method considers
     * <code>position</code> is 0 based.
     *
     * @param position The position of the current page.
     * @return The 0 based index of the page respresenting the beginning of the interval.
     */
    public int getFirstPageOfTheInterval(int position) {
        int result = 0;

        if (manifest != null) {
            int pageRange[] = manifest.getIntervalPages(position + 1);

            if (pageRange.length > 0) {
                // For example, an interval of pages {4, 5} returns 3.
                result = pageRange[0] - 1; // Re-indexing from 1 to 0
            }
        }

        return result;
    }

    @Override
    public void broadcastToPages(IssuePageFragment dispatcher, int what) {
        // Every live fragment receives the broadcast, the origin page included.
        for (int i = 0; i < fragmentMap.size(); ++i) {
            IssuePageFragment page = fragmentMap.valueAt(i);
            if (page != null) {
                page.handleBroadcast(dispatcher, what);
            }
        }
    }
}
