/*
 * Fetches CDN parameters from one request URL through an asynchronous REST connector. It parses
 * the JSON reply into a CDNParameters, stamps it and keeps it as the current set. The asynchronous
 * entry point passes the outcome to a caller callback. The synchronous one blocks on the returned
 * Future and reports whether the stored set changed. Both go through _refreshCdnParameters, whose
 * success handler is the only place that replaces the stored set.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors;

import android.util.Log;

import com.melvavan.platform.client.commons.jrest.HttpRestResponse;
import com.melvavan.platform.client.commons.jrest.IAsyncRestCallback;
import com.melvavan.platform.client.commons.jrest.ICrudAsyncConnector;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CDNProvider {
    private static final String TAG = "melvavan-" + CDNProvider.class.getSimpleName();
    private static final boolean DEBUG_CDN = true;
    private String requestCdnParametersUrl;
    /**
     * Null until the first successful refresh. Each success replaces it with a new object, and an
     * existing object is never changed in place.
     */
    private CDNParameters cdnParameters;
    private ICrudAsyncConnector<String, HttpRestResponse> restConnector;

    public CDNProvider(String requestCdnParametersUrl, ICrudAsyncConnector<String, HttpRestResponse> restConnector) {
        this.requestCdnParametersUrl = requestCdnParametersUrl;
        this.restConnector = restConnector;
    }

    public void refreshCdnParameters(final IAsyncRestCallback<CDNParameters> callback) {
        if (DEBUG_CDN) {
            Log.d(TAG, "A-synch update CDN parameters");
        }

        _refreshCdnParameters(callback);
    }

    /**
     * Blocks the calling thread until the request ends. Returns the stored set only if its
     * timestamp changed during the call. Returns null when the request fails, the wait is
     * interrupted, or nothing changed.
     */
    public CDNParameters refreshCdnParameters() {
        // Captured before the request so that a replacement can be detected. It is 0 when nothing
        // is stored yet, and any stored set carries a currentTimeMillis stamp, which is not 0.
        final long prevTimestamp;
        if (cdnParameters != null) {
            prevTimestamp = cdnParameters.getTimestamp();
        } else {
            prevTimestamp = 0;
        }

        if (DEBUG_CDN) {
            Log.d(TAG, "Synch update CDN parameters - thread " + Thread.currentThread().getId());
        }

        Future<HttpRestResponse> refreshFuture = _refreshCdnParameters(null);

        CDNParameters newCdnParameters = null;
        try {
            // The stored set is read only after get() returns. A failed request or a parse error
            // leaves the stored set and its timestamp as they were, so the result stays null.
            refreshFuture.get();
            if (cdnParameters != null && cdnParameters.getTimestamp() != prevTimestamp) {
                newCdnParameters = getCDNParameters();
            }
        } catch (InterruptedException | ExecutionException e) {
        }

        if (DEBUG_CDN) {
            Log.d(TAG, "Synch update CDN parameters finished - thread " + Thread.currentThread().getId() +
                    ", success = " + (newCdnParameters != null));
        }

        return newCdnParameters;
    }

    /**
     * The synchronous path passes a null callback, which is why every callback use below is
     * guarded.
     */
    private Future<HttpRestResponse> _refreshCdnParameters(final IAsyncRestCallback<CDNParameters> callback) {
        return restConnector.read(requestCdnParametersUrl, new IAsyncRestCallback<HttpRestResponse>() {
            @Override
            public void onSuccess(HttpRestResponse response) {
                // An error response is reported to the callback as an HttpResponseException
                // carrying its status code and message.
                if (!response.isAnErrorMessage()) {
                    try {
                        CDNParameters newCdnParameters = processCdnProperties(response.getMessage());
                        // The set is stamped before it is published, so newerThan checks against
                        // sets stamped earlier see this one as newer, unless both fall in the same
                        // millisecond.
                        newCdnParameters.setTimestamp();
                        cdnParameters = newCdnParameters;
                        if (DEBUG_CDN) {
                            Log.d(TAG, "Successfully updated CDN parameters");
                        }
                        if (callback != null) {
                            callback.onSuccess(cdnParameters);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "update cdn parameter: parsing fail on json response: " + response.getMessage(), e);
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }
                } else {
                    Log.e(TAG, "update cdn parameter response error: " + response.getStatusCode() + "/" + response.getMessage());
                    if (callback != null) {
                        callback.onFailure(new HttpResponseException(response.getStatusCode(), response.getMessage()));
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "update cdn parameter fail with exception", t);
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    /**
     * Expects {"url": ..., "parameters": [{"name": ..., "value": ...}, ...]}. Any missing key
     * throws JSONException before the stored set is touched. If a name repeats, the later value
     * wins, because appendHeader puts into a map.
     */
    private CDNParameters processCdnProperties(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        final CDNParameters cdnParameters = new CDNParameters(jsonObject.getString("url"));

        final JSONArray jsonArray = jsonObject.getJSONArray("parameters");
        for (int i = 0; i < jsonArray.length(); ++i) {
            final JSONObject paramJsonObject = jsonArray.getJSONObject(i);
            cdnParameters.appendHeader(paramJsonObject.getString("name"),
                    paramJsonObject.getString("value"));
        }

        return cdnParameters;
    }

    /**
     * The URL the parameters are requested from, built from one download token.
     */
    public String getRequestCdnParametersUrl() {
        return requestCdnParametersUrl;
    }

    public CDNParameters getCDNParameters() {
        return cdnParameters;
    }
}
