/*
 * Sends each request as extras on a started-service intent, made explicit to one package. It
 * remembers the intents of non-background requests so that close can stop those services.
 * Background requests, and starts the platform rejects, are not tracked.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Abstract class to be used to send requests safely over the Android start/stop service model.
 */
public abstract class StartServiceHelper extends CommonServiceHelper {
	private Object pendingServiceIntentsMutex;
	private LinkedList<Intent> pendingServiceIntents;

	public StartServiceHelper(Context context) {
		super(context);
		pendingServiceIntentsMutex = new Object();
		pendingServiceIntents = new LinkedList<Intent>();
	}

	@Override
	public boolean submit(CommonServiceRequest action) {
		Intent serviceIntent = getServiceIntent();
		serviceIntent.putExtras(action.toBundle());
		serviceIntent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
		ComponentName result = getContext().startService(serviceIntent);
        if (result != null) {
            // Background requests keep running after close; only the others are recorded.
            if (!action.isBackgroundRequest()) {
                synchronized (pendingServiceIntentsMutex) {
                    pendingServiceIntents.add(serviceIntent);
                }
            }
        }
		// startService returns null when no service matches the intent, so submission reports
		// false.
		return (result != null);
	}
	
	@Override
	public void close() {
		synchronized (pendingServiceIntentsMutex) {
			for (Iterator<Intent> iterator = pendingServiceIntents.iterator(); iterator.hasNext(); ){
				Intent intent = iterator.next();
				getContext().stopService(intent);
			}
			// Clearing after stopping means a second close stops nothing again.
			pendingServiceIntents.clear();
		}
	}
}
