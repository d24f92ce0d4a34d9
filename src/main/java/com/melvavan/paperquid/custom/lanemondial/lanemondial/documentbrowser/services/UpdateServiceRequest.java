/*
 * Builds a background request that asks the service to update, packing a fixed command method
 * name, DocumentBrowser's API version and this app's package name into a Bundle.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services;

import android.content.Context;
import android.os.Bundle;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceRequest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowser;

public class UpdateServiceRequest extends CommonServiceRequest
{

	/**
	 * Protected, so only subclasses and classes in this package can create it.
	 */
	protected UpdateServiceRequest(final Context context)
	{
		super(context);
	}

	@Override
	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putString("SERVICE_COMMAND_METHOD",
				"com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.METHOD_UPDATE");
		bundle.putInt("SERVICE_API_VERSION", DocumentBrowser.API_VERSION);
		bundle.putString("SERVICE_PACKAGE", this.context.getPackageName());
		return bundle;
	}

	@Override
	public boolean isBackgroundRequest()
	{
		return true;
	}

}
