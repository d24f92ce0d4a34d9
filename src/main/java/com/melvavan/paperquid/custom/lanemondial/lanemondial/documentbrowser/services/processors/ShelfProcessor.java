/*
 * Keeps the locally stored shelves in step with a remote REST service. For each shelf row in the
 * content provider it requests that shelf's issue list, and on success it merges the list into the
 * issue table. The merge is a mark-and-sweep: the shelf's IDLE issues are first set to READING,
 * and each issue in the response then updates, re-idles or inserts a row. Rows still READING at
 * the end are deleted unless their status is LOCAL. Covers of the processed issues are then
 * downloaded and written back to their rows, and the outcome of each shelf reaches the caller
 * through ProcessCallback.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.ShelfColumns;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.ShelfItem;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.RemoteResource;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.ErrorMessage;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.PaperquidServicesProperties;
import com.melvavan.platform.client.commons.jrest.AsyncHttpRestConnector;
import com.melvavan.platform.client.commons.jrest.HttpRestResponse;
import com.melvavan.platform.client.commons.jrest.IAsyncRestCallback;
import com.melvavan.platform.client.commons.jrest.ICrudAsyncConnector;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One REST connector and one ResourcesManager are created per instance and shared by every shelf
 * synchronized through it.
 */
public class ShelfProcessor {
	
	private static final boolean DEBUG_SHELF_UPDATE = false;

	private static final String TAG = "melvavan-" + ShelfProcessor.class.getSimpleName();

	private static final String AUTHENTICATION_TOKEN_HEADER = "PPQ-AUTH";
	/**
	 * Size of the fixed pool given to ResourcesManager for cover downloads, separate from the
	 * executor passed to the constructor, which is handed to the REST connector.
	 */
	private static final int RESOURCES_DOWNLOADER_POOL_SIZE = 3;

	/**
	 * Points the connector at the given host, asks for JSON responses and sets token
	 * authentication under the PPQ-AUTH header name.
	 */
	private static ICrudAsyncConnector<String, HttpRestResponse> createHttpRestConnector(String host,
			ExecutorService executorService, String authorizationToken) {
		AsyncHttpRestConnector restConnector = new AsyncHttpRestConnector(executorService, host);
		restConnector.setAcceptedResponseType("application/json");
		restConnector.setTokenAuthentication(AUTHENTICATION_TOKEN_HEADER, authorizationToken);
		return restConnector;
	}

	private ContentResolver contentResolver;
	private PaperquidServicesProperties paperquidServicesProperties;
	private ICrudAsyncConnector<String, HttpRestResponse> restConnector;
	private ResourcesManager resourcesManager;

	public ShelfProcessor(PaperquidServicesProperties paperquidServicesProperties, ContentResolver contentResolver,
			ExecutorService executorService, String authorizationToken, Context context) throws ExternalFolderUnavailableException {
		this.restConnector = createHttpRestConnector(paperquidServicesProperties.getHost(), executorService, authorizationToken);

		this.paperquidServicesProperties = paperquidServicesProperties;
		this.contentResolver = contentResolver;
		this.resourcesManager = new ResourcesManager(Executors.newFixedThreadPool(RESOURCES_DOWNLOADER_POOL_SIZE),
				this.contentResolver,
				context);
	}

