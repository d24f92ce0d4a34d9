/*
 * Mutable description of one downloadable item: its id, its source URL and a local path resolved
 * later against a directory, plus the length, type and last-modified date that DownloadTask fills
 * from response headers and the CDN parameters used for the request.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors.CDNParameters;

import java.io.File;
import java.util.Date;

public class RemoteResource {
	private File localFile;
	private String local;
	private String url;
	private String contentType;
	private Date lastModified;
	private long contentLength;
	private String id;
	private CDNParameters cdnParameters;

	/**
	 * Until a response sets them, the length is 0, the type empty and lastModified null, so code
	 * reading metadata before a fetch must handle the null date.
	 */
	public RemoteResource(String id, String url, String local) {
		this.id = id;
		this.url = url;
		this.local = local;
		this.contentLength = 0;
		this.contentType = "";
		this.lastModified = null;
		this.cdnParameters = null;
	}

	public RemoteResource(String url) {
		this(null, url, null);
	}
	
	public RemoteResource(String url, String local) {
		this(null, url, local);
	}

	public long getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public String getLocal() {
		return local;
	}

	/**
	 * Resolves local against the given directory; this must run before getLocalFile, which
	 * otherwise throws IllegalStateException.
	 */
	public void prepareLocalFile(File parentDir) {
		this.localFile = new File(parentDir, getLocal());
	}

	public File getLocalFile() throws IllegalStateException {
		if (localFile == null) {
			throw new IllegalStateException("Local file has not been prepared for " + getLocal());
		}
		return localFile;
	}

	public String getUrl() {
		return url;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Does not rebuild localFile; it keeps the path from the last prepareLocalFile call until that
	 * is called again.
	 */
	public void setLocal(String local) {
		this.local = local;
	}
	
	public String getId() {
		return id;
	}
	
	public void setCdnParameters(CDNParameters cdnParameters) {
		this.cdnParameters = cdnParameters;
	}
	
	public CDNParameters getCdnParameters() {
		return cdnParameters;
	}
}
