/*
 * Reports Active Area data that could not be parsed, and carries the version string of the data
 * being read so the handler can see which format failed.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions;

/**
 * Exception for malformed Active Area data.
 *
 */
public class MalformedActiveAreaException extends Exception {
	private static final long serialVersionUID = -1887656387514215510L;

	private String version;

	public MalformedActiveAreaException(String version, String detailMessage) {
		super(detailMessage);
		this.version = version;
	}

	public MalformedActiveAreaException(String version, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