	/**
	 * Issues one read per row of the shelf table, so the callback is invoked once per shelf
	 * request and never when the table is empty; the cursor is closed once all reads have been
	 * issued.
	 */
	public void synchronizeLocalShelf(final ProcessCallback callback) {
		final String[] PROJECTION_SHELF = { "_id", "publisher", "shelf" };
		Cursor shelfCursor = contentResolver.query(ShelfColumns.CONTENT_URI, PROJECTION_SHELF, null, null, null);
		while (shelfCursor.moveToNext()) {
			// Copied into final locals because the anonymous callback captures them and can run
			// after the cursor has moved on.
			final long shelfId = shelfCursor.getLong(shelfCursor.getColumnIndex("_id"));
			final String publisher = shelfCursor.getString(shelfCursor.getColumnIndex("publisher"));
			final String shelfName = shelfCursor.getString(shelfCursor.getColumnIndex("shelf"));
			restConnector.read(paperquidServicesProperties.getIssuesUri(publisher, shelfName),
					new IAsyncRestCallback<HttpRestResponse>() {
						@Override
						public void onFailure(Throwable throwable) {
							Log.e(TAG, "The REST connector throws an exception.", throwable);
							callback.failed(throwable);
						}

						@Override
						public void onSuccess(HttpRestResponse response) {
							// Error responses are parsed and sent to callback.error; any
							// RuntimeException thrown while merging is sent to callback.failed
							// instead of escaping into the connector.
							if (!response.isAnErrorMessage()) {
								try {
									processShelf(shelfId, shelfName, publisher, response.getMessage());
									callback.success();
								} catch (RuntimeException e) {
									callback.failed(e);
								}
							} else {
								callback.error(processErrorMessage(response.getMessage()));
							}
						}
					});
		}
		shelfCursor.close();
	}

