/*
 * Client side of the cache service. fetch sends a start request carrying a resource label, and a
 * receiver registered in the constructor turns each cached-resource broadcast back into a listener
 * callback with the label and local path. Registration happens on construction, so close must be
 * called once the helper is no longer used, to unregister the receiver and drop the listener.
 */
package com.melvavan.resdroid.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class CacheHelper {

    public interface OnCacheStatusChangeListener {
        public void onCached(final String label, final String localPath);
    }

    private CacheReceiver cacheReceiver;
    /**
     * Null until set, and reset to null by close; results arriving while it is null are dropped by
     * notifyCacheUpdate.
     */
    private OnCacheStatusChangeListener onCacheStatusChangeListener;
    private Context context;

    public CacheHelper(Context context) {
        this.context = context;
        this.cacheReceiver = new CacheReceiver();
        this.onCacheStatusChangeListener = null;

        // Not exported where the platform allows it, so only this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(cacheReceiver, new IntentFilter(CacheService.ACTION_RESOURCE_CACHED),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(cacheReceiver, new IntentFilter(CacheService.ACTION_RESOURCE_CACHED));
        }
    }

    public void setOnCacheStatusChangeListener(OnCacheStatusChangeListener onCacheStatusChangeListener) {
        this.onCacheStatusChangeListener = onCacheStatusChangeListener;
    }

    private void notifyCacheUpdate(final String label, final String localPath) {
        if (onCacheStatusChangeListener != null) {
            onCacheStatusChangeListener.onCached(label, localPath);
        }
    }

    public void fetch(String label) {
        Intent cacheResource = new Intent(CacheService.ACTION_RESOURCE_FETCH);
        cacheResource.putExtra(CacheService.EXTRA_RESOURCE_LABEL, label);
        // Limits the start request to a service in the caller's own package.
        cacheResource.setPackage(context.getPackageName());
        context.startService(cacheResource);
    }

    public void close() {
        this.onCacheStatusChangeListener = null;
        // Pairs with the registration in the constructor; the platform's unregisterReceiver throws
        // if the receiver is not registered, so this is meant to run once.
        context.unregisterReceiver(cacheReceiver);
    }

    private class CacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either extra is null if the sender left it out; both are passed to the listener as
            // they are.
            if (intent.getAction().equals(CacheService.ACTION_RESOURCE_CACHED)) {
                String label = intent.getStringExtra(CacheService.EXTRA_RESOURCE_LABEL);
                String localPath = intent.getStringExtra(CacheService.EXTRA_RESOURCE_LOCAL_PATH);

                notifyCacheUpdate(label, localPath);
            }
        }
    }
}
