/*
 * Refreshes one cached resource. It sends a GET to the entity's label and, while the local file
 * exists, makes the request conditional with If-Modified-Since and If-None-Match. On a 200 answer
 * the body is saved to the local path. On 200 or 304 the response's Last-Modified and ETag headers
 * are copied into the shared entity, which the listener then receives along with the outcome
 * flags.
 */
package com.melvavan.resdroid.core;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class CacheTask implements Runnable {

	private static final String HTTP_HEADER_LAST_MODIFIED = "Last-Modified";
	private static final String HTTP_HEADER_ETAG = "ETag";

	private static final String HTTP_HEADER_LAST_MODIFIED_CONDITION = "If-Modified-Since";
	private static final String HTTP_HEADER_ETAGS_CONDITION = "If-None-Match";

	private static final String HTTP_ETAG_WEAK_MARKER = "W/";

	private static final String TAG = "melvavan-" + CacheTask.class.getSimpleName();

	/**
	 * result is true for a 200 whose body was saved or for a 304; changed is true only in the 200
	 * case.
	 */
	public interface TaskListener {
		void onCompleted(boolean result, boolean changed, CacheEntity entity);
	}

	private TaskListener listener;
	private CacheEntity entity;

	public CacheTask(CacheEntity entity, TaskListener listener) {
		this.entity = entity;
		this.listener = listener;
	}

	@Override
	public void run() {
		Log.v(TAG, "Start the cache update task for the resource: " + entity.getLabel());

		// The client is closed in the finally block on every path out of the try.
		AndroidHttpClient httpClient = ResourcesManger.newSSLHttpClient();

		try {
			boolean result = false;
			boolean changed = false;

			HttpResponse response = sendHttpRequest(httpClient);

			// A null response means a protocol or I/O error was already logged; the listener then
			// gets false for both flags.
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					/* The resource has to be downloaded */
					if (performDownload(response.getEntity())) {
						// Headers are read only after the body is saved, so a failed download
						// leaves the entity's validators unchanged.
						readResponseHeaders(response);
						result = true;
						changed = true;
					} else {
						Log.e(TAG, "Cannot dowonload the resource for: " + entity.getLabel());
					}
				} else if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
					/* The resource is already up to date */
					readResponseHeaders(response);
					result = true;
					changed = false;
				} else if (statusCode < HttpStatus.SC_BAD_REQUEST) {
					Log.e(TAG,
							"Unexpected server response (" + statusCode + " - "
									+ response.getStatusLine().getReasonPhrase() + ") for: " + entity.getLabel());
				} else {
					Log.e(TAG,
							"Resource request failed (" + statusCode + " - "
									+ response.getStatusLine().getReasonPhrase() + ") for: " + entity.getLabel());
				}
			}

			if (listener != null) {
				listener.onCompleted(result, changed, entity);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "Update runtime failure for: " + entity.getLabel(), e);

			if (listener != null) {
				listener.onCompleted(false, false, entity);
			}
			return;
		} finally {
			httpClient.close();
		}
	}

	/**
	 * Returns null on protocol or I/O errors; runtime exceptions propagate to the catch in run.
	 */
	private HttpResponse sendHttpRequest(HttpClient httpClient) {
		HttpResponse response = null;

		try {

			response = httpClient.execute(createHttpRequest());

		} catch (ClientProtocolException e) {
			Log.e(TAG, "A protocol error is occured for: " + entity.getLabel(), e);
		} catch (IOException e) {
			Log.e(TAG, "An I/O error is occured for: " + entity.getLabel(), e);
		}

		return response;
	}

	private HttpGet createHttpRequest() {
		// The label is used as the request URL.
		HttpGet request = new HttpGet(entity.getLabel());
		// The conditions are sent only while the local file is there: a not-modified answer keeps
		// that file.
		final boolean cached = new File(entity.getLocalPath()).exists();

		if (cached && !TextUtils.isEmpty(entity.getRemoteLastModified())) {
			request.setHeader(HTTP_HEADER_LAST_MODIFIED_CONDITION, entity.getRemoteLastModified());
		}

		// For example, a weak tag abc and a strong tag x1 give the header value W/"abc", "x1".
		if (cached && entity.hasETags()) {
			StringBuilder etagsBuilder = new StringBuilder();

			for (ETag etag : entity.getETags()) {
				etagsBuilder.append(etagsBuilder.length() > 0 ? ", " : "");
				etagsBuilder.append(etag.isWeak() ? HTTP_ETAG_WEAK_MARKER : "");
				etagsBuilder.append("\"").append(etag.getValue()).append("\"");
			}

			request.setHeader(HTTP_HEADER_ETAGS_CONDITION, etagsBuilder.toString());
		}

		return request;
	}

	/**
	 * Writes a file beside the local path and moves it over that path once the whole body is
	 * saved, so a failed download leaves the earlier file as it was. A failure to close is only
	 * logged.
	 */
	private boolean performDownload(HttpEntity httpEntity) {
		FileOutputStream outputStream = null;
		final File download = new File(entity.getLocalPath() + ".part");

		try {
			outputStream = new FileOutputStream(download);
			httpEntity.writeTo(outputStream);
			outputStream.flush();

		} catch (IOException e) {
			Log.e(TAG, "Remote resource download failed for: " + entity.getLabel(), e);
			return false;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close the file output stream.", e);
				}
			}
		}

		// renameTo returns false if the move fails, and the download is then reported as failed.
		return download.renameTo(new File(entity.getLocalPath()));
	}

	/**
	 * A missing Last-Modified header sets the entity's value to null, so the next request sends no
	 * If-Modified-Since. Every ETag header in the response gets the same last-modified value.
	 */
	private void readResponseHeaders(HttpResponse response) {
		Header lastModifiedHeader = response.getFirstHeader(HTTP_HEADER_LAST_MODIFIED);

		String remoteLastModified = lastModifiedHeader != null ? lastModifiedHeader.getValue() : null;
		entity.setRemoteLastModified(remoteLastModified);

		Header[] etagHeaders = response.getHeaders(HTTP_HEADER_ETAG);
		for (Header etagHeader : etagHeaders) {
			ETag etag = putEncodedETag(etagHeader.getValue());
			etag.setLastModified(remoteLastModified);
		}
	}

	/**
	 * Parses one ETag header value and adds it to the entity. For example, W/"abc" gives weak abc,
	 * "xyz" gives strong xyz, and xyz without quotes throws IllegalArgumentException.
	 */
	public ETag putEncodedETag(String etag) {
		boolean isWeak;
		String eTagValue;

		/* If the E-Tag is weak, it starts with 'W/' string. */
		if (etag.startsWith(HTTP_ETAG_WEAK_MARKER)) {
			isWeak = true;
			eTagValue = etag.substring(HTTP_ETAG_WEAK_MARKER.length());
		} else {
			isWeak = false;
			eTagValue = etag;
		}

		/* The remaining E-Tag value must be quoted like '"etag-value"'. */
		if (eTagValue.startsWith("\"") && eTagValue.endsWith("\"")) {
			eTagValue = eTagValue.substring(1, eTagValue.length() - 1);
		} else {
			IllegalArgumentException e = new IllegalArgumentException("Invalid HTTP ETag syntax.");
			Log.e(TAG, "Invalid HTTP ETag syntax.", e);
			throw e;
		}

		return entity.putETag(eTagValue, isWeak);
	}
}
