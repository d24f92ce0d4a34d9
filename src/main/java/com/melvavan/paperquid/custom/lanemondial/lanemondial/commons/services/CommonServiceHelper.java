package com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Abstract common class to be used to send requests to the Android services.
 */
public abstract class CommonServiceHelper {
    /**
     * Application context.
     */
    private Context context;

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    public CommonServiceHelper(Context context) {
        this.context = context;
    }

    /**
     * Get application context.
     *
     * @return Application context.
     */
    protected Context getContext() {
        return context;
    }

    /**
     * Tells if the application is connected to the internet or not.
     *
     * @return True if it is online, false if it is offline.
     */
    public boolean isOnline() {
        return isOnline(getContext());
    }

    /**
     * Tells if the application is connected to the internet or not.
     *
     * @param context Context to be used.
     * @return True if it is online, false if it is offline.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is null when there is no default network, which counts as offline.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting already counts as online.
        return (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting());
    }

    /**
     * Get implementation class service intent.
     *
     * @return Intent.
     */
    protected abstract Intent getServiceIntent();

    /**
     * Send the request to the Android service.
     *
     * @param action Action.
     * @return True if the operation has been performed correctly, false otherwise.
     */
    public abstract boolean submit(CommonServiceRequest action);

    /**
     * Close the connection to the service.
     */
    public abstract void close();
}
