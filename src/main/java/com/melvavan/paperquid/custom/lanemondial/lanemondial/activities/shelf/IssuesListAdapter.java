/*
 * Renders issue rows from a cursor. bindView reads the current row into a reusable Tag kept on the
 * item view, then fills the title, number, price, date, cover and status icon from that Tag.
 * Cursor change notifications are throttled: onContentChanged passes one through only if
 * MIN_DELAY_BETWEEN_CONTENT_CHANGED ms have passed since the last accepted refresh. Otherwise it
 * queues one delayed refresh on contentChangeHandler and drops further requests until that refresh
 * runs. lastContentChanged and pendingOnContentChanged are shared by onContentChanged, swapCursor
 * and the handler callback under synchronized(this). getViewTag gives callers the row data behind
 * a view.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.PaperquidApplication;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.LazyImageLoader;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IssuesListAdapter extends CursorAdapter {
	private static final String TAG = "melvavan-" + IssuesListAdapter.class.getSimpleName();
	
	/**
	 * Milliseconds, compared against differences of SystemClock.elapsedRealtime.
	 */
	public static final long MIN_DELAY_BETWEEN_CONTENT_CHANGED = 2000;

	/**
	 * Key under which each item view keeps its Tag; bindView and getViewTag must both use it.
	 */
	private static final int TAG_KEY = "issue_tag".hashCode();
	
	private Context context;

	private int itemLayoutResId;

	private LayoutInflater inflater;
	private SimpleDateFormat dateParser;
	private SimpleDateFormat dateWriter;
	private DecimalFormat priceFormatter;
	private LazyImageLoader lazyImageLoader;
	
	private boolean isSelectionModeEnable;

	/**
	 * elapsedRealtime of the last accepted refresh, of construction, or of the last swapCursor.
	 */
	private long lastContentChanged;
	/**
	 * True while a delayed refresh is queued; a queued message that finds it false does nothing.
	 */
	private boolean pendingOnContentChanged;
	private Handler contentChangeHandler;
	
	public IssuesListAdapter(Context context, Cursor cursor,
			boolean isSelectionModeEnable) {
		this(context, cursor, R.layout.shelf_item, isSelectionModeEnable);
	}

	public IssuesListAdapter(Context context, Cursor cursor,
			int itemLayoutResId, boolean isSelectionModeEnable) {
		// With autoRequery true, the adapter observes the cursor, so data changes arrive through
		// onContentChanged.
		super(context, cursor, true);
		this.context = context;
		this.itemLayoutResId = itemLayoutResId;
		this.isSelectionModeEnable = isSelectionModeEnable;
		
		inflater = LayoutInflater.from(context);
		// Expects publishing_date as a date, a literal 'T', a time and a numeric zone offset such
		// as +0100; the display format comes from a string resource.
		dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		dateWriter = new SimpleDateFormat(context.getResources().getString(R.string.formatdate_issue_item_publishdate));
		priceFormatter = new DecimalFormat(context.getResources().getString(R.string.price_format_decimalformat));

		lazyImageLoader = ((PaperquidApplication)
				context.getApplicationContext()).getLazyImageLoader();
		
		//handler for onContentChanged
		contentChangeHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				handleDataUpdateRequest();
				return true;
			}
		});
		
		// Counts construction as a refresh, so a change in the first 2000 ms is deferred.
		markDataAsUpdated();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// A recycled view brings back its earlier Tag. updateViewTag overwrites every field, so no
		// data from the previous row remains.
		Tag tag = (Tag) view.getTag(TAG_KEY);
		tag = updateViewTag(tag, cursor);
		view.setTag(TAG_KEY, tag);
		
		final TextView title = (TextView) view
				.findViewById(R.id.shelf_item_title);

		final ImageView cover = (ImageView) view
				.findViewById(R.id.shelf_item_cover);

		final TextView number = (TextView) view
				.findViewById(R.id.shelf_item_number);
		
		final TextView publishDate = (TextView) view
				.findViewById(R.id.shelf_item_publishdate);

		final TextView price = (TextView) view
				.findViewById(R.id.shelf_item_price);

		final ImageView statusImage = (ImageView) view
				.findViewById(R.id.shelf_item_status_image);

		View priceContainer = view.findViewById(R.id.shelf_item_price_container);

		CheckBox selectionCheckbox = (CheckBox) view.findViewById(R.id.checkable);

		// Filling views with data.

		title.setText(tag.issueTitle);

		String issueNumberString = context.getResources().getString(R.string.issue_number_format, tag.issueNumber);
		number.setText(issueNumberString);
		
		String priceString = context.getResources().getString(R.string.price_format_string,
				priceFormatter.format(tag.price));
		price.setText(priceString);

		publishDate.setText(tag.publishDate);
		
		// Cancels any load still pending for this recycled cover and clears the old bitmap before
		// a new load starts, so a previous row's image cannot land here.
		lazyImageLoader.cancelLazyLoadForImage(cover);
		cover.setImageBitmap(null);
		// Only an existing regular file is loaded; otherwise the cover stays blank.
		if ((tag.coverFile != null) &&
				(tag.coverFile.exists()) &&
				(tag.coverFile.isFile())) {
			lazyImageLoader.lazyLoadImage(cover, tag.coverFile.getAbsolutePath());
		}
		

		// Any REST status other than IDLE or READING counts as a pending operation. It shows the
		// clock whatever the issue status is.
		if((tag.restStatus != IssueColumn.RestStatus.IDLE) &&
				(tag.restStatus != IssueColumn.RestStatus.READING)) {
			// if there is a pending operation, show clock icon.
			statusImage.setImageResource(R.drawable.clock);
			statusImage.setVisibility(View.VISIBLE);
		} else {
			switch (tag.issueStatus) {
			case LOCAL:
				// If local, there's no need to show any sign.
				statusImage.setVisibility(View.GONE);
				break;
			case AVAILABLE:
			case VERIFIED:
			case DOWNLOADABLE:
				statusImage.setImageResource(R.drawable.download);
				statusImage.setVisibility(View.VISIBLE);
				break;
			// Paid issues show no icon; their price container is made visible below instead.
			case PAY:
				statusImage.setVisibility(View.GONE);
				break;
			default:
				statusImage.setImageResource(R.drawable.clock);
				statusImage.setVisibility(View.VISIBLE);
				break;
			}
		}

		// For enums, compareTo returning 0 means the same constant, so the price shows only for
		// PAY issues.
		priceContainer
				.setVisibility(tag.issueStatus.compareTo(IssueColumn.IssueStatus.PAY) == 0 ? View.VISIBLE
						: View.GONE);

		if (selectionCheckbox != null) {
			selectionCheckbox
					.setVisibility(isSelectionModeEnable ? View.VISIBLE
							: View.GONE);
			// Non-clickable, so taps go to the list row instead of toggling the box directly.
			selectionCheckbox.setClickable(false);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list view attaches the row itself.
		return inflater.inflate(itemLayoutResId, parent, false);
	}
	
	/**
	 * Fills the given tag (or a new one if null) with the data at the cursor's current row.
	 */
	protected Tag updateViewTag(Tag tag, Cursor cursor) {
		if (tag == null) {
			tag = new Tag();
		}

		long issueId = cursor.getLong(cursor.getColumnIndex("_id"));

		String issueTitle = cursor.getString(cursor
				.getColumnIndex("title"));

		String issueNumber = cursor.getString(cursor
				.getColumnIndex("number"));

		String issueDescription = cursor.getString(cursor
				.getColumnIndex("description"));

		String dateString = cursor.getString(cursor
				.getColumnIndex("publishing_date"));

		String coverPortraitPath = cursor.getString(cursor
				.getColumnIndex("local_covar_path"));

		double issuePrice = cursor.getDouble(cursor
				.getColumnIndex("price"));

		int statusInt = cursor.getInt(cursor
				.getColumnIndex("status"));

		int restStatusInt = cursor.getInt(cursor
				.getColumnIndex("_rest_status"));

		// The status columns store enum ordinals. A value outside the range of values() throws
		// ArrayIndexOutOfBoundsException, so the stored integers must follow the enum declaration
		// order.
		IssueColumn.IssueStatus issueStatus = IssueColumn.IssueStatus.values()[statusInt];
		IssueColumn.RestStatus restStatus = IssueColumn.RestStatus.values()[restStatusInt];

		// A null or unparsable date leaves publishDate null, which becomes an empty string below.
		Date publishDate = null;
		try {
			if (dateString != null) publishDate = dateParser.parse(dateString);
		} catch (ParseException e) {
			// Unparsable dates are shown as empty.
		}

		tag._id = issueId;
		tag.issueTitle = issueTitle;
		tag.issueNumber = issueNumber;
		tag.publishDate = (publishDate != null) ? dateWriter.format(publishDate) : "";
		tag.issueDescription = issueDescription;
		tag.price = issuePrice;

		tag.coverMimeType = "image/*";
		// A null path or one that is blank after trimming means there is no cover.
		if ((coverPortraitPath != null) && (coverPortraitPath.trim().length() > 0)) {
			try {
				// If the external folder is unavailable, the cover fields are cleared and the row
				// still binds.
				tag.coverFile = ResourcesManager.getFile(coverPortraitPath, context);
				tag.coverURI = Uri.fromFile(tag.coverFile);
			} catch (ExternalFolderUnavailableException e) {
				tag.coverFile = null;
				tag.coverURI = null;
				Log.w(TAG, "Can't get image file (external folder missing): '" + coverPortraitPath +
						"' for issue _id=" + issueId + ", title=" + issueTitle);
			}
		} else {
			tag.coverFile = null;
			tag.coverURI = null;
		}

		tag.issueStatus = issueStatus;
		tag.restStatus = restStatus;

		return tag;
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// Resets the throttle. The new cursor starts its own window, and a delayed refresh already
		// queued finds pending false and is dropped.
		markDataAsUpdated();
		return super.swapCursor(newCursor);
	}
	
	@Override
	protected void onContentChanged() {
		synchronized(this) {
			// Example: a change 500 ms after the last refresh gives currentDelay 500 < 2000, so a
			// refresh is queued for 1500 ms later. A second change at 800 ms is dropped because
			// one is already pending.
			long currentDelay = SystemClock.elapsedRealtime() - lastContentChanged;
			if(currentDelay < MIN_DELAY_BETWEEN_CONTENT_CHANGED) {
				if(!pendingOnContentChanged) {
					Log.d(TAG, "Request on content changed DELAYED");
					pendingOnContentChanged = true;
					
					// Wait for MIN_DELAY_BETWEEN_CONTENT_CHANGED - currentDelay to actually
					// trigger onContentChanged.
					contentChangeHandler.sendEmptyMessageDelayed(0, MIN_DELAY_BETWEEN_CONTENT_CHANGED - currentDelay);
				} else {
					Log.v(TAG, "Request on content changed DROPPED (one is already in place)");
				}
				return;
			}
			
			markDataAsUpdated();
		}

		Log.d(TAG, "Request on content changed ALLOWED");
		// Runs outside the synchronized block, so the superclass's requery does not hold the
		// adapter's lock.
		super.onContentChanged();
	}
	
	private void markDataAsUpdated() {
		synchronized(this) {
			lastContentChanged = SystemClock.elapsedRealtime();
			pendingOnContentChanged = false;
		}
	}
	
	private void handleDataUpdateRequest() {
		synchronized(this) {
			// pending is false when swapCursor or an accepted onContentChanged ran after this
			// message was queued, meaning a refresh already happened.
			if(!pendingOnContentChanged) {
				Log.v(TAG, "Obsolete onContentChanged dropped");
				return;
			}

			markDataAsUpdated();
		}
		
		Log.d(TAG, "Deleyed onContentChanged triggered");
		super.onContentChanged();
	}

	/**
	 * Returns the view's Tag when it belongs to id. Otherwise it builds a fresh Tag from the
	 * cursor row at position, which moves the shared cursor and does not store the Tag on the
	 * view. Returns null if the cursor is missing, closed or cannot reach position.
	 */
	public Tag getViewTag(long id, int position, View view) {
		Object tagObj = (view != null)?view.getTag(TAG_KEY):null;
		Tag tag = (tagObj instanceof Tag)?(Tag)tagObj:null;

		if ((tag == null) || (tag._id != id)) {
			Log.d(TAG, "getViewTag, build a new one for id " + id + " at position " + position);
			Cursor cursor = getCursor();
			if ((cursor != null) &&
					(!cursor.isClosed()) &&
					(cursor.moveToPosition(position))) {
				tag = updateViewTag(null, cursor);
			} else {
				Log.w(TAG, "cursor missing, closed or invalid position: " + position + " for issue id");
			}
		}

		return tag;
	}

	public class Tag {
		public long _id;

		public String issueTitle;

		public String issueNumber;

		public String publishDate;

		public String issueDescription;

		public IssueColumn.IssueStatus issueStatus;

		public IssueColumn.RestStatus restStatus;

		public double price;

		public String coverMimeType;

		public Uri coverURI;
		
		/**
		 * Read only within the adapter; other callers reach the cover through coverURI.
		 */
		private File coverFile;

	}
}
