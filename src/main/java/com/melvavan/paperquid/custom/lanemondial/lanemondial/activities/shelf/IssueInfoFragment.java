/*
 * Shows one issue's details, read from the issue content provider by its `_id`, and turns the
 * issue's status into a read, download, purchase or wait button. `onActivityCreated` takes the id
 * from the hosting activity's intent and starts loader 0. `onLoadFinished` hands each cursor to
 * `changeCursor`, which fills the views for a non-empty cursor and, for a null or empty one, shows
 * a toast and finishes the activity. Filling the views also stores the id, status and share fields
 * that `onPrepareOptionsMenu` reads to enable sharing and show deletion. `showIssue` and
 * `onNewActivityIntent` restart the same loader for another id, showing the progress view until
 * the new row arrives.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.PaperquidApplication;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.BillingService;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.ResponseHandler;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn.IssueStatus;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserServiceHelper;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.LazyImageLoader;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own loader callback, so every cursor delivery and reset from loader 0 goes straight
 * into `changeCursor`.
 */
public class IssueInfoFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "melvavan-"
            + IssueInfoFragment.class.getSimpleName();
    /**
     * Item ids for the options added in `onCreateOptionsMenu`; delete handles its own click, while
     * share fires the intent attached in `onPrepareOptionsMenu`.
     */
    public static final int MENU_DELETE = 20;
    public static final int MENU_SHARE = 21;
    private IssueContentChangeObserver mContentObserver;
    private IssueDataSetObserver mDataSetObserver;
    /**
     * Cursor currently displayed; `changeCursor` unregisters and closes it when a different cursor
     * replaces it.
     */
    private Cursor mData;
    /**
     * True while `mData` has at least one row; `onCreateOptionsMenu` adds its items only when this
     * is set.
     */
    private boolean mDataValid;
    /**
     * Ensures the missing-storage warning appears at most once per fragment instance, even though
     * the views are refilled on every data change.
     */
    private boolean externalStorageMissingWarningShowed = false;
    private BillingService billingService;
    private Handler handler;
    protected View progressContainer;
    protected View infoContainer;
    private DocumentBrowserServiceHelper serviceHelper;
    private StorePurchaseObserver purchaseObserver;
    private LazyImageLoader lazyImageLoader;
    private DecimalFormat priceFormatter;
    /**
     * Issue being shown, -1 when the intent had no id; `showIssue` sets it before reloading and
     * each view fill sets it from the row.
     */
    private long _id;
    private IssueStatus issueStatus;
    private SimpleDateFormat dateParser;
    private SimpleDateFormat dateWriter;
    private MenuItem deleteItem;
    private MenuItem shareItem;
    /**
     * Defaults to false and is set true in `onActivityCreated` before `setInfoShown(false, ...)`,
     * so that first call sees a change and actually switches to the progress view.
     */
    protected boolean showing;
    /**
     * The share fields are written at the end of each view fill; sharing is enabled only when both
     * `shareSubject` and `shareUri` are non-null.
     */
    private String shareSubject;
    private String shareNumber;
    private String sharePublish;
    private String shareDescription;
    private String shareMimeType;
    private Uri shareUri;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Parses the provider's publishing date; a null or unparsable value leaves the date null
        // and hides the publish date view.
        dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // Localized output pattern from resources, used both for the publish date view and for the
        // share text.
        dateWriter = new SimpleDateFormat(getString(R.string.formatdate_issue_item_publishdate));
        mData = null;
        mDataValid = false;
        mContentObserver = new IssueContentChangeObserver();
        mDataSetObserver = new IssueDataSetObserver();
        // Price pattern comes from resources, so digits and decimals follow the string resource.
        priceFormatter = new DecimalFormat(getResources().getString(R.string.price_format_decimalformat));
        lazyImageLoader = ((PaperquidApplication) getActivity()
                .getApplicationContext()).getLazyImageLoader();
        serviceHelper = new DocumentBrowserServiceHelper(getActivity());
        // Falls back to -1 when the extra is absent; the same key is used for the loader arguments
        // and for the reader intent.
        _id = getActivity().getIntent().getExtras().getLong(
                "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", -1);
        Log.i(TAG, "Info of the issue: " + _id);
        // The loader arguments carry the id into `onCreateLoader`, which builds the query from
        // them.
        Bundle args = new Bundle();
        args.putLong("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", _id);
        // With `showing` forced to true, the next call really hides the info container, shows
        // progress and turns the options menu off; it animates only if the view is already
        // attached to a window.
        showing = true;
        setInfoShown(false,  getView().getWindowToken() != null);
        // `initLoader` reuses an existing loader 0 if one is present, otherwise it creates one
        // with these arguments.
        getLoaderManager().initLoader(0, args, this);
        // Creates the billing objects used by the PAY branch of the view fill and by
        // `purchaseIssue`.
        prepareBillingService();
    }

    /**
     * Reloads only when the new intent carries an id that differs from the one shown; a missing id
     * (-1) or the same id leaves the screen unchanged.
     */
    public void onNewActivityIntent(final Intent intent) {
        long _id = intent.getExtras().getLong(
                "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", -1);
        if(_id != -1 && _id != this._id){
            showIssue(_id);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Both containers are kept so `setInfoShown` can crossfade between the progress view and
        // the issue details.
        View view = inflater.inflate(R.layout.issue_info, container, false);
        progressContainer = view.findViewById(R.id.issue_info_progress_container);
        infoContainer = view.findViewById(R.id.issue_info_external_container);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops view references; `setInfoShown` dereferences these fields, so it must not run
        // after this point.
        progressContainer = null;
        infoContainer = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Detaches both observers from the current cursor, closes the service helper, unregisters
        // the purchase observer from `ResponseHandler`, closes and unbinds billing, and then
        // clears the fields.
        super.onDestroy();
        if (mData != null) {
            if (mContentObserver != null) {
                mData.unregisterContentObserver(mContentObserver);
            }
            if (mDataSetObserver != null) {
                mData.unregisterDataSetObserver(mDataSetObserver);
            }
        }
        mData = null;
        mContentObserver = null;
        mDataSetObserver = null;
        if(serviceHelper!=null){
            serviceHelper.close();
        }
        serviceHelper = null;
        if (purchaseObserver != null) {
            ResponseHandler.unregister(purchaseObserver);
        }
        if (billingService != null) {
            billingService.closePaymentService();
            billingService.unbind();
        }
        billingService = null;
        purchaseObserver = null;
        lazyImageLoader = null;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // `onPrepareOptionsMenu` uses `shareItem` and `deleteItem` without null checks.
        // `setInfoShown(true, ...)` is called only from `notifyDataSetChanged`, which in turn runs
        // only after `mDataValid` is set true, so the menu is enabled only once data is valid.
        if (mDataValid) {
            // Passing `menu.size()` as the order places each new item after the items already in
            // the menu.
            shareItem = menu.add(Menu.NONE,
                    MENU_SHARE,
                    menu.size(),
                    R.string.str_user_issue_btn_share);
            shareItem.setIcon(R.drawable.ic_menu_share);
            deleteItem = menu.add(Menu.NONE,
                    MENU_DELETE,
                    menu.size(),
                    R.string.str_user_issue_btn_delete);
            deleteItem.setIcon(R.drawable.ic_menu_delete);
            deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    // Deletion goes through a yes/no dialog; "no" has a null listener, so it just
                    // dismisses.
                    AlertDialog.Builder deleteConfirmDialog = new AlertDialog.Builder(getActivity());
                    deleteConfirmDialog.setTitle(R.string.str_user_dialog_title_confirm);
                    deleteConfirmDialog.setPositiveButton(R.string.str_user_dialog_btn_yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                    // Reads the `_id` field at click time, so it deletes whichever
                                    // issue is shown when the user confirms, not the one shown
                                    // when the menu was built.
                                    deleteIssue(_id);
                                }
                            });
                    deleteConfirmDialog.setNegativeButton(R.string.str_user_dialog_btn_no, null);
                    deleteConfirmDialog.setMessage(R.string.str_user_delete_confirm);
                    deleteConfirmDialog.create().show();
                    return true;
                }

            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Share needs both a title and a resolved local cover file; without them the item stays
        // disabled and gets no intent.
        if(shareSubject!=null&&shareUri!=null){
            shareItem.setEnabled(true);
            shareItem.setIntent(getShareIssueIntent(_id, shareSubject, shareNumber, sharePublish, shareDescription, shareUri, shareMimeType));
        }else{
            shareItem.setEnabled(false);
        }
        // Delete is offered only for issues whose status is LOCAL.
        deleteItem.setVisible(IssueStatus.LOCAL == issueStatus);
    }

    /**
     * The `Handler` is created on the calling thread and given to `StorePurchaseObserver`;
     * registering it with `ResponseHandler` here is undone in `onDestroy`.
     */
    protected void prepareBillingService() {
        handler = new Handler();
        purchaseObserver = new StorePurchaseObserver(getActivity(), handler);
        // Init billing service
        billingService = new BillingService();
        billingService.setContext(getActivity());
        ResponseHandler.register(purchaseObserver);
    }

    /**
     * Reached only after the user accepts the terms dialog built for PAY issues; it sends both the
     * product id and the issue id to billing.
     */
    protected void purchaseIssue(final String productId, final String issueId) {
        Log.i(TAG, "Purchase issue: " + productId);
        billingService.requestPurchase(productId, issueId);
    }

    /**
     * Wraps the single id in a one-element array for the helper's batch delete call.
     */
    protected void deleteIssue(final long _id) {
        Log.i(TAG, "Delete issue: " + _id);
        serviceHelper.deleteIssues(new long[] { _id });
    }

    protected Intent getShareIssueIntent(final long _id, final String title,
                                       final String number, final String publishDate, final String description, final Uri coverURI,
                                       final String coverMimeType) {
        Log.i(TAG, "Share the issue: " + _id);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (coverURI != null) {
            intent.setType(coverMimeType == null ? "*/*" : coverMimeType);
            intent.putExtra(Intent.EXTRA_STREAM, coverURI);
        } else {
            intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The body is four newline-separated parts: title, number, publish date and description.
        // For example, "Spring", "No. 12", "" and "Text" give "Spring\nNo. 12\n\nText", and a null
        // part is appended as the word null.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(title).append("\n");
        stringBuilder.append(number).append("\n");
        stringBuilder.append(publishDate).append("\n");
        stringBuilder.append(description);
        intent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
        return intent;
    }

    /**
     * `WIFI_STATE_ENABLED` reflects whether the Wi-Fi radio is switched on. In any other state the
     * user must confirm before the download starts.
     */
    protected void downloadIssue(final long _id) {
        WifiManager wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE) ;
        if(wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED) {
            downloadIssueNoCheck(_id);
        }
        else{
            AlertDialog.Builder noWifiAlert = new AlertDialog.Builder(getActivity());
            noWifiAlert.setTitle(R.string.str_user_dialog_title_warning);
            noWifiAlert.setNegativeButton(R.string.str_user_dialog_btn_no, null);
            noWifiAlert.setPositiveButton(R.string.str_user_dialog_btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadIssueNoCheck(_id);
                }
            });
            noWifiAlert.setMessage(R.string.str_user_no_wifi_for_download);
            noWifiAlert.create().show();
        }
    }

    /**
     * Starts the download through the service helper without any network check.
     */
    protected void downloadIssueNoCheck(final long _id) {
        Log.i(TAG, "Download issue: " + _id);
        serviceHelper.downloadIssue(_id);
    }

    /**
     * Does nothing when the requested state equals `showing`. Otherwise it swaps visibility,
     * either crossfading or clearing pending animations, and turns the options menu on or off to
     * match.
     */
    protected void setInfoShown(final boolean shown, final boolean animate) {
        if (this.showing != shown) {
            this.showing = shown;
            if (shown) {
                if (animate) {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_out));
                    infoContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_in));
                } else {
                    progressContainer.clearAnimation();
                    infoContainer.clearAnimation();
                }
                progressContainer.setVisibility(View.GONE);
                infoContainer.setVisibility(View.VISIBLE);
            } else {
                if (animate) {
                    progressContainer.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_in));
                    infoContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_out));
                } else {
                    progressContainer.clearAnimation();
                    infoContainer.clearAnimation();
                }
                progressContainer.setVisibility(View.VISIBLE);
                infoContainer.setVisibility(View.GONE);
            }
            // Ties the options menu to the info container, so share and delete exist only while
            // details are visible.
            setHasOptionsMenu(shown);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Selects the single row by `_id`; for example, id 42 gives the selection "_id = ?" with
        // argument "42". A null projection returns all columns.
        long _id = args.getLong("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID");
        return new CursorLoader(getActivity(), IssueColumn.CONTENT_URI, null,
                "_id = ?",
                new String[] { Long.toString(_id) }, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Every delivered cursor goes through `changeCursor`, which decides between showing the
        // issue and finishing the activity.
        changeCursor(data);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // A reset passes null, which `changeCursor` treats like an empty result.
        changeCursor(null);
    }

    /**
     * Ignores the cursor already held. Otherwise it releases the old one; a non-empty new cursor
     * gets both observers and is displayed, while a null or empty one is closed and invalidated,
     * finishing the activity.
     */
    protected void changeCursor(final Cursor newCursor) {
        if (mData != newCursor) {
            if (mData != null) {
                mData.unregisterContentObserver(mContentObserver);
                mData.unregisterDataSetObserver(mDataSetObserver);
                mData.close();
            }
            // `mData` is assigned even when the new cursor is empty and then closed, which is why
            // `onContentChanged` checks `isClosed`.
            mData = newCursor;
            if (newCursor != null && newCursor.getCount() > 0) {
                newCursor.registerContentObserver(mContentObserver);
                newCursor.registerDataSetObserver(mDataSetObserver);
                mDataValid = true;
                notifyDataSetChanged();
            } else {
                if (newCursor != null) {
                    newCursor.close();
                }
                mDataValid = false;
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Triggered by the content observer. `requery` re-runs the query and notifies the data set
     * observer, which refills or invalidates the screen; its return value becomes `mDataValid`.
     */
    protected void onContentChanged() {
        if (mData != null && !mData.isClosed()) {
            mDataValid = mData.requery();
        }
    }

    /**
     * Skips the refresh when the fragment has no view. The cursor must have a first row, otherwise
     * it throws; after filling the views it shows the info, animating only when attached to a
     * window.
     */
    protected void notifyDataSetChanged() {
        View view = getView();
        if(view!=null) {
            // Move to first cursor item.
            Cursor cursor = mData;
            if(!cursor.moveToFirst()){
                throw new IllegalStateException("cursor do not contains data");
            }
            notifyDataSetChanged(view, cursor);
            setInfoShown(true, getView().getWindowToken() != null);
        }
    }

    /**
     * Synchronized on the fragment, as are `notifyDataSetInvalidated` and
     * `showExternalStorageMissingDialog`.
     */
    protected synchronized void notifyDataSetChanged(final View view,final Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.issue_info_title);
        TextView number = (TextView) view.findViewById(R.id.issue_info_number);
        TextView publishDateText = (TextView) view.findViewById(R.id.issue_info_publishdate);
        ImageView cover = (ImageView) view.findViewById(R.id.issue_info_cover);
        TextView price = (TextView) view.findViewById(R.id.issue_info_price);
        Button btn = (Button) view.findViewById(R.id.issue_info_btn);
        TextView description = (TextView) view.findViewById(R.id.issue_info_description);
        TextView terms = (TextView) view.findViewById(R.id.issue_info_terms);

        // Retrieve the column values.
        final long _id = cursor.getLong(cursor.getColumnIndex("_id"));
        // `productId` and `issueId` are captured for the purchase click; `_id` is captured for the
        // read and download clicks.
        final String productId = cursor.getString(cursor.getColumnIndex("product_id"));
        final String issueId = cursor.getString(cursor.getColumnIndex("id"));
        String path = cursor.getString(cursor.getColumnIndex("local_covar_path"));

        final String titleString;
        final String numberString;
        final String priceString;
        final String descriptionString;
        final String termsString;
        final IssueStatus status;
        IssueColumn.RestStatus restStatus;

        /**
         * Since the external directory can fail, we check if the issue has a path and a file referenced by
         * that path
         */
        File imageFile = null;
        // A cover counts only when the fragment is attached and the path column is non-null.
        // Resolving the file can still fail if the external folder is unavailable, and then the
        // flag is cleared.
        boolean hasLocalCover = getActivity() != null && cursor.getString(cursor.getColumnIndex("local_covar_path")) != null;
        // Check if is possible to read the file
        if(hasLocalCover){
            try{
                imageFile = ResourcesManager.getFile(path, getActivity());
            }catch (ExternalFolderUnavailableException e){
                //If the external board is missing, don't crash
                hasLocalCover = false;
                Log.w(TAG, new StringBuilder().append("Can't get image file (external folder missing): '")
                        .append(path)
                        .append("' for issue _id=")
                        .append(_id)
                        .append(", issue=")
                        .append(issueId)
                        .append(", title=")
                        .append(cursor.getString(cursor.getColumnIndex("title")))
                        .toString());
            }
        }
        // Get strings
        titleString = cursor.getString(cursor.getColumnIndex("title"));
        // Inserts the raw number column into the `issue_number_format` resource string.
        numberString = getActivity().getResources().getString(R.string.issue_number_format,
                cursor.getString(cursor.getColumnIndex("number")));
        double priceDouble = cursor.getDouble(cursor.getColumnIndex("price"));
        // Formats the price with the `DecimalFormat` pattern from resources, then wraps the result
        // in `price_format_string`.
        priceString = getResources().getString(R.string.price_format_string, priceFormatter.format(priceDouble));
        descriptionString = cursor.getString(cursor.getColumnIndex("description"));
        termsString = cursor.getString(cursor.getColumnIndex("terms"));
        int statusInt = cursor.getInt(cursor.getColumnIndex("status"));
        // The stored integer is an index into `IssueStatus.values()`, so enum constant order must
        // match the stored values; an out-of-range value throws `ArrayIndexOutOfBoundsException`.
        status = IssueStatus.values()[statusInt];
        int restStatusInt = cursor.getInt(cursor.getColumnIndex("_rest_status"));
        // Same ordinal rule for `RestStatus`: the stored integer must be a valid index into its
        // constants.
        restStatus = IssueColumn.RestStatus.values()[restStatusInt];

        String issuePublishingDate = cursor.getString(cursor.getColumnIndex("publishing_date"));
        Date publishDateObject = null;
        try{
            // A null date skips parsing; a `ParseException` also leaves `publishDateObject` null,
            // and both cases hide the publish date view below.
            if (issuePublishingDate != null) publishDateObject = dateParser.parse(issuePublishingDate);
        }catch (ParseException e){
            //If could not parse date, ignore error and hide the view
        }

        // Write to views
        title.setText(titleString);
        number.setText(numberString);
        price.setText(priceString);
        // Show description
        description.setText(descriptionString);
        terms.setText(termsString);
        if(publishDateObject != null){
            publishDateText.setText(dateWriter.format(publishDateObject));
            publishDateText.setVisibility(View.VISIBLE);
        }
        else {
            // `INVISIBLE` rather than `GONE` keeps the view's space in the layout.
            publishDateText.setVisibility(View.INVISIBLE);
        }
        // Load cover
        lazyImageLoader.cancelLazyLoadForImage(cover);
        // Loads only for a non-blank path with a resolved file; a path of only spaces trims to
        // length 0 and clears the cover.
        if (path != null && path.trim().length() > 0 && hasLocalCover) {
            lazyImageLoader.lazyLoadImage(cover,
                    imageFile.getAbsolutePath());
        } else {
            cover.setImageBitmap(null);
        }
        // Configure label and function of action button.
        if (restStatus == IssueColumn.RestStatus.IDLE) {
            switch (status) {
                // Opens the reader with `ACTION_VIEW` and the issue item MIME type, limited to
                // this app's package; `FLAG_ACTIVITY_REORDER_TO_FRONT` brings an existing reader
                // activity forward instead of stacking another one.
                case LOCAL: // local
                    // Open button.
                    btn.setEnabled(true);
                    btn.setText(R.string.str_user_issue_btn_read);
                    btn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(final View v) {
                                    Log.i(TAG, "Open issue: " + _id);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setType("vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue");
                                    intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", _id);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    intent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
                                    startActivity(intent);
                                }
                            });
                    btn.setTextColor(getResources().getColor(
                            R.color.btn_read_text));
                    btn.setBackgroundResource(R.drawable.btn_read);
                    break;
                // These three statuses all lead to download, which needs mounted external storage.
                // Without it the button is disabled and the one-time warning is shown.
                case AVAILABLE: // available
                case VERIFIED: // verified
                case DOWNLOADABLE: // downloadable
                    // Download button.
                    // Check if external storage is mounted
                    boolean hasExternalStorageMounted = Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED);
                    btn.setEnabled(hasExternalStorageMounted);
                    btn.setText(R.string.str_user_issue_btn_download);
                    btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    downloadIssue(_id);
                                }
                            });
                    btn.setTextColor(getResources().getColor(
                            R.color.btn_download_text));
                    btn.setBackgroundResource(R.drawable.btn_download);
                    if (!hasExternalStorageMounted) {
                        showExternalStorageMissingDialog();
                    }
                    break;
                // Reveals the terms and enables purchase only if billing reports support. The
                // click shows the terms text in a dialog, and only "yes" starts the purchase.
                case PAY: // pay
                    // Purchase button.
                    terms.setVisibility(View.VISIBLE);
                    boolean hasBillingSupport = billingService.checkBillingSupported();
                    btn.setEnabled(hasBillingSupport);
                    btn.setText(R.string.str_user_issue_btn_purchase);
                    btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    AlertDialog.Builder termsOfServiceAcceptDialog = new AlertDialog.Builder(
                                            getActivity());
                                    termsOfServiceAcceptDialog.setTitle(R.string.str_user_dialog_title_terms);
                                    termsOfServiceAcceptDialog.setMessage(getResources().getString(
                                            R.string.str_user_issue_terms_dialog_content, termsString));
                                    termsOfServiceAcceptDialog.setNegativeButton(R.string.str_user_dialog_btn_no,
                                            null);
                                    termsOfServiceAcceptDialog.setPositiveButton(
                                            R.string.str_user_dialog_btn_yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        final DialogInterface dialog,
                                                        final int which) {
                                                    purchaseIssue(productId, issueId);
                                                }
                                            });
                                    termsOfServiceAcceptDialog.create().show();
                                }
                            });
                    btn.setTextColor(getResources().getColor(
                            R.color.btn_purchase_text));
                    btn.setBackgroundResource(R.drawable.btn_purchase);
                    if (!hasBillingSupport) {
                        // The observer's unsupported-billing dialog is called on each view fill
                        // for a PAY issue without billing support; unlike the storage warning, no
                        // flag here limits it to once.
                        purchaseObserver.showBillingUnsupportedDialog();
                    }
                    break;
                // Any other status gets the same disabled wait button as a busy rest status.
                default:
                    // Disabled button.
                    btn.setEnabled(false);
                    btn.setText(R.string.str_user_issue_btn_wait);
                    btn.setTextColor(getResources().getColor(
                            R.color.btn_disabled_text));
                    btn.setBackgroundResource(R.drawable.btn_disabled);
                    break;
            }
        } else {
            // Disabled button.
            btn.setEnabled(false);
            btn.setText(R.string.str_user_issue_btn_wait);
            btn.setTextColor(getResources().getColor(
                    R.color.btn_disabled_text));
            btn.setBackgroundResource(R.drawable.btn_disabled);
        }
        // Stores the state used by the options menu: the id and status for delete, and the title,
        // number, date, description and cover for share.
        this._id = _id;
        issueStatus = status;
        shareSubject = titleString;
        shareNumber = numberString;
        // Sharing uses an empty string when there is no date, so the share text still has four
        // lines.
        sharePublish = publishDateObject != null ? dateWriter.format(publishDateObject): "";
        shareDescription = descriptionString;
        shareMimeType = "image/*";
        // With no resolved cover, `shareUri` is null, which disables the share item.
        shareUri = hasLocalCover ? Uri.fromFile(imageFile) :null;
    }

    /**
     * Shows the "doesn't exist" toast and finishes the host, but only when the activity is
     * attached and not already finishing, so a repeated invalidation does not toast or finish
     * twice.
     */
    protected synchronized void notifyDataSetInvalidated() {
        if(getActivity()!=null&&!getActivity().isFinishing()) {
            Toast.makeText(getActivity(), R.string.str_user_issue_doesnt_exist, Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }

    /**
     * The flag is set before the dialog is built, so later view refills never show it again.
     */
    protected synchronized void showExternalStorageMissingDialog() {
        if(!externalStorageMissingWarningShowed) {
            externalStorageMissingWarningShowed = true;
            AlertDialog.Builder sdMissingBuilder = new AlertDialog.Builder(
                    getActivity());
            sdMissingBuilder.setCancelable(true);
            sdMissingBuilder.setTitle(R.string.str_user_dialog_title_warning);
            sdMissingBuilder.setPositiveButton(
                    R.string.str_user_dialog_btn_ok, null);
            sdMissingBuilder.setMessage(R.string.str_user_external_storage_missing);
            sdMissingBuilder.create().show();
        }
    }

    /**
     * Its `Handler` is created in `onActivityCreated`, so `onChange` runs on that thread's looper;
     * `deliverSelfNotifications` returning true means changes made through this cursor's own
     * notifications are delivered too.
     */
    private class IssueContentChangeObserver extends ContentObserver {
        public IssueContentChangeObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(final boolean selfChange) {
            onContentChanged();
        }
    }

    /**
     * Mirrors the two outcomes of `changeCursor`: `onChanged` refills the views and
     * `onInvalidated` finishes the activity, each updating `mDataValid` first.
     */
    private class IssueDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetInvalidated();
        }
    }

    /**
     * Sets `_id` first, hides the info and the options menu, then `restartLoader` discards loader
     * 0's previous query and loads the new id; the new cursor replaces the old one through
     * `changeCursor`.
     */
    public void showIssue(final long _id){
        Log.i(TAG, "loading new issue: "+_id);
        this._id = _id;
        setInfoShown(false, getView().getWindowToken() != null);
        Bundle args = new Bundle();
        args.putLong("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", _id);
        getLoaderManager().restartLoader(0, args, this);
    }

}
