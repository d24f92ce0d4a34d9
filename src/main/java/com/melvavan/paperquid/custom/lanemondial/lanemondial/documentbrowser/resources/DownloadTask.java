/*
 * Fetches one RemoteResource over HTTP or HTTPS as a Callable, either as a GET that saves the body
 * to the resource's local file or as a HEAD that only reads its metadata. call may first rewrite
 * the URL through a CDNProvider, then executes the request and copies Content-Length, Content-Type
 * and Last-Modified into the resource before handing the response to downloadRemoteResource. That
 * method asks the content provider whether the same file is already mirrored, streams the body
 * into a temporary file, renames it into place and records the new metadata. Each outcome is
 * reported to an OnDownloadTaskListener, and a volatile flag set by cancel from another thread is
 * polled before the request and between buffer reads.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.providers.ResourceColumns;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors.CDNParameters;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors.CDNProvider;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.DateHelper;
import com.melvavan.resdroid.core.ResourcesManger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Download a remote resource via HTTP or HTTPS.
 * <ul>
 * <li>Supports client-side gzip decompression.</li>
 * </ul>
 */
public class DownloadTask implements Callable<RemoteResource> {
	public static final boolean DEBUG_DOWNLOAD = false;

	private static final String HTTP_CONTENT_LENGTH_HEADER = "Content-Length";
	private static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
	private static final String HTTP_LAST_MODIFIED_HEADER = "Last-Modified";
	private static final int HTTP_OK_STATUS_CODE = 200;
	private static final int HTTP_FORBIDDEN_ERROR = 403;
	private static final int HTTP_GENERIC_ERROR = 500;
	/**
	 * Bytes copied per read, 64 KiB; the listener receives one onDataRead call per chunk with that
	 * chunk's size, not a running total.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 65536;
	private static final String TAG = "DownloadTask";
	/**
	 * Matches a mirror row only when the path, the last-modified time in milliseconds and the
	 * length all equal the values just read from the response headers.
	 */
	private static final String CHECK_OUT_OF_DATE_QUERY = "local_path = ? AND last_modified = ? AND content_length = ?";
	private static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
	private static final String GZIP_CONTENT_ENCODING = "gzip";

	/**
	 * True when any Content-Encoding header equals gzip, ignoring case; the body is then wrapped
	 * in a GZIPInputStream, so the saved file holds the decompressed bytes.
	 */
	private static boolean isGZipResponse(HttpResponse httpResponse) {
		Header[] headers = httpResponse.getHeaders(CONTENT_ENCODING_HEADER);
		for (Header header : headers)
    {
      if (header.getValue().equalsIgnoreCase(GZIP_CONTENT_ENCODING))
      {
        return true;
      }
    }
		return false;
	}

	private RemoteResource remoteResource;
	private ContentResolver contentResolver;
	private OnDownloadTaskListener listener;
	/**
	 * Volatile because cancel is called from another thread while call runs; it is read before the
	 * request and after every buffer read.
	 */
	private volatile boolean cancelled;
	private String taskName;
	/**
	 * When true the request is a HEAD: headers are still copied into the resource, no body is
	 * stored, and completion reports newFile as false.
	 */
	private boolean readInfoOnly;
	private CDNProvider cdnProvider;

	public DownloadTask(RemoteResource remoteResource) {
		this(remoteResource, false, "Download Task");
	}

	public DownloadTask(RemoteResource remoteResource, boolean readInfoOnly) {
		this(remoteResource, readInfoOnly, "Download Task");
	}
	
	public DownloadTask(RemoteResource remoteResource, boolean readInfoOnly, CDNProvider cdnProvider) {
		this(remoteResource, readInfoOnly, "Download Task", cdnProvider);
	}

	public DownloadTask(RemoteResource remoteResource, boolean readInfoOnly, String taskName) {
		this(remoteResource, readInfoOnly, taskName, null);
	}
	
	/**
	 * Fails early when a CDN provider has no parameters, because call needs them to rewrite the
	 * URL. The listener starts as NOOP_LISTENER, so the update methods never test it for null.
	 */
	public DownloadTask(RemoteResource remoteResource, boolean readInfoOnly, String taskName, CDNProvider cdnProvider) {
		this.remoteResource = remoteResource;
		this.readInfoOnly = readInfoOnly;
		this.taskName = taskName;
		this.listener = NOOP_LISTENER;
		this.cdnProvider = cdnProvider;
		if(this.cdnProvider != null && this.cdnProvider.getCDNParameters() == null) {
			throw new IllegalStateException("CDNProvider not initialized, cdn parameters are null");
		}
	}

