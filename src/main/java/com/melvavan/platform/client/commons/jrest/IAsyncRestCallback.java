package com.melvavan.platform.client.commons.jrest;

/**
 * Handler interface (or callback) for receiving the result of an asynchronous call.
 */
public interface IAsyncRestCallback<Response> {
    /**
     * The asynchronous call was successful.
     * 
     * @param response
     *            The response object of this REST call
     */
    void onSuccess(Response response);

    /**
     * The asynchronous call failed.
     * 
     * @param throwable
     *            The error thrown by this REST call
     */
    void onFailure(Throwable throwable);
}
