package com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services;

import android.content.Context;
import android.os.Bundle;

/**
 * A request reaches the service only as the Bundle from toBundle(): as intent extras when started,
 * or as the sendRequest argument when bound.
 */
public abstract class CommonServiceRequest {

	/**
	 * Application context.
	 */
	protected Context context;
	
	/**
	 * Constructor.
	 * 
	 * @param context Application context.
	 */
	protected CommonServiceRequest(Context context) {
		this.context = context;
	}
	
	/**
	 * If this method returns true, we are creating a background only request, 
	 * if it returns false will be in and off requests. The difference is that, a on
	 * and off request will have active services waiting for the close connection method to be 
	 * called.   
	 * 
	 * @return If this request is meant to be processed in a background service, so it don't need to be closed.
	 */
	public abstract boolean isBackgroundRequest();
	
	/**
	 * Transform current action data in a bundle so it can be sent to the service.
	 * 
	 * @return A Bundle object containing the action data.
	 */
	public abstract Bundle toBundle();
}
