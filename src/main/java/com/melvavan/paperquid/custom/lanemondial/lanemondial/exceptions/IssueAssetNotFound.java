/*
 * Signals that no IssueAsset metadata exists for a shelf and issue pair, and keeps both
 * identifiers so a handler can tell which lookup failed without parsing the message text.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions;

/**
 * Exception thrown when a given (shelfId, issueId) doesn't have any IssueAsset metadata.
 *
 */
public class IssueAssetNotFound extends Exception {
	private static final long serialVersionUID = 5713313886866867262L;

	private String issueId;
	private long shelfId;

	public IssueAssetNotFound(String issueId, long shelfId, String message) {
		super(message);
		this.issueId = issueId;
		this.shelfId = shelfId;
	}

	public IssueAssetNotFound(String issueId, long shelfId, String detailMessage,
			Exception throwable) {
		super(detailMessage, throwable);
		this.issueId = issueId;
		this.shelfId = shelfId;
	}

	public String getIssueId() {
		return issueId;
	}

	public long getShelfId() {
		return shelfId;
	}
}