	/**
	 * Optional; without a resolver the mirror table is neither read nor written, so every GET
	 * downloads the file again.
	 */
	public void setContentResolver(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	public static HttpRequestBase createHttpRequest(boolean readInfoOnly,
			String requestUrl) {
		return !readInfoOnly ? new HttpGet(requestUrl) : new HttpHead(requestUrl);
	}

	public RemoteResource getRemoteResource() {
		return remoteResource;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Clears the cancel flag so the same task can be submitted again.
	 */
	public void reset() {
		cancelled = false;
	}

	public RemoteResource call() throws Exception {
		if (cancelled) {
			// Task cancelled before start
			updateDownloadCancelled(remoteResource);
			throw new CancellationException("Download cancelled before starting for " + remoteResource.getUrl());
		}

		HttpResponse httpResponse = null;
		HttpRequestBase httpRequest;
		
		// The resource keeps its original URL; only the request goes to the CDN address, and the
		// parameters used are stored on the resource.
		String absoluteURL =remoteResource.getUrl();
		if(cdnProvider != null) {
			CDNParameters cdnParams = cdnProvider.getCDNParameters();
			absoluteURL = cdnParams.getCdnUrl(absoluteURL);
			remoteResource.setCdnParameters(cdnParams);
		}
		httpRequest = createHttpRequest(readInfoOnly, absoluteURL);

		
		HttpClient httpClient = null;

		try {
			httpClient = ResourcesManger.newSSLHttpClient();
			httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HTTP_OK_STATUS_CODE) {

				// Headers are copied first because downloadRemoteResource compares them with the
				// stored mirror row and then records them. All three must be present and the
				// length numeric; otherwise the resulting RuntimeException is reported by the
				// catch below as status 500.
				processHttpResponse(httpResponse);

				// newFile ends true only for a GET whose body was actually written. Example: a
				// HEAD gives false; a GET whose mirror row matches gives true & false, which is
				// false.
				boolean newFile = !readInfoOnly;
				if (!readInfoOnly) {
					newFile = newFile & downloadRemoteResource(httpResponse);
				}
				updateDownloadCompleted(remoteResource, newFile);
			} else {
				// Non-200 responses are split: 403 goes to onDownloadForbidden, any other code to
				// onDownloadError, and both then throw HttpResponseException carrying that code.
				if(httpResponse.getStatusLine().getStatusCode() == HTTP_FORBIDDEN_ERROR){
					Log.i(TAG, taskName + ": download forbidden of " + remoteResource.getUrl());
					updateDownloadForbidden(remoteResource, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
					throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(),
							(readInfoOnly ? "Fetch" : "Download") +
							" forbidden for resource: " + absoluteURL);
				}else{
					Log.e(TAG, taskName + ": download failed of " + remoteResource.getUrl());
					updateDownloadError(remoteResource, httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
					throw new HttpResponseException(httpResponse.getStatusLine().getStatusCode(),
							(readInfoOnly ? "Fetch" : "Download") +
							" failed for resource: " + absoluteURL);
				}
			}
		} catch (HttpResponseException e) {
			// The listener was told of the status above, once.
			throw e;
		} catch (ClientProtocolException e) {
			// HttpResponseException is a subclass of ClientProtocolException, which is an
			// IOException, so its catch must come first for the listener to hear of an error
			// status only once. Other protocol failures arrive here and are reported with the
			// fixed code 500.
			Log.e(TAG, taskName + ": " + (readInfoOnly ? "Fetch" : "Download") + " failed of " + remoteResource.getUrl(), e);
			updateDownloadError(remoteResource, HTTP_GENERIC_ERROR, e.getLocalizedMessage());
			throw e;
		} catch (IOException e) {
			Log.e(TAG, taskName + ": " + (readInfoOnly ? "Fetch" : "Download") + " failed of " + remoteResource.getUrl(), e);
			updateDownloadError(remoteResource, HTTP_GENERIC_ERROR, e.getLocalizedMessage());
			throw e;
		} catch (CancellationException e) {
			// CancellationException is a RuntimeException, so this catch must stay ahead of the
			// RuntimeException one for a cancel during the copy to reach onDownloadCancelled
			// rather than onDownloadError.
			updateDownloadCancelled(remoteResource);
			throw e;
		} catch (RuntimeException e) {
			// Covers runtime failures such as a missing header, a local file that was never
			// prepared, or the delete and rename errors thrown by downloadRemoteResource.
			Log.e(TAG, taskName + ": " + (readInfoOnly ? "Fetch" : "Download") + " failed of " + remoteResource.getUrl(), e);
			updateDownloadError(remoteResource, HTTP_GENERIC_ERROR, e.getLocalizedMessage());
			throw e;
		} finally {
			// Close httpResponse:
			if (httpResponse != null && httpResponse.getEntity() != null) {
				try {
					// Consuming the entity releases the connection even when the body was not
					// read, as after a HEAD, an error status or a skipped download; errors while
					// doing so are ignored.
					httpResponse.getEntity().consumeContent();
				} catch (IOException e1) {
				}
			}
			// AndroidHttpClient has its own close; any other client is released by shutting down
			// its connection manager.
			if (httpClient instanceof AndroidHttpClient) {
				((AndroidHttpClient) httpClient).close();
			} else if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return remoteResource;
	}

	/**
	 * Returns true when the body was written to the local file, false when the mirror row shows
	 * that the existing file already matches the headers.
	 */
	public boolean downloadRemoteResource(HttpResponse httpResponse)
			throws IOException, FileNotFoundException {
		boolean downloaded;
		File file = remoteResource.getLocalFile();
		boolean download = checkFileOutdate(file, remoteResource);
		if (download) {
			InputStream in = null;
			FileOutputStream out = null;
			// The body goes to a sibling temporary file, so an interrupted or cancelled transfer
			// never leaves a partial file under the real name; a stale temporary file from an
			// earlier run is removed before writing.
			File tmpFile = new File(file.getAbsoluteFile() + ".tmpdwnl");
			try {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				
				if (tmpFile.exists()) {
					Log.w(TAG, "Found already existing temporary file before download, trying deleting '" + tmpFile.getAbsolutePath() + "' for " + remoteResource.getUrl());
					boolean deleted = tmpFile.delete();
					if(!deleted) {
						throw new RuntimeException("Can't delete temporary file '" + tmpFile.getAbsolutePath() + "' for " + remoteResource.getUrl());
					}
				}
				
				if (isGZipResponse(httpResponse)) {
					in = new GZIPInputStream(httpResponse.getEntity().getContent());
				} else {
					in = httpResponse.getEntity().getContent();
				}

				out = new FileOutputStream(tmpFile);
				byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
				int n = -1;
				// read returns -1 at end of stream. Cancel is noticed within one chunk and throws
				// before the rename, so the real file is left untouched.
				while ((n = in.read(buffer)) >= 0) {
					if (cancelled) {
						throw new CancellationException("Download cancelled for " + remoteResource.getUrl());
					}
					out.write(buffer, 0, n);
					updateDataRead(remoteResource, n);
				}
			} finally {
				// Flush and close errors are only logged, so they cannot replace an exception
				// already thrown from the copy loop.
				if (out != null) {
					try {
						out.flush();
					} catch (Exception e1) {
						Log.v(TAG, "Exception: " + e1 + ". Download Remote Resource:" + remoteResource.getUrl());
					}
				}

				if (out != null) {
					try {
						out.close();
					} catch (Exception e1) {
						Log.v(TAG, "Exception: " + e1 + ". Download Remote Resource:" + remoteResource.getUrl());
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception e1) {
						Log.v(TAG, "Exception: " + e1 + ". Download Remote Resource:" + remoteResource.getUrl());
					}
				}
			}

			// Deleting the target first clears the name for renameTo; a failed rename throws, and
			// call reports it as error 500.
			file.delete();

			boolean success = tmpFile.renameTo(file);
			if(!success) {
				throw new RuntimeException("Can't rename temporary downloaded file '" + tmpFile.getAbsolutePath() + "' for " + remoteResource.getUrl());
			}

			// Recorded only after the rename succeeds, so the mirror row describes the file that
			// is now in place.
			updateMirrorResourceData(remoteResource);

			downloaded = true;
		} else {
			// A skipped download still reports the full content length, so a listener summing
			// onDataRead values reaches the expected total. Example: 1024 bytes already current
			// give one onDataRead of 1024.
			updateDataRead(remoteResource, remoteResource.getContentLength());
			downloaded = false;
		}
		return downloaded;
	}

	/**
	 * Returns true, meaning download, when the file is missing, no resolver is set, no mirror row
	 * matches or the query fails; it returns false only when a row matches path, last-modified and
	 * length.
	 */
	private boolean checkFileOutdate(File file, RemoteResource remoteResource) {
		if (!file.exists()) {
			return true;
		}

		if (contentResolver == null) {
			return true;
		}

		Cursor resourceCursor = null;
		try {
			// Example: a Last-Modified date whose getTime is 1000 and a Content-Length of 2048
			// give the arguments local path, "1000" and "2048".
			String[] WHERE_PARAMS = new String[] { remoteResource.getLocal(), Long.toString(remoteResource.getLastModified().getTime()), Long.toString(remoteResource.getContentLength()) };
			resourceCursor = contentResolver.query(ResourceColumns.CONTENT_URI, null, CHECK_OUT_OF_DATE_QUERY, WHERE_PARAMS, null);
			return !resourceCursor.moveToFirst();
		} catch (RuntimeException e) {
			Log.e(TAG, "Error checking file outdate: " + remoteResource.getLocal(), e);
		} finally {
			if (resourceCursor != null) {
				try {
					resourceCursor.close();
				} catch (RuntimeException e) {
					Log.w(TAG, "Error closing the resource cursor for file " + remoteResource.getLocal(), e);
				}
			}
		}
		return true;
	}

	/**
	 * Upserts the mirror row keyed by local path: update first, insert when no row changed.
	 * Failures are only logged; the downloaded file stays in place.
	 */
	private void updateMirrorResourceData(RemoteResource remoteResource) {
		if (contentResolver == null) {
			return;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("local_path", remoteResource.getLocal());
		contentValues.put("http_content_type", remoteResource.getContentType());
		contentValues.put("last_modified", remoteResource.getLastModified().getTime());
		contentValues.put("content_length", remoteResource.getContentLength());

		try {
			int updatedRows = contentResolver.update(ResourceColumns.CONTENT_URI, contentValues, "local_path = ?", new String[] { remoteResource.getLocal() });
			// If not updated need to insert
			if (updatedRows == 0) {
				contentResolver.insert(ResourceColumns.CONTENT_URI, contentValues);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "Error updating resource mirror data for resource " + remoteResource.getLocal(), e);
		}
	}

	private void processHttpResponse(HttpResponse httpResponse) {
		remoteResource.setContentLength(Integer.parseInt(httpResponse.getFirstHeader(HTTP_CONTENT_LENGTH_HEADER).getValue()));
		remoteResource.setContentType(httpResponse.getFirstHeader(HTTP_CONTENT_TYPE_HEADER).getValue());
		remoteResource.setLastModified(DateHelper.parseHttpDateTime(httpResponse.getFirstHeader(HTTP_LAST_MODIFIED_HEADER).getValue()));
	}

	private void updateDataRead(RemoteResource remoteResource, long bytesRead) {
		listener.onDataRead(remoteResource, bytesRead);
	}

	private void updateDownloadError(RemoteResource remoteResource, int statusCode, String errorMessage) {
		listener.onDownloadError(remoteResource, statusCode, errorMessage);
	}

	private void updateDownloadCancelled(RemoteResource remoteResource) {
		listener.onDownloadCancelled(remoteResource);
	}
	
	private void updateDownloadForbidden(RemoteResource remoteResource, int statusCode, String errorMessage) {
		listener.onDownloadForbidden(remoteResource, statusCode, errorMessage);
	}

	private void updateDownloadCompleted(RemoteResource remoteResource, boolean newFile) {
		listener.onDownloadCompleted(remoteResource, newFile);
	}
	
	/**
	 * Default listener whose callbacks do nothing, used until setDownloadTaskListener installs
	 * another.
	 */
	public static OnDownloadTaskListener NOOP_LISTENER = new OnDownloadTaskListener() {
		
		public void onDownloadForbidden(RemoteResource remoteResource, int statusCode,
				String reasonPhrase) {}
		
		public void onDownloadError(RemoteResource remoteResource, int statusCode, String errorMessage) {}
		
		public void onDownloadCompleted(RemoteResource remoteResource, boolean newFile) {}
		
		public void onDataRead(RemoteResource remoteResource, long bytesRead) {}
		
		public void onDownloadCancelled(RemoteResource remoteResource) {}
	};

	/**
	 * Callbacks are invoked synchronously on the thread running call.
	 */
	public interface OnDownloadTaskListener {
		public void onDataRead(RemoteResource remoteResource, long bytesRead);

		public void onDownloadError(RemoteResource remoteResource, int statusCode, String errorMessage);
		
		public void onDownloadForbidden(RemoteResource remoteResource, int statusCode, String errorMessage);

		public void onDownloadCancelled(RemoteResource remoteResource);

		public void onDownloadCompleted(RemoteResource remoteResource, boolean newFile);
	}

	/**
	 * Null is refused so the update methods can call the listener without checks; pass
	 * NOOP_LISTENER to silence a task.
	 */
	public void setDownloadTaskListener(OnDownloadTaskListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		this.listener = listener;
	}
}
