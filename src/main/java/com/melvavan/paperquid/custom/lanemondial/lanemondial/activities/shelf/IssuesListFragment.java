/*
 * Shows issues from the issue content provider as a grid or list, loading them through a
 * CursorLoader whose selection clause comes from the current filter type, and lets the user open,
 * inspect, download, delete, share or buy an issue by tap or context menu. onCreateView finds the
 * views, onActivityCreated wires the adapter, choice mode and filter and then starts the loader,
 * and onLoadFinished swaps the cursor in and reveals the list. setIssuesFilter changes the filter
 * and reloads. When the host activity was started with ACTION_PICK, taps toggle multi-selection
 * and notify registered OnActionListeners instead of opening issues, and getSelectedIds reports
 * the checked ids.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssuesFilterSelector.FilterType;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssuesListAdapter.Tag;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn.IssueStatus;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn.RestStatus;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.DocumentBrowserServiceHelper;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.APICompatibilityUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class IssuesListFragment extends Fragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "melvavan-"
			+ IssuesListFragment.class.getSimpleName();
	/**
	 * Bundle key holding a FilterType ordinal; onActivityCreated reads it and lets it override the
	 * activity's default filter, and ShelfPagerAdapter writes it for each page.
	 */
	public static final String EXTRA_DEFAULT_FILTER_TYPE = "dafaultFilterTypeOrdinal";
	/**
	 * Single loader id; onCreateLoader rejects any other id with IllegalArgumentException.
	 */
	private static final int BASE_LOADER_ID = 1000;

	/**
	 * Menu item ids that onContextItemSelected dispatches on; they are separate from the order
	 * values below.
	 */
	private static final int CONTEXT_MENU_INFO = 0;
	private static final int CONTEXT_MENU_DOWNLOAD = 2;
	private static final int CONTEXT_MENU_DELETE = 3;
	private static final int CONTEXT_MENU_READ = 1;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_PURCHASE = 5;

	/**
	 * Order values passed to Menu.add, so items sort by these rather than by insertion: Read 0,
	 * Download 1, Purchase 2, Info 3, Share 4, Delete 5. A local issue therefore lists Read, Info,
	 * Share, Delete.
	 */
	private static final int CONTEXT_MENU_INFO_POSITION = 3;
	private static final int CONTEXT_MENU_DOWNLOAD_POSITION = 1;
	private static final int CONTEXT_MENU_DELETE_POSITION = 5;
	private static final int CONTEXT_MENU_READ_POSITION = 0;
	private static final int CONTEXT_MENU_SHARE_POSITION = 4;
	private static final int CONTEXT_MENU_PURCHASE_POSITION = 2;

	private DocumentBrowserServiceHelper serviceHelper;
	private IssuesListAdapter shelfAdapter;
	private AbsListView issuesView;
	private ImageView background;
	private View progressContainer;
	private View listContainer;
	/**
	 * Mirrors whether the list (true) or the progress container (false) is visible;
	 * setContentShown only acts when the requested state differs from it.
	 */
	private boolean contentShown;
	/**
	 * Filter used the next time the loader is created; setIssuesFilter changes it before
	 * restarting the loader.
	 */
	private FilterType defaultFilterType;
	private TextView emptyTextView;
	/**
	 * True when the host activity's intent action is ACTION_PICK; it switches taps from opening
	 * issues to multi-selection.
	 */
	private boolean isSelectionMode;
	/**
	 * Listeners notified after each tap in selection mode; addActionListener keeps this list free
	 * of duplicates.
	 */
	private LinkedList<OnActionListener> actionListeners = new LinkedList<OnActionListener>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		// The action is compared ignoring case, and a null action leaves selection mode off.
		if (action != null) {
			isSelectionMode = Intent.ACTION_PICK.compareToIgnoreCase(action) == 0;
		} else {
			isSelectionMode = false;
		}
		// Hiding the background relies on onCreateView having already set the view fields, which
		// the fragment lifecycle runs before this method.
		if (isSelectionMode) {
			background.setVisibility(View.GONE);
		}

		// The adapter starts with no cursor; onLoadFinished supplies one.
		this.shelfAdapter = new IssuesListAdapter(getActivity(), null,
				getItemLayout(), isSelectionMode);
		this.issuesView.setOnItemClickListener(this);
		// Registering the fragment lets long presses reach onCreateContextMenu and
		// onContextItemSelected below.
		this.issuesView.setOnCreateContextMenuListener(this);

		// The layout may supply either a GridView or a ListView. Both take the adapter, but only
		// the list sets its choice mode directly, while the grid goes through an API-level check.
		if (this.issuesView instanceof GridView) {
			((GridView) this.issuesView).setAdapter(this.shelfAdapter);
			setChoiceModeToTheGridViewIfSupported((GridView) this.issuesView);
		} else {
			((ListView) this.issuesView).setAdapter(this.shelfAdapter);
			((ListView) this.issuesView)
					.setChoiceMode(isSelectionMode ? ListView.CHOICE_MODE_MULTIPLE
							: ListView.CHOICE_MODE_SINGLE);
		}
		this.serviceHelper = new DocumentBrowserServiceHelper(getActivity());

		Bundle arguments = getArguments();
		// The filter is resolved in this order: ALL, then the activity's default if the activity
		// implements FilterSelectorInformation, then the argument ordinal if arguments exist. For
		// example, arguments holding ordinal 2 select FilterType.values()[2], while arguments
		// without the key fall back to the activity's choice.
		this.defaultFilterType = FilterType.ALL;
		if (getActivity() instanceof IssuesFilterSelector.FilterSelectorInformation) {
			this.defaultFilterType = ((IssuesFilterSelector.FilterSelectorInformation) getActivity())
					.getDefaultFilter();
		}
		if (arguments != null) {
			this.defaultFilterType = FilterType.values()[getArguments().getInt(
					EXTRA_DEFAULT_FILTER_TYPE, this.defaultFilterType.ordinal())];
		}
		// contentShown is forced to true first so that the following call sees a change and shows
		// the progress view, without animation, while the first load runs.
		this.contentShown = true;
		setContentShownNoAnimation(false);
		// initLoader reuses an existing loader with this id after a configuration change instead
		// of creating a new one; onCreateLoader never reads the bundle passed here.
		getLoaderManager().initLoader(BASE_LOADER_ID, savedInstanceState, this);
	}

	/**
	 * Sets the choice mode of the grid view, which is only available on API 11
	 * and above.
	 * 
	 * @param gridView
	 */
	@SuppressLint("NewApi")
	private void setChoiceModeToTheGridViewIfSupported(GridView gridView) {
		// Below Honeycomb no choice mode is set on the grid.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			gridView.setChoiceMode(isSelectionMode ? GridView.CHOICE_MODE_MULTIPLE
					: GridView.CHOICE_MODE_SINGLE);
		}
	}

	/**
	 * Item layout handed to the adapter; subclasses override it, as IssuesSelectorFragment does.
	 */
	protected int getItemLayout() {
		return R.layout.shelf_item;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the service helper and detaches the adapter's filter provider, then nulls both
		// fields so they are not reused after destruction.
		if (this.serviceHelper != null) {
			this.serviceHelper.close();
		}
		this.serviceHelper = null;
		this.shelfAdapter.setFilterQueryProvider(null);
		this.shelfAdapter = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the overridable layout and caches its views; onActivityCreated and
		// setContentShown depend on these fields being set.
		View fragmentView = inflater.inflate(getListLayout(), container, false);
		this.background = (ImageView) fragmentView
				.findViewById(R.id.fragment_shelf_background);
		this.issuesView = (AbsListView) fragmentView
				.findViewById(R.id.fragment_shelf_list);
		this.progressContainer = fragmentView
				.findViewById(R.id.fragment_shelf_container);
		this.listContainer = fragmentView
				.findViewById(R.id.fragment_shelf_list_container);
		this.emptyTextView = (TextView) fragmentView
				.findViewById(R.id.fragment_shelf_empty_text);
		this.emptyTextView.setVisibility(View.GONE);
		// The empty text starts hidden and is handed to the list view, which shows it when the
		// adapter holds no rows.
		this.issuesView.setEmptyView(this.emptyTextView);

		return fragmentView;
	}

	protected int getListLayout() {
		return R.layout.fragment_shelf;
	}

	/**
	 * Devuelve la cláusula select apropiada para el tipo de filtro que se
	 * dispone
	 * 
	 * @return
	 */
	protected String getIssuesFilter(FilterType filterType) {
		// Maps a filter type to a selection clause for the provider. FREE uses a literal clause on
		// the price column, and ALL or any unlisted type gets the all-available clause.
		String filter = IssueColumn.SELECT_ALL_AVAILABLE_ITEMS;
		switch (filterType) {
		case PAY:
			filter = IssueColumn.SELECT_PURCHASED_ITEMS;
			break;
		case FREE:
			filter = "price=0";
			break;
		case LOCAL:
			filter = IssueColumn.SELECT_DOWNLOADED_ITEMS;
			break;
		case STORE:
			filter = IssueColumn.SELECT_STORE_ITEMS;
			break;
		case ALL:
		default:
			filter = IssueColumn.SELECT_ALL_AVAILABLE_ITEMS;
			break;

		}
		return filter;
	}

	/**
	 * @param filterType
	 *            the current filter type to set
	 */
	public void setIssuesFilter(FilterType filterType) {
		// Shows the progress view, then sets the filter before restarting, because onCreateLoader
		// reads defaultFilterType when the restarted loader is created; onLoadFinished reveals the
		// list again.
		setContentShown(false);
		this.defaultFilterType = filterType;
		// Inicia otro loader con los mismos parámetros, pero vuelve a cargar
		// los datos
		getLoaderManager().restartLoader(BASE_LOADER_ID, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Outside selection mode a tap opens the issue. Inside it the view's choice mode toggles
		// the row's check, and the listeners are told.
		if (!this.isSelectionMode) {
			showIssue(id, shelfAdapter.getViewTag(id, position, view));
		} else {
			setActionButtonEnable();
		}
	}

	private void setActionButtonEnable() {
		notifySelectionAction();
	}

	private void showIssue(long id, Tag tag) {
		// When an info fragment is present and visible in the same layout, the issue is shown
		// there instead of starting an activity.
		IssueInfoFragment infoFragment = (IssueInfoFragment) this
				.getFragmentManager().findFragmentById(
						R.id.issue_info_fragment);

		if (infoFragment != null && infoFragment.isVisible()) {
			Log.i(TAG, "Open issue information page: " + id);
			infoFragment.showIssue(id);
		} else {
			// Only an idle or reading local issue opens directly in the reader; every other
			// combination of statuses opens the information page.
			if ((tag.restStatus == RestStatus.IDLE || tag.restStatus == RestStatus.READING)
					&& tag.issueStatus == IssueStatus.LOCAL) {
				openIssue(id);
			} else {
				showIssueInformation(id);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// The tag carries the row's title and statuses, which decide the menu items below.
		Tag tag = this.shelfAdapter.getViewTag(info.id, info.position,
				info.targetView);

		menu.setHeaderTitle(tag.issueTitle);

		// For an idle or reading issue the status picks the actions: local gives Read, Info and
		// Delete; available, verified or downloadable give Download; pay gives Purchase; other
		// statuses give Info. An issue in any other rest status only gets Info. Share is added in
		// every case.
		if (tag.restStatus == RestStatus.IDLE
				|| tag.restStatus == RestStatus.READING) {
			switch (tag.issueStatus) {
			case LOCAL:
				menu.add(Menu.NONE, CONTEXT_MENU_READ,
						CONTEXT_MENU_READ_POSITION,
						R.string.str_user_issue_btn_read);
				menu.add(Menu.NONE, CONTEXT_MENU_INFO,
						CONTEXT_MENU_INFO_POSITION,
						R.string.str_user_issue_btn_info);
				menu.add(Menu.NONE, CONTEXT_MENU_DELETE,
						CONTEXT_MENU_DELETE_POSITION,
						R.string.str_user_issue_btn_delete);
				break;
			case AVAILABLE:
			case VERIFIED:
			case DOWNLOADABLE:
				menu.add(Menu.NONE, CONTEXT_MENU_DOWNLOAD,
						CONTEXT_MENU_DOWNLOAD_POSITION,
						R.string.str_user_issue_btn_download);
				break;
			case PAY:
				menu.add(Menu.NONE, CONTEXT_MENU_PURCHASE,
						CONTEXT_MENU_PURCHASE_POSITION,
						R.string.str_user_issue_btn_purchase);
				break;

			default:
				menu.add(Menu.NONE, CONTEXT_MENU_INFO,
						CONTEXT_MENU_INFO_POSITION,
						R.string.str_user_issue_btn_info);
				break;
			}
		} else {
			menu.add(Menu.NONE, CONTEXT_MENU_INFO, CONTEXT_MENU_INFO_POSITION,
					R.string.str_user_issue_btn_info);
		}
		menu.add(Menu.NONE, CONTEXT_MENU_SHARE, CONTEXT_MENU_SHARE_POSITION,
				R.string.str_user_issue_btn_share);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info comes from the long-pressed row, and info.id is the row id the adapter
		// reported.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean handled = false;
		switch (item.getItemId()) {
		case CONTEXT_MENU_INFO:
			showIssueInformation(info.id);
			handled = true;
			break;
		case CONTEXT_MENU_READ:
			openIssue(info.id);
			handled = true;
			break;
		case CONTEXT_MENU_DOWNLOAD:
			// Download goes straight to the service helper without opening any page.
			serviceHelper.downloadIssue(info.id);
			handled = true;
			break;
		case CONTEXT_MENU_DELETE:
			deleteIssue(info.id);
			handled = true;
			break;
		case CONTEXT_MENU_SHARE:
			// Share reads the row's tag again to collect the cover, title, number, date and
			// description.
			Tag tag = shelfAdapter.getViewTag(info.id, info.position,
					info.targetView);
			shareIssue(tag._id, tag.coverURI, tag.coverMimeType,
					tag.issueTitle, tag.issueNumber, tag.publishDate,
					tag.issueDescription);
			handled = true;
			break;
		case CONTEXT_MENU_PURCHASE:
			// para realizar la compra muestro los datos para que el
			// usuario se entere.
			showIssueInformation(info.id);
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		// Returning false for unknown ids lets the activity or other fragments handle the item.
		return handled;
	}

	private void showIssueInformation(long id) {
		Log.i(TAG, "Open issue information page: " + id);
		// Starts IssueInfoActivity explicitly, passing the row id under the issue-id extra key.
		Intent intent = new Intent(getActivity(), IssueInfoActivity.class);
		intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", id);
		intent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
		startActivity(intent);
	}

	private void openIssue(long id) {
		Log.i(TAG, "Open issue pager: " + id);
		// Opens the issue implicitly: ACTION_VIEW with the single-issue MIME type, limited to this
		// application's package so only its own activities can match.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setType("vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue");
		intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", id);
		// Setting that help us to return to the shelf using back button
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		intent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
		startActivity(intent);
	}

	private void deleteIssue(final long id) {
		// Asks for confirmation first. Only the Yes button deletes, passing a one-element id array
		// to the service helper, while No just dismisses the dialog. The id is final so the click
		// listener can capture it.
		AlertDialog.Builder deleteConfirmDialog = new AlertDialog.Builder(
				getActivity());
		deleteConfirmDialog.setTitle(R.string.str_user_dialog_title_confirm);
		deleteConfirmDialog.setPositiveButton(R.string.str_user_dialog_btn_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						serviceHelper.deleteIssues(new long[] { id });
					}
				});
		deleteConfirmDialog.setNegativeButton(R.string.str_user_dialog_btn_no,
				null);
		deleteConfirmDialog.setMessage(R.string.str_user_delete_confirm);
		deleteConfirmDialog.create().show();
	}

	private void shareIssue(long id, Uri coverUri, String coverMimeType,
			String issueTitle, String issueNumber, String publishDate,
			String issueDescription) {
		Log.i(TAG, "Share the issue: " + id);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		if (coverUri != null) {
			intent.setType(coverMimeType == null ? "*/*" : coverMimeType);
			intent.putExtra(Intent.EXTRA_STREAM, coverUri);
		} else {
			intent.setType("text/plain");
		}

		intent.putExtra(Intent.EXTRA_TITLE, issueTitle);
		intent.putExtra(Intent.EXTRA_SUBJECT, issueTitle);

		// EXTRA_TEXT holds four lines: the title, the number formatted by issue_number_format, the
		// publish date and the description.
		String stringNumberToShare = getString(R.string.issue_number_format,
				issueNumber);
		StringBuilder sb = new StringBuilder();
		sb.append(issueTitle).append("\n");
		sb.append(stringNumberToShare).append("\n");
		sb.append(publishDate).append("\n");
		sb.append(issueDescription);
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case BASE_LOADER_ID: {
			// Queries every column of the issue provider, filtered by the clause for
			// defaultFilterType and sorted by number descending, so the highest numbers come
			// first.
			return new CursorLoader(getActivity(),
					IssueColumn.CONTENT_URI, null,
					getIssuesFilter(this.defaultFilterType), null,
					"number DESC");
		}
		default:
			throw new IllegalArgumentException("Unkwnon loader id: " + id);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Cursor oldCursor = null;
		// The adapter returns the cursor it held before, which is closed here unless it is null or
		// already closed; the list then replaces the progress view with animation.
		oldCursor = shelfAdapter.swapCursor(data);
		if (oldCursor != null && !oldCursor.isClosed()) {
			oldCursor.close();
		}
		setContentShown(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// On reset the adapter drops its cursor, the old one is closed as above, and the progress
		// view is shown again.
		Cursor oldCursor = shelfAdapter.swapCursor(null);
		if (oldCursor != null && !oldCursor.isClosed()) {
			oldCursor.close();
		}
		setContentShown(false);
	}

	/**
	 * Control the visualization animating fade in and fade out the progress bar
	 * 
	 * @param shown
	 *            true to show the list and hide the progress bar, false to do
	 *            the opposite
	 */
	public void setContentShown(boolean shown) {
		setContentShown(shown, true);
	}

	/**
	 * Control the visualization without animations
	 * 
	 * @param shown
	 *            true to show the list and hide the progress bar, false to do
	 *            the opposite
	 */
	public void setContentShownNoAnimation(boolean shown) {
		setContentShown(shown, false);
	}

	/**
	 * Control the visualization with or without animations
	 * 
	 * @param shown
	 *            true to show the list and hide the progress bar, false to do
	 *            the opposite
	 * @param animate
	 *            true if animations are enabled, false if not
	 */
	protected void setContentShown(boolean shown, boolean animate) {
		// Does nothing when the state is unchanged, so repeated calls do not replay animations.
		// Either way the two containers end with opposite visibility, and without animation any
		// running animation is cleared first.
		if (this.contentShown != shown) {
			this.contentShown = shown;
			if (shown) {
				if (animate) {
					this.progressContainer.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_out));
					this.listContainer.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_in));
				} else {
					this.progressContainer.clearAnimation();
					this.listContainer.clearAnimation();
				}
				this.progressContainer.setVisibility(View.GONE);
				this.listContainer.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					this.progressContainer.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_in));
					this.listContainer.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_out));
				} else {
					this.progressContainer.clearAnimation();
					this.listContainer.clearAnimation();
				}
				this.progressContainer.setVisibility(View.VISIBLE);
				this.listContainer.setVisibility(View.GONE);
			}
		}
	}

	public long[] getSelectedIds() {
		// Returns the ids of checked rows through the compatibility helper; rows can only be
		// multi-checked in selection mode.
		return APICompatibilityUtils.getCheckedItemsIds(this.issuesView);
	}

	/**
	 * Registers an OnActionListener to be invoked when the component perform a
	 * selection
	 * 
	 * @param listener
	 *            The listener to attach to this component.
	 */
	public void addActionListener(OnActionListener listener) {
		// Duplicates, compared by equals, are ignored, so a listener is notified once per
		// selection.
		if (!this.actionListeners.contains(listener)) {
			this.actionListeners.add(listener);
		}
	}

	public void removeActionListener(OnActionListener listener) {
		// Removing a listener that was never added does nothing.
		if (this.actionListeners.contains(listener)) {
			this.actionListeners.remove(listener);
		}
	}

	public void removeAllActionListeners() {
		this.actionListeners.clear();
	}

	/**
	 * Calls onSelection on each registered listener, in registration order, after every tap in
	 * selection mode.
	 */
	private void notifySelectionAction() {
		Iterator<OnActionListener> iterator = this.actionListeners.iterator();
		while (iterator.hasNext()) {
			iterator.next().onSelection();
		}
	}

	/**
	 * Receives a callback after each tap in selection mode. The callback carries no data;
	 * listeners can call getSelectedIds for the current set.
	 */
	public interface OnActionListener {
		/**
		 * Callback method to be invoked when an item in this view has been
		 * selected.
		 * 
		 */
		public void onSelection();
	}
}
