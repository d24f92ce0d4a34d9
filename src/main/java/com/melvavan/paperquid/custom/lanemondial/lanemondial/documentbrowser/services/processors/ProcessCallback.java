/*
 * Receives the single final outcome of a background process: success, a thrown failure, or an
 * error message.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.ErrorMessage;

public interface ProcessCallback {

	public void success();
	public void failed(Throwable ex);
	public void error(ErrorMessage errorMessage);

}
