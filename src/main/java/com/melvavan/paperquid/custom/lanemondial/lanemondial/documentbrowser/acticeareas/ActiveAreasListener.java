/*
 * Callback notified when the set of active areas changes.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas;

public interface ActiveAreasListener {
	
	public void onActiveAreasChanged();
}
