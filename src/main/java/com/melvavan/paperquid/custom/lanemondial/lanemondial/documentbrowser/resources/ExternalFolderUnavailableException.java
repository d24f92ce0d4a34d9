/*
 * Checked exception signalling that external storage or the app's external files directory is
 * unavailable; MigrateDataFolderProcedure throws it when either directory is null.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources;

public class ExternalFolderUnavailableException extends Exception {

	private static final long serialVersionUID = -2989854831291732742L;

	public ExternalFolderUnavailableException() {
	}

	public ExternalFolderUnavailableException(String detailMessage) {
		super(detailMessage);
	}

	public ExternalFolderUnavailableException(Throwable throwable) {
		super(throwable);
	}

	public ExternalFolderUnavailableException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

}