	/**
	 * Returns only after the cover downloads it started have finished, so callback.success in the
	 * caller follows both the table merge and the covers.
	 */
	private void processShelf(long shelfId, String shelfName, String publisher, String json) {
		ShelfItem[] shelf = ShelfItem.ShelfReader.loadArrayFromJson(json);
		// A null array means the JSON could not be read, and no row is changed in that case.
		if (shelf == null) {
			Log.e(TAG, "Cannot parse the shelf structure 'cause the JSON is malformed.");
			processErrorMessage(null);
		} else {
			boolean wasFolderCreated = resourcesManager.createFolderSD(paperquidServicesProperties
					.getCoversLocalPath(publisher, shelfName));
			// A folder that could not be created is only logged; the merge goes on and covers are
			// still queued.
			if(!wasFolderCreated){
				Log.e(TAG, "Cannot creare the covers folder: " 
						+ paperquidServicesProperties.getCoversLocalPath(publisher, shelfName));
			}
			// idle puts rows back to IDLE, and outdated marks them READING, meaning "not yet seen
			// in this response" for the sweep below.
			ContentValues idle = new ContentValues();
			idle.put("_rest_status", IssueColumn.RestStatus.IDLE.ordinal());
			ContentValues outdated = new ContentValues();
			outdated.put("_rest_status", IssueColumn.RestStatus.READING.ordinal());
			String[] ARGS_SHELF_IDLE = {
					Long.toString(shelfId),
					Integer.toString(IssueColumn.RestStatus.IDLE.ordinal()) };
			// Only IDLE rows are marked, so rows in any other rest status escape both this update
			// and the later delete.
			contentResolver.update(IssueColumn.CONTENT_URI, outdated,
					"shelf_id= ? AND _rest_status = ?",
					ARGS_SHELF_IDLE); // mark all previous issues of the shelf as "outdated"
			int updatedCount = 0;
			int insertedCount = 0;
			int upToDate = 0;
			DownloadQueue coversQueue = new DownloadQueue(resourcesManager, null, contentResolver);
			for (ShelfItem element : shelf) {
				ContentValues issue = new ContentValues();
				issue.put("shelf_id", shelfId);
				issue.put("id", element.getId());
				issue.put("title", element.getName());
				issue.put("number", element.getNumber());
				issue.put("description", element.getDescription());
				issue.put("price", element.getPrice());
				issue.put("product_id", element.getProductId());
				issue.put("publishing_date", element.getDate());
				issue.put("terms", element.getConditions());
				issue.put("_rest_status", IssueColumn.RestStatus.IDLE.ordinal());
				// Rows are matched on shelf_id plus the remote id, so the same remote id on two
				// shelves gives two rows.
				String[] ARGS_ISSUE = { Long.toString(shelfId), element.getId() };
				Cursor issueCursor = null;
				try {
					final String[] PROJECTION_ISSUE_UPDATE = { "_id", "title",
							"number", "description", "price", 
							"product_id", "publishing_date", "terms" };
					issueCursor = contentResolver.query(IssueColumn.CONTENT_URI, PROJECTION_ISSUE_UPDATE, 
							"shelf_id= ? AND id = ?", ARGS_ISSUE, null);
					long _id;
					if (issueCursor.moveToFirst()) {
						_id = issueCursor.getLong(0);
						String oldTitle = issueCursor.isNull(1) ? null : issueCursor.getString(1);
						String oldNumber = issueCursor.isNull(2) ? null : issueCursor.getString(2);
						String oldDescription = issueCursor.isNull(3) ? null : issueCursor.getString(3);
						// A stored NULL price reads as -1.0, so it counts as changed unless the
						// remote price is also -1.0.
						double oldPrice = issueCursor.isNull(4) ? -1.0 : issueCursor.getDouble(4);
						String oldProductID = issueCursor.getString(5);
						String oldPublishingDate = issueCursor.isNull(6) ? null : issueCursor.getString(6);
						String oldTerms = issueCursor.isNull(7) ? null : issueCursor.getString(7);
						// Any NULL stored text forces an update, and once needUpdate is true each
						// later line keeps it true; e.g. same title but price 2.0 against a stored
						// 1.5 turns it true at the price check.
						boolean needUpdate = oldTitle == null || ! oldTitle.equals(element.getName());
						needUpdate |= needUpdate || oldNumber == null || ! oldNumber.equals(element.getNumber());
						needUpdate |= needUpdate || oldDescription == null || ! oldDescription.equals(element.getDescription());
						needUpdate |= needUpdate || oldPrice != element.getPrice();
						needUpdate |= needUpdate || ! oldProductID.equals(element.getProductId());
						needUpdate |= needUpdate || oldPublishingDate == null || ! oldPublishingDate.equals(element.getDate());
						needUpdate |= needUpdate || oldTerms == null || ! oldTerms.equals(element.getConditions());
						// Both branches touch the row only while it is still READING; if the
						// response lists the same id twice, the first match sets it to IDLE, so
						// the second changes nothing, though upToDate still counts it.
						String [] ARGS_KEY_REST = { Long.toString(_id), Integer.toString(IssueColumn.RestStatus.READING.ordinal()) };
						if (needUpdate) {
							if(contentResolver.update(IssueColumn.CONTENT_URI, issue, 
									"_id = ? AND _rest_status = ?", 
									ARGS_KEY_REST) > 0) {
								updatedCount++;
							}
						}
						else {
							contentResolver.update(IssueColumn.CONTENT_URI, idle, 
									"_id = ? AND _rest_status = ?",
									ARGS_KEY_REST);
							upToDate++;
						}
					}
					else {
						// New rows get AVAILABLE when the price is 0 or less and PAY otherwise,
						// e.g. 0.0 gives AVAILABLE and 2.99 gives PAY; updated rows keep their
						// status because issue has no status key until here.
						issue.put("status", 
								element.getPrice() <= 0 ? IssueColumn.IssueStatus.AVAILABLE.ordinal() 
										: IssueColumn.IssueStatus.PAY.ordinal());
						Uri result = contentResolver.insert(IssueColumn.CONTENT_URI, issue);
						// The row id taken from the returned URI becomes the RemoteResource id,
						// which the cover callbacks use to find the row through "_id = ?".
						_id = ContentUris.parseId(result);
						insertedCount++;
					}
					String coversFolder = paperquidServicesProperties.getCoversLocalPath(publisher, shelfName);
					// For folder "covers" and id "42" this gives "covers/42.png"; an id such as
					// "../x" resolves outside the folder and is not queued.
					String coverFile = coversFolder + "/" + element.getId() + ".png";
					if (isInsideFolder(coversFolder, coverFile)) {
						coversQueue.add(new RemoteResource(Long.toString(_id), element.getCoverURL(), coverFile));
					} else {
						Log.w(TAG, "Cover path outside the covers folder for shelfId/issueId: " + shelfId + "/" + element.getId());
					}
				} catch (RuntimeException e) {
					Log.w(TAG, "Failed to insert/update issue shelfId/issueId: " + shelfId + "/" + element.getId(), e);
				} finally {
					if (issueCursor != null) {
						issueCursor.close();
					}
				}
			}
			// remove issues no longer present remotely, except local ones.
			String[] ARGS_LOCAL_DELETING = { Long.toString(shelfId), Integer.toString(IssueColumn.IssueStatus.LOCAL.ordinal()), 
					Integer.toString(IssueColumn.RestStatus.READING.ordinal()) };
			// Sweep step: rows of this shelf still READING are deleted unless their status is LOCAL.
			int deletedIssues = contentResolver.delete(IssueColumn.CONTENT_URI, "shelf_id= ? AND status <> ? AND _rest_status = ?",
					ARGS_LOCAL_DELETING);
			// keep local issues, marking them as up to date.
			int localIssueKept = contentResolver.update(IssueColumn.CONTENT_URI, idle,
					"shelf_id= ? AND status = ? AND _rest_status = ?", ARGS_LOCAL_DELETING);
			// Skipped is derived from the other counters, e.g. 10 issues with 3 inserted, 4
			// updated and 2 up to date give 1 skipped.
			StringBuilder sb = new StringBuilder();
			sb.append("Shelf updated. ");
			sb.append(insertedCount).append(" new issues, ");
			sb.append(updatedCount).append(" updated issues, ");
			sb.append(deletedIssues).append(" deleted issues, ");
			sb.append(upToDate).append(" up to date issues, ");
			sb.append(localIssueKept).append(" local issue kept (deleted remotely), ");
			sb.append(shelf.length - updatedCount - insertedCount - upToDate).append(" skipped issues.");
			Log.i(TAG, sb.toString());
			// Downloads start only when at least one cover was queued.
			if (!coversQueue.queueIsEmpty()) {
				downloadCovers(coversQueue);
			}
		}
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test, and the
	 * appended separator stops "covers2/x.png" from matching folder "covers"; an IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String file) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(file).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Blocks the calling thread until the queue calls failure or allCompleted, either of which
	 * releases the one-count latch; on interrupt it logs and returns without waiting further.
	 */
	private void downloadCovers(DownloadQueue coversQueue) {
		final CountDownLatch latch = new CountDownLatch(1);
		coversQueue.download(new DownloadQueue.StatusCallback() {

			@Override
			public void failure(ErrorMessage errorMessage) {
				latch.countDown();
			}

			@Override
			public boolean failed(ErrorMessage errorMessage, RemoteResource resource) {
				Log.e(TAG, "Cover download failed for resource: " + resource.getUrl());
				ContentValues coverValues = new ContentValues();
				coverValues.putNull("local_covar_path");
				contentResolver.update(IssueColumn.CONTENT_URI, coverValues, "_id = ?",
						new String[] { resource.getId() });
				return false;
			}

			@Override
			public void download(long byteDownloaded, RemoteResource resource) {
			}

			@Override
			public void completed(RemoteResource file, boolean newFile) {
				// A new file always writes its path; an existing file writes it only when the
				// stored path is NULL or different, so an unchanged row is not rewritten.
				if (newFile) {
					ContentValues coverValues = new ContentValues();
					coverValues.put("local_covar_path", file.getLocal());
					contentResolver.update(IssueColumn.CONTENT_URI, coverValues, "_id = ?",
							new String[] { file.getId() });
				} else {
					ContentValues coverValues = new ContentValues();
					coverValues.put("local_covar_path", file.getLocal());
					contentResolver.update(IssueColumn.CONTENT_URI, coverValues,
							"_id = ? AND (local_covar_path IS NULL OR local_covar_path <> ? )",
							new String[] { file.getId(), file.getLocal() });
				}
			}

			@Override
			public void allCompleted(long totalByteDownloaded) {
				latch.countDown();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			Log.w(TAG, "download covers interrupted", e);
		}
	}

	/**
	 * Parses the error JSON and logs its code and message before returning it for callback.error.
	 */
	private ErrorMessage processErrorMessage(String json) {
		ErrorMessage errorMessage = ErrorMessage.createFromJson(json);
		Log.e(TAG, "Received an error message: (" + errorMessage.getCode() + ") " + errorMessage.getMessage());
		return errorMessage;
	}

}
