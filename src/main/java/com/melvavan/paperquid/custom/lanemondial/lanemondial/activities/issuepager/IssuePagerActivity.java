/*
 * Shows one magazine issue as a swipeable pager. onCreate reads the issue's row from the content
 * provider using the record id in the intent, builds the pager and adapter, and starts the issue
 * data loader. Its manifest arrives in onLoadFinished, which hands it to the adapter, jumps to any
 * requested page and then starts a second loader for active areas. Those areas are stored per page
 * id and pushed to registered listeners. The controller receives every pager touch and calls back
 * here for zoom, out-of-bounds scrolling, thumbnails and the context menu. While zoomed, the pager
 * is held in a ViewPager fake drag, which several handlers test and end.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveArea;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveAreasListener;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveAreasProvider;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.PaperquidServicesProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Acts as the callback target for the issue data loader, the pager controller, the page fragments
 * and active-area consumers, so most of its state is filled in asynchronously. Until
 * onLoadFinished runs, the manifest-derived fields below stay null.
 */
public class IssuePagerActivity extends FragmentActivity implements IssueDataLoader.IssueDataLoaderCallback,
                                                                    IssuePagerController.ThumbnailsListener,
                                                                    IssuePagerController.TransformationListener,
                                                                    IssuePagerController.ContextMenuListener,
                                                                    IssuePageFragment.PageBroadcaster,
                                                                    ActiveAreasProvider {

    private static final String TAG = "exampleco-" + IssuePagerActivity.class.getSimpleName();
    /**
     * Request code for the thumbnails pick started in showThumbnails; onActivityResult only jumps
     * to a page for this code.
     */
    private static final int REQUEST_CODE_PICK_ACTIVITY = 0;
    /**
     * Started only after the manifest has loaded, because the loader it creates needs the
     * publisher, shelf, issue id and areas path taken from the manifest.
     */
    protected static final int ACTIVE_AREAS_LOADER_ID = 1;

    private IssuePagerController issuePagerController;
    private ViewPager viewPager;
    private IssuePageAdapter issuePageAdapter;
    private IssueDataLoader issueDataLoader;
    private ActiveAreasLoaderCallbacks activeAreasLoaderCallbacks;
    /**
     * Active areas keyed by page id; null before the loader delivers and again after a reset, in
     * which case getAreas returns null for every page.
     */
    private SparseArray<ArrayList<ActiveArea>> activeAreas;

    /**
     * These four values are set only from the manifest in onLoadFinished, and
     * onCreateActiveAreasLoader builds a loader only when all four are non-empty.
     */
    private String publisherName;
    private String shelfName;
    private String issueId;
    /**
     * The local database _id from the ISSUE_ID extra, not the manifest's issueId field; it stays 0
     * when onCreate finds no extras.
     */
    private long issueRecordIdentifier;
    private String issueNumber;
    private String issueTitle;
    private String activeAreasPath;

    /**
     * Listeners are notified in insertion order; add does not check for duplicates, so a listener
     * added twice is called twice.
     */
    private LinkedList<ActiveAreasListener> activeAreasListeners;

    /**
     * Null whenever no loading dialog is shown; onLoadFinished dismisses it and resets it to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Parses stored publish dates whose zone is a numeric offset, such as "+0200"; dateWriter
     * renders them in the format from resources for the share text.
     */
    private SimpleDateFormat dateParser;
    private SimpleDateFormat dateWriter;

    protected PaperquidServicesProperties paperquidServicesProperties;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.issue_pager);

        paperquidServicesProperties = new PaperquidServicesProperties(this);

        activeAreasListeners = new LinkedList<ActiveAreasListener>();
        dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        dateWriter = new SimpleDateFormat(getString(R.string.formatdate_issue_item_publishdate));
        progressDialog = null;
        issueRecordIdentifier = 0;

        Bundle extras = getIntent().getExtras();
        // Without the ISSUE_ID extra the activity cannot locate its issue and finishes in the else
        // branch below.
        if (extras != null && extras.containsKey("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID")) {

            issueRecordIdentifier = extras.getLong("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID");

            long shelfId;
            String issueId;
            Cursor cursor = null;
            try {

                // Selects the row by its numeric _id. Only the four columns read below are
                // projected, and the local issueId receives the row's id column, not the _id.
                cursor = getContentResolver().query(IssueColumn.CONTENT_URI,
                                            new String[] { "id", "shelf_id", "title", "number" },
                                            "_id=" + issueRecordIdentifier,
                                            null,
                                            null);

                // An empty result means the record id matches no issue: the user is told, and the
                // activity finishes before any pager or loader is set up. The finally block still
                // closes the cursor.
                if (cursor.moveToFirst() == false) {

                    Toast.makeText(this, R.string.str_user_invalid_issue_selected, Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Cannot read the issue's data into the local database for the specified issue item [ _ID=" + issueRecordIdentifier + " ].");
                    finish();
                    return;
                }

                shelfId = cursor.getLong(cursor.getColumnIndex("shelf_id"));
                issueId = cursor.getString(cursor.getColumnIndex("id"));
                issueTitle = cursor.getString(cursor.getColumnIndex("title"));
                issueNumber = cursor.getString(cursor.getColumnIndex("number"));

            } catch (Exception ex) {

                // Any failure while querying or reading columns is handled like a missing row, so
                // no half-initialised pager is left behind.
                Toast.makeText(this, R.string.str_user_invalid_issue_selected, Toast.LENGTH_LONG).show();
                Log.e(TAG, "Cannot read the issue's data into the local database for the specified issue item [ _ID=" + issueRecordIdentifier + " ].", ex);
                finish();
                return;

            } finally {

                if (cursor != null) cursor.close();
            }

            // The activity registers itself for thumbnail, zoom and context-menu callbacks;
            // handlePageSelected later rebuilds the zoom listener set around it.
            issuePagerController = new IssuePagerController(this);
            issuePagerController.addThumbnailsListener(this);
            issuePagerController.addZoomListener(this);
            issuePagerController.addContextMenuListener(this);

            // The orientation at creation sets the adapter's initial double-page mode;
            // onConfigurationChanged switches that mode when the orientation changes.
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            viewPager = (ViewPager) findViewById(R.id.issue_pager_view);
            issuePageAdapter = new IssuePageAdapter(this, getSupportFragmentManager(), landscape);
            viewPager.setAdapter(issuePageAdapter);
            // Every touch is routed to the controller first; when it returns true the event counts
            // as consumed and the pager does not page with it.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return issuePagerController.postTouchEvent(event);
                }
            });
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override public void onPageSelected(int position) {
                    handlePageSelected(position);
                }
                @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
                @Override public void onPageScrollStateChanged(int state) {}
            });

            // Scaling is allowed only if the pager is already fake-dragging or a fake drag can
            // start, and beginFakeDrag refuses while a real drag is in progress. The fake drag
            // then serves as the zoom-mode marker ended in performScaleCompleted and
            // performScroll.
            issuePagerController.setBehavior(new IssuePagerController.Behavior() {
               @Override public boolean canScale() {
                   return viewPager.isFakeDragging() || viewPager.beginFakeDrag();
               }
            });

            // Stays null until the manifest provides it.
            activeAreasPath = null;

            // Needed so showContextMenu can open a menu on the pager; onCreateContextMenu fills
            // it.
            registerForContextMenu(viewPager);

            // Built with the id read from the row just above, not with the issueId field, which is
            // still unset at this point.
            issueDataLoader = new IssueDataLoader(this, issueId, shelfId, this);
            // This loader id is the issue data. It must stay distinct from ACTIVE_AREAS_LOADER_ID.
            getSupportLoaderManager().initLoader(IssueDataLoader.MANIFEST_LOADER_IDENTIFIER, savedInstanceState, issueDataLoader);
            // Created here but first used in onLoadFinished, after the manifest has set the fields
            // the areas loader needs.
            activeAreasLoaderCallbacks = new ActiveAreasLoaderCallbacks();

        } else {

            Log.e(TAG, "The required extras are missing.");
            Toast.makeText(this, R.string.str_user_noissue_selected, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activeAreasLoaderCallbacks = null;
    }

    /**
     * Resets zoom, then clears all zoom listeners and re-adds this activity. As a result, only the
     * activity and the newly selected page's fragment receive transformation events, and fragments
     * of pages left behind stop reacting.
     */
    protected void handlePageSelected(int position) {

        issuePagerController.resetZoom();
        issuePagerController.removeAllZoomListeners();
        issuePagerController.addZoomListener(this);

        // The adapter may not have a fragment at this position yet, for example before the
        // manifest arrives; that case is only logged.
        Fragment fragment = issuePageAdapter.getFragmentAtPosition(position);
        if (fragment instanceof IssuePageFragment) {

            final IssuePageFragment issuePageFragment = (IssuePageFragment) fragment;
            issuePageFragment.performPageSelected();

            IssuePagerController.TransformationListener listener = issuePageFragment.getTransformationListener();
            if (listener != null) {
                issuePagerController.addZoomListener(listener);
            } else {
                Log.w(TAG, "can't handle page selected at position: " + position + " null transformation listener");
            }

        } else {
            Log.w(TAG, "can't handle page selected at position: " + position + " no or unknown fragment: " + fragment);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The mode is changed only when it disagrees with the new orientation: landscape means
        // double pages, portrait means single pages.
        boolean doublePagesMode = issuePageAdapter.isDoublePagesMode();
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (doublePagesMode != landscape) {

            int position = viewPager.getCurrentItem();

            // The fake drag is ended before the position jump, so a zoom-mode drag does not carry
            // over into the re-laid-out pager.
            if (viewPager.isFakeDragging()) {
                viewPager.endFakeDrag();
            }

            // Converts the position between the two index spaces. Going to landscape maps a
            // single-page index to the interval containing it, and going to portrait maps an
            // interval back to its first page.
            position = (landscape) ?
                issuePageAdapter.getIntervalOfPage(position)
                : issuePageAdapter.getFirstPageOfTheInterval(position);

            // Steps run in this order: switch the mode, select the converted position without
            // animation, and refresh the adapter. Then page-selection wiring is redone for the new
            // fragment before the controller is told about the rotation.
            issuePageAdapter.setDoublePagesMode(landscape);
            viewPager.setCurrentItem(position, false);
            issuePageAdapter.notifyDataSetChanged();
            handlePageSelected(position);
            issuePagerController.postRotationEvent();
        }
    }

    @Override
    public void onStartLoading() {

        // Skipped while a dialog is already showing, so repeated start callbacks do not stack
        // dialogs. The dialog is indeterminate and not cancelable, and its message uses the number
        // and title read in onCreate.
        if (progressDialog == null || !progressDialog.isShowing()) {
            String message = String.format(getString(R.string.str_user_open_issue_wait_message), issueNumber, issueTitle);
            progressDialog = ProgressDialog.show(this,
                            getString(R.string.str_user_progress_title),
                            message,
                            true,
                            false);
        }
    }

    @Override
    public void onLoadFinished(DocumentBrowserAssetManifest assetsManifest) {

        // The adapter receives the manifest even when it is null, while the dialog is dismissed in
        // both cases; only a non-null manifest continues below.
        issuePageAdapter.setManifest(assetsManifest);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (assetsManifest != null) {

            // Wires zoom listeners to the fragment at position 0, the pager's initial position
            // once pages exist.
            handlePageSelected(0);

            publisherName = assetsManifest.getPublisher();
            shelfName = assetsManifest.getShelf();
            issueId = assetsManifest.getIssueId();

            activeAreasPath = assetsManifest.getActiveAreasPath();

            if (getIntent().hasExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.PAGE_ID")) {

                if (viewPager.isFakeDragging()) viewPager.endFakeDrag();

                // PAGE_ID is 1-based, defaulting to 1, so pageId - 1 is the zero-based page. For
                // example, PAGE_ID 3 selects page index 2, which double-page mode converts to the
                // interval holding it.
                int pageId = getIntent().getIntExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.PAGE_ID", 1);
                Log.i(TAG, "Skip to the page number: " + pageId);

                if (issuePageAdapter.isDoublePagesMode()) {
                    viewPager.setCurrentItem(issuePageAdapter.getIntervalOfPage(pageId - 1), false);

                } else {
                    viewPager.setCurrentItem(pageId - 1, false);
                }
            }

            // Started last, after the manifest fields above are set, because
            // onCreateActiveAreasLoader reads them to build the areas path.
            getSupportLoaderManager().initLoader(ACTIVE_AREAS_LOADER_ID, null, activeAreasLoaderCallbacks);
        }
    }

    @Override
    public void showThumbnails(boolean leftSide) {

        Log.i(TAG, "Open thumbnails for the issue: " + issueRecordIdentifier);

        // Asks for a pick from the issue's page directory inside this app's own package. The
        // chosen page comes back in onActivityResult under the same PAGE_ID extra.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue.page");
        intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", issueRecordIdentifier);

        // leftSide selects which page of a double-page spread is reported. A negative result omits
        // PAGE_ID from the intent.
        int pageId = issuePageAdapter.getPageNumberForPosition(viewPager.getCurrentItem(), leftSide);
        if (pageId >= 0) {
            intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.PAGE_ID", pageId);
        }

        intent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
        startActivityForResult(intent, REQUEST_CODE_PICK_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_CODE_PICK_ACTIVITY:

                // The page is applied only for an OK result that carries PAGE_ID; it uses the same
                // 1-based conversion as onLoadFinished.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.PAGE_ID")) {

                    if (viewPager.isFakeDragging()) viewPager.endFakeDrag();

                    int pageId = data.getIntExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.PAGE_ID", 1);
                    Log.i(TAG, "Skip to the page number: " + pageId);

                    if (issuePageAdapter.isDoublePagesMode()) {
                        viewPager.setCurrentItem(issuePageAdapter.getIntervalOfPage(pageId - 1), false);

                    } else {
                        viewPager.setCurrentItem(pageId - 1, false);
                    }

                } else {

                    Log.w(TAG, "Missing result data.");
                }

                break;

            default:

                Log.w(TAG, "Result from unknow activity (" + requestCode + ").");
                break;
        }
    }

    /**
     * Only the end of a scale gesture matters here; the page fragment's own listener handles the
     * live transformation.
     */
    @Override public void performScaleBegin(float scaleFactor) {}

    @Override public void performScale(float centerX, float centerY, float scaleFactor) {}

    @Override
    public void performScaleCompleted(float centerX, float centerY, float scaleFactor) {

        // A factor of 1 or less means the page is back at normal size, so the fake drag is ended
        // and swiping pages with the pager works again.
        if (scaleFactor<=1 && viewPager.isFakeDragging()) {
            viewPager.endFakeDrag();
        }
    }

    @Override
    public void performScroll(float pivotX, float pivotY, int flag) {

        // FLAG_OUTBOUNDS: scrolled out of bound, FLAG_LEFT: scrolled backwards
        if ((flag & FLAG_OUTBOUNDS) > 0 && viewPager.isFakeDragging()) {

            viewPager.endFakeDrag();

            // Example: FLAG_OUTBOUNDS with FLAG_LEFT at item 4 ends zoom mode and animates to item
            // 3. ViewPager clamps targets below 0 or past the last item.
            int deltaPage = ((flag & FLAG_LEFT) > 0) ? -1 : 1;
            int page = viewPager.getCurrentItem() + deltaPage;

            Log.d(TAG, "Scrolling from page " + viewPager.getCurrentItem() + " to page " + page + " out of bound while scrolling in zoom mode");

            viewPager.setCurrentItem(page, true);
        }
    }

    @Override
    public void showContextMenu() {
        openContextMenu(viewPager);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.menu_issue_pager, menu);
    }

    /**
     * Returns -1 when the extra is missing. This is the local record id, the same value as
     * issueRecordIdentifier, not the manifest issue id.
     */
    protected long loadIssueId() {

        long issueId = -1;

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID")) {
            issueId = extras.getLong("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", -1);
        }

        return issueId;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        long issueId = loadIssueId();

        // Returns false without a record id, leaving the menu item unhandled; items that match no
        // case still return true.
        if (issueId < 0) return false;

        switch (item.getItemId()) {

            case R.id.menu_issue_pager_info:
                showIssueInformation(issueId);
                return true;

            case R.id.menu_issue_pager_share:
                shareIssue(issueId);
                return true;
        }

        return true;
    }

    private void shareIssue(long issueId) {

        Log.i(TAG, "Share the issue: " + issueId);

        // A null projection returns every column, so description, publishing date and cover path
        // are available. An empty result ends sharing silently.
        Cursor cursor = getContentResolver().query(IssueColumn.CONTENT_URI,
                                                    null,
                                                    "_id=" + issueId,
                                                    null,
                                                    null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        String eTitle = cursor.getString(cursor.getColumnIndex("title"));
        String eNumber = cursor.getString(cursor.getColumnIndex("number"));
        String eDescription = cursor.getString(cursor.getColumnIndex("description"));
        String ePublishDate = cursor.getString(cursor.getColumnIndex("publishing_date"));
        String eCoverPath = cursor.getString(cursor.getColumnIndex("local_covar_path"));

        cursor.close();

        // Formats the number through a string resource.
        String number = getString(R.string.issue_number_format, eNumber);

        Date date = null;
        try {
            // A null or unparsable date leaves date null, and the share text then has an empty
            // date line.
            if (ePublishDate != null) date = dateParser.parse(ePublishDate);
        } catch (ParseException ex) {}

        String publishdate = (date != null) ? dateWriter.format(date) : "";

        Uri coverPathUri = null;
        try {
            // Only an unavailable external folder is caught; then the intent falls back to
            // text/plain with no attached cover.
            coverPathUri = Uri.fromFile(ResourcesManager.getFile(eCoverPath, this));
        } catch (ExternalFolderUnavailableException ex) {
            Log.w(TAG, "Can't share issue cover (External folder unavailable): " + eCoverPath);
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (coverPathUri != null) {
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, coverPathUri);
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.putExtra(Intent.EXTRA_TITLE, eTitle);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, eTitle);

        // Share text layout: title, number, formatted date and description, one per line.
        StringBuilder sb = new StringBuilder();
        sb.append(eTitle).append("\n");
        sb.append(number).append("\n");
        sb.append(publishdate).append("\n");
        sb.append(eDescription);

        shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

        startActivity(shareIntent);
    }

    private void showIssueInformation(long issueId) {

        Log.i(TAG, "Open issue information page: " + issueId);

        Intent intent = new Intent(this, IssueInfoActivity.class);
        intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", issueId);
        // REORDER_TO_FRONT brings an existing IssueInfoActivity instance to the front instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
        startActivity(intent);
    }

    @Override
    public void broadcastToPages(IssuePageFragment sender, int message) {

        // The adapter exists only when onCreate found the ISSUE_ID extra, so a broadcast after an
        // early finish is ignored.
        if (issuePageAdapter != null) {

            issuePageAdapter.broadcastToPages(sender, message);

        }
    }

    public Loader<SparseArray<ArrayList<ActiveArea>>> onCreateActiveAreasLoader(int id, Bundle args) {

        // The path is computed before any check. A loader is built only for ACTIVE_AREAS_LOADER_ID
        // with all four manifest fields non-empty; otherwise the result is null.
        String path = paperquidServicesProperties.getIssueLocalPath(publisherName, shelfName, issueId, activeAreasPath);
        Loader<SparseArray<ArrayList<ActiveArea>>> result = null;

        switch (id) {
            case ACTIVE_AREAS_LOADER_ID:

                if (!TextUtils.isEmpty(publisherName) && !TextUtils.isEmpty(shelfName) && !TextUtils.isEmpty(issueId) && !TextUtils.isEmpty(activeAreasPath)) {
                    Log.v(TAG, "Active Areas loader created: " + id);
                    result = new ActiveAreasAsyncTaskLoader(this, path);
                }
                break;

            default:
                Log.e(TAG, "ATTENTION!!! Invalid active areas loader identifier received.");
                break;
        }

        return result;
    }

    public void onActiveAreasLoaderReset(Loader<SparseArray<ArrayList<ActiveArea>>> loader) {

        // Clearing the map and notifying makes listeners re-read areas, and getAreas then gives
        // null for every page.
        activeAreas = null;
        notifyActiveAreasUpdate();
    }

    public void onActiveAreasLoadFinished(Loader<SparseArray<ArrayList<ActiveArea>>> loader, SparseArray<ArrayList<ActiveArea>> activeAreas) {

        // The parameter shadows the field, so this.activeAreas is needed to store the loaded map.
        this.activeAreas = activeAreas;
        notifyActiveAreasUpdate();
    }

    @Override
    public void addActiveAreasListener(ActiveAreasListener listener) {
        activeAreasListeners.add(listener);
    }

    @Override
    public void removeActiveAreasListener(ActiveAreasListener listener) {
        activeAreasListeners.remove(listener);
    }

    private void notifyActiveAreasUpdate() {

        // Iterates the live list, so a listener must not add or remove listeners inside
        // onActiveAreasChanged, or the iterator throws ConcurrentModificationException.
        for (ActiveAreasListener listener : activeAreasListeners) {
            listener.onActiveAreasChanged();
        }
    }

    @Override
    public ArrayList<ActiveArea> getAreas(int pageId) {
        // SparseArray.get returns null for a page id with no entry, so callers get null both
        // before loading and for pages without areas.
        return (activeAreas != null) ? activeAreas.get(pageId): null;
    }

    /**
     * Forwards each LoaderManager callback to the activity's own active-areas methods, which hold
     * the state and the logic.
     */
    private class ActiveAreasLoaderCallbacks implements LoaderManager.LoaderCallbacks<SparseArray<ArrayList<ActiveArea>>> {

        @Override
        public Loader<SparseArray<ArrayList<ActiveArea>>> onCreateLoader(int id, Bundle args) {
            return onCreateActiveAreasLoader(id, args);
        }

        @Override
        public void onLoadFinished(Loader<SparseArray<ArrayList<ActiveArea>>> loader, SparseArray<ArrayList<ActiveArea>> activeAreas) {
            onActiveAreasLoadFinished(loader, activeAreas);

        }

        @Override
        public void onLoaderReset(Loader<SparseArray<ArrayList<ActiveArea>>> loader) {
            onActiveAreasLoaderReset(loader);
        }
    }

}
