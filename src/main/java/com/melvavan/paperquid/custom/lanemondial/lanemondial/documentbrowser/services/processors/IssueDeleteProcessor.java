/*
 * Deletes downloaded issues from local storage on a background thread and updates their database
 * rows. deleteIssues starts a new HandlerThread and posts a first pass of _deleteLoop to it. Each
 * pass calls _deleteIssues, which does the following for every id: look up the row, claim it by
 * moving its rest status from IDLE to DELETING, remove its folder, then ask the server whether the
 * issue is still published. Based on that answer, manageIssueStatus either deletes the row or
 * resets it to DOWNLOADABLE/IDLE. Ids that could not be handled are retried on later passes. The
 * listener must be set before deleteIssues, because every outcome is forwarded to it.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.ShelfIssuesView;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.ShelfItem;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.ErrorMessage;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.PaperquidServicesProperties;
import com.melvavan.platform.client.commons.jrest.AsyncHttpRestConnector;
import com.melvavan.platform.client.commons.jrest.HttpRestResponse;
import com.melvavan.platform.client.commons.jrest.IAsyncRestCallback;
import com.melvavan.platform.client.commons.jrest.ICrudAsyncConnector;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class IssueDeleteProcessor {

	private static final String TAG = "DownloadProcessor";
	/**
	 * Upper bound in milliseconds for waiting on the server read before assuming the issue is
	 * still downloadable.
	 */
	private static final long DELETE_REST_CHECK_TIMEOUT = 30000;
	/**
	 * Delay in milliseconds before each retry pass over the ids still pending.
	 */
	private static final long DELETE_RETRY_DELAY = 30000;
	/**
	 * Retry passes allowed after the first, so an id gets at most four attempts, spaced about 30 s
	 * apart.
	 */
	private static final int DELETE_MAX_RETRIES = 3;
	/**
	 * Header name that carries the authorization token on each REST request.
	 */
	private static final String AUTHENTICATION_TOKEN_HEADER = "PPQ-AUTH";
	
	
	private PaperquidServicesProperties paperquidServicesProperties;
	
	
	private ICrudAsyncConnector<String, HttpRestResponse> restConnector;
	
	private ResourcesManager resourcesManager;

	private ContentResolver contentResolver;

	private ProcessCallback processCallback;
	
	/**
	 * Builds a connector that runs requests on the given executor against host, asks for JSON and
	 * sends the token under AUTHENTICATION_TOKEN_HEADER.
	 */
	private static ICrudAsyncConnector<String, HttpRestResponse> createHttpRestConnector(String host, ExecutorService executorService, String authorizationToken) {		
		AsyncHttpRestConnector restConnector = new AsyncHttpRestConnector(executorService, host);		
        restConnector.setAcceptedResponseType("application/json");
        restConnector.setTokenAuthentication(AUTHENTICATION_TOKEN_HEADER, authorizationToken);
        
		return restConnector;
	}
	
	/**
	 * The listener starts null and must be set through setCallbackListener before deleteIssues
	 * runs.
	 */
	public IssueDeleteProcessor(PaperquidServicesProperties paperquidServicesProperties, ContentResolver contentResolver, ExecutorService restExecutorService, ExecutorService downloadExecutorService, String authorizationToken, Context context) throws ExternalFolderUnavailableException {	
		restConnector = createHttpRestConnector(paperquidServicesProperties.getHost(), restExecutorService, authorizationToken);
		resourcesManager = new ResourcesManager(downloadExecutorService, context);
		this.paperquidServicesProperties = paperquidServicesProperties;
		this.contentResolver = contentResolver;
		processCallback = null;
	}
	
	/**
	 * The listener is called without a null check from the background thread, so it must be set
	 * before any delete starts.
	 */
	public void setCallbackListener(ProcessCallback processCallback){
		this.processCallback = processCallback;
	}
	
	/**
	 * Returns at once; all work runs on a new HandlerThread per call. Concurrent calls avoid
	 * touching the same issue only through the IDLE-to-DELETING claim in the database.
	 */
	public void deleteIssues(final long[] issues) {
		// create a new HandlerThread
		final HandlerThread handlerThread = new HandlerThread(TAG + System.currentTimeMillis(), 1);
		// start the background thread
		handlerThread.start();
		final Handler handler = new Handler(handlerThread.getLooper());

		// Forwards the single final outcome to the caller's listener, then quits this thread's
		// looper so the thread ends.
		final ProcessCallback internalCallback = new ProcessCallback() {

			@Override
			public void success() {
				processCallback.success();
				Looper looper = handlerThread.getLooper();
				if (looper != null) looper.quit();
			}

			@Override
			public void failed(Throwable ex) {
				processCallback.failed(ex);
				Looper looper = handlerThread.getLooper();
				if (looper != null) looper.quit();
			}

			@Override
			public void error(ErrorMessage errorMessage) {
				processCallback.error(errorMessage);
				Looper looper = handlerThread.getLooper();
				if (looper != null) looper.quit();
			}
		};
		handler.post(new Runnable() {
			@Override
			public void run() {
				_deleteLoop(handler, issues, 0, internalCallback);
			}
        });
	}

	/**
	 * Runs one pass over the ids. It then reports success, schedules another pass with only the
	 * skipped ids after DELETE_RETRY_DELAY, or reports an error once repetition reaches
	 * DELETE_MAX_RETRIES. For example, if 5 ids leave 2 skipped at repetition 0, pass 1 runs 30 s
	 * later on those 2.
	 */
	private void _deleteLoop(final Handler handler, final long[] issues, final int repetition, final ProcessCallback callback) {

		Log.d(TAG, "delete repetition loop, retry "+repetition+" for "+issues.length+" issues");
		
		Set<Long> skippedIssues;
		try {
			skippedIssues = _deleteIssues(issues);
			Log.i(TAG, (issues.length-skippedIssues.size())+" / "+issues.length+" issues deleted at the retry "+repetition);
		} catch(RuntimeException re) {
			Log.e(TAG, "Unexpected failure deleting issues", re);
			callback.failed(re);
			return;

		}
		// Ids with no matching row are dropped rather than skipped. An empty input array therefore
		// also ends here with success.
		if (skippedIssues.size()==0) {
			
			callback.success();
		} else if (repetition<DELETE_MAX_RETRIES) {
			// Copies the set into an array for the next pass; iteration order of the HashSet may
			// differ from the input order.
			final long[] skippedArray = new long[skippedIssues.size()];
			int i=0;
			for (long skip : skippedIssues) {
				skippedArray[i++] = skip;
			}
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					_deleteLoop(handler, skippedArray, repetition+1, callback);
				}
			}, DELETE_RETRY_DELAY);
		} else {
			ErrorMessage error = new ErrorMessage(ErrorMessage.UNKNOWN_ERROR_CODE);
			error.setMessage("Delete failed for issues: " + skippedIssues + " after " + DELETE_MAX_RETRIES + " retries");
			callback.error(error);
		}
	
	}

	/**
	 * Returns the ids to retry: rows held by another process, plus rows whose folder delete failed
	 * or whose status is not LOCAL. Ids with no row are only logged.
	 */
	private Set<Long> _deleteIssues(long[] issues) throws RuntimeException {

		Set<Long> skippedIssues = new HashSet<Long>();
		for (long issue : issues) {
			IssueInfo issueKey = issueKey(issue);
			if (issueKey != null) {
				// The update matches only rows whose rest status is IDLE, so zero updated rows
				// means another process already holds the issue.
				int updatedRows = changeIssueStatus(issueKey, null, IssueColumn.RestStatus.DELETING, REST_STATUS_EQUAL_IDLE);
				if (updatedRows>0) {
					// Short-circuit: deleteSD runs only for LOCAL issues, and any other status
					// goes straight to the retry path.
					boolean deleted = issueKey.status == IssueColumn.IssueStatus.LOCAL && deleteSD(issueKey);
					if (deleted) {
						Log.i(TAG, "Issue " + issue + " deleted from the SD card");
						
						/*
						 * Calls the REST to pass from local to downloadable or remove the issue from the list
						 */
						manageIssueStatus(issueKey);
						
					} else {
						Log.w(TAG, "Delete for issue "+issue+" failed!");
						// Puts the rest status back to IDLE so a later pass or another process can
						// claim the issue again.
						changeIssueStatus(issueKey, null, IssueColumn.RestStatus.IDLE, null);
						skippedIssues.add(issue);
					}
				} else {
					Log.w(TAG, "Skipping delete for issue "+issue+", some other process is using it");
					skippedIssues.add(issue);
				}
			} else {
				Log.w(TAG, "request delete for an issue that doesn't exist: "+issue);
			}
		}
		return skippedIssues;
	}
	
	
	/**
	 * Blocks the handler thread for up to DELETE_REST_CHECK_TIMEOUT on the Future; the async
	 * callbacks are empty and the result is read from the Future. The row is then either deleted
	 * or set to DOWNLOADABLE with rest status IDLE, which also releases the DELETING claim.
	 */
	private void manageIssueStatus(final IssueInfo issue) {
		/*
		 * 
		 * READ REST
		 */
		Future<HttpRestResponse> futureResponse = restConnector.read(paperquidServicesProperties.getIssueUri(issue.publisherName, issue.shelfName, issue.issueId), new IAsyncRestCallback<HttpRestResponse>() {

			@Override
			public void onSuccess(HttpRestResponse result) { }

			@Override
			public void onFailure(Throwable exception) { }
		});
		boolean deleted = false;
		try {
			HttpRestResponse httpRestResponse = futureResponse.get(DELETE_REST_CHECK_TIMEOUT, TimeUnit.MILLISECONDS);
			boolean removeIssue = false;
			// An error response leaves removeIssue false, so the issue is kept as DOWNLOADABLE.
			if (!httpRestResponse.isAnErrorMessage()) {
				try {
					// The row is removed only when the server answers, the body parses, and the
					// status is not published. Every other outcome keeps the issue as DOWNLOADABLE.
					removeIssue = ShelfItem.ShelfReader.readIssueStatus(httpRestResponse.getMessage()) != ShelfItem.ShelfReader.ISSUE_STATUS_PUBLISHED;
				} catch (JSONException e) {
					removeIssue = false;
				}
			}
			/*
			 * DELETE the issue from local DB
			 */
			if (removeIssue) {
				// A delete that removes zero rows leaves deleted false, which leads to the status
				// reset below.
				if (deleteIssue(issue)>0) deleted = true;
				else deleted = false;
			}
		} catch (InterruptedException e) {
			Log.w(TAG,"The REST was interrupted, assuming the issue is still downloadable", e);
		} catch (ExecutionException e) {
			Log.w(TAG,"The REST incountered an exception, the device may be offline, assuming the issue is still downloadable", e);
		} catch (TimeoutException e) {
			Log.i(TAG,"The REST timed out, assuming the issue is still downloadable", e);
		}
		// Runs after timeouts, interrupts, execution failures, error responses, published issues
		// and unsuccessful row deletes.
		if (!deleted) {
			changeIssueStatus(issue, IssueColumn.IssueStatus.DOWNLOADABLE,
					IssueColumn.RestStatus.IDLE, null);
		}
	}

	/**
	 * Looks up the issue by internal _id in the shelf/issue view and returns null when no row
	 * matches; the cursor is closed on every path.
	 */
	private IssueInfo issueKey(long issueInternalId) {

		String[] projections = new String[] { "publisher",
				"shelf", "id",
				"shelf_id", "status" };

		Cursor shelfIssueCursor = contentResolver.query(ShelfIssuesView.CONTENT_URI,
				projections, "_id = ?",
				new String[] { Long.toString(issueInternalId) }, null);

		try {
			if (shelfIssueCursor.moveToFirst()) {
				String issueId = shelfIssueCursor.getString(shelfIssueCursor
						.getColumnIndex("id"));
				long shelfId = shelfIssueCursor.getLong(shelfIssueCursor
						.getColumnIndex("shelf_id"));
				String publisher = shelfIssueCursor.getString(shelfIssueCursor
						.getColumnIndex("publisher"));
				String shelfName = shelfIssueCursor.getString(shelfIssueCursor
						.getColumnIndex("shelf"));
				int statusInt = shelfIssueCursor.getInt(shelfIssueCursor
						.getColumnIndex("status"));

				// The stored integer is used as an enum ordinal. A value outside the constants'
				// range throws ArrayIndexOutOfBoundsException, which _deleteLoop reports as
				// failed.
				IssueColumn.IssueStatus status = IssueColumn.IssueStatus.values()[statusInt];

				IssueInfo key = new IssueInfo();
				key._id = issueInternalId;
				key.shelfId = shelfId;
				key.issueId = issueId;
				key.publisherName = publisher;
				key.shelfName = shelfName;
				key.status = status;

				return key;

			}
		} finally {
			shelfIssueCursor.close();
		}

		return null;
	}

	/**
	 * The path is derived from the publisher, shelf name and issue id of the row.
	 */
	private String issueLocalPath(IssueInfo key) {
		return paperquidServicesProperties.getIssueLocalPath(key.publisherName, key.shelfName, key.issueId);
	}

	private boolean deleteSD(IssueInfo key) {
		return resourcesManager.deleteFolderSD(issueLocalPath(key));
	}

	/**
	 * Extra condition used when claiming an issue: it matches only rows whose rest status equals
	 * IDLE's ordinal.
	 */
	private static final String REST_STATUS_EQUAL_IDLE = "_rest_status=" + IssueColumn.RestStatus.IDLE.ordinal();	
	
	/**
	 * Writes only the columns whose argument is non-null, both as ordinals. Rows are matched by
	 * issue id and shelf id, ANDed with where when one is given, and the affected row count is
	 * returned.
	 */
	private int changeIssueStatus(IssueInfo key, Enum<IssueColumn.IssueStatus> status,
			Enum<IssueColumn.RestStatus> restStatus, String where) {
		Log.d(TAG,
				"Change the status of the issue [ shelf: " + key.shelfId
						+ " , issue: " + key.issueId + " ] ");
		ContentValues issueValues = new ContentValues();
		if (status != null) {
			issueValues.put("status", status.ordinal());
		}
		if (restStatus != null) {
			issueValues.put("_rest_status", restStatus.ordinal());
		}
		return contentResolver.update(
				IssueColumn.CONTENT_URI,
				issueValues,
				"id" 
						+ "= ?"
						+ " AND "
						+ "shelf_id"
						+ "= ?"
						+ ((where != null) ? " AND " + where : ""),
				new String[] { key.issueId, Long.toString(key.shelfId) });
		
	}
	
	/**
	 * Deletes by internal _id, whereas changeIssueStatus matches on the issue id and shelf id
	 * pair.
	 */
	private int deleteIssue(IssueInfo key) {
		return contentResolver.delete(
			IssueColumn.CONTENT_URI,
			"_id = " + key._id,
			null
		);
	}	

	/**
	 * Snapshot of one row taken by issueKey; status keeps the value read at lookup and is not
	 * refreshed afterwards.
	 */
	static class IssueInfo {
		long _id;
		long shelfId;
		String issueId;
		String shelfName;
		String publisherName;
		IssueColumn.IssueStatus status;
	}
}
