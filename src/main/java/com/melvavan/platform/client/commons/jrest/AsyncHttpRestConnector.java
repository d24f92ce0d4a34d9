/*
 * Binds the asynchronous base class to HTTP: the items are already-serialized strings, and the
 * replies are HttpRestResponse objects. Each run method delegates to a single HttpRestConnector
 * built from the host string, and the configuration setters forward to that same instance. Every
 * submitted task shares this instance.
 */
package com.melvavan.platform.client.commons.jrest;

import java.util.concurrent.ExecutorService;

public class AsyncHttpRestConnector extends AbstractAsyncRestConnector<String, HttpRestResponse>
        implements IHttpConnector {
    private HttpRestConnector httpRestConnector;

    public AsyncHttpRestConnector(ExecutorService executor, String host) {
        super(executor);
        // The host string is parsed immediately by HttpRestConnector.newHost, so a malformed value
        // throws here, at construction.
        httpRestConnector = new HttpRestConnector(host);
    }

    /**
     * @see com.melvavan.platform.client.commons.jrest.AbstractAsyncRestConnector#runCreate(java.lang.String,
     *      java.lang.Object)
     */
    @Override
    protected HttpRestResponse runCreate(String resourceURI, String serializedItem) throws RestException {
        // This runs on an executor thread. A RestException from the synchronous call goes to the
        // callback's onFailure and to the Future.
        return httpRestConnector.create(resourceURI, serializedItem);
    }

    /**
     * @see com.melvavan.platform.client.commons.jrest.AbstractAsyncRestConnector#runRead(java.lang.String)
     */
    @Override
    protected HttpRestResponse runRead(String resourceURI) throws RestException {
        return httpRestConnector.read(resourceURI);
    }

    /**
     * @see com.melvavan.platform.client.commons.jrest.AbstractAsyncRestConnector#runUpdate(java.lang.String,
     *      java.lang.Object)
     */
    @Override
    protected HttpRestResponse runUpdate(String resourceURI, String serializedItem) throws RestException {
        return httpRestConnector.update(resourceURI, serializedItem);
    }

    /**
     * @see com.melvavan.platform.client.commons.jrest.AbstractAsyncRestConnector#runDelete(java.lang.String)
     */
    @Override
    protected HttpRestResponse runDelete(String resourceURI) throws RestException {
        return httpRestConnector.delete(resourceURI);
    }

    /**
     * @see com.melvavan.platform.client.commons.jrest.IHttpConnector#setAcceptedResponseType(java.lang.String)
     */
    @Override
    public void setAcceptedResponseType(String contentType) {
        // Settings are read each time a request executes. A change therefore also affects tasks
        // that are queued but not yet started.
        httpRestConnector.setAcceptedResponseType(contentType);
    }

    /**
     * @see com.melvavan.platform.client.commons.jrest.IHttpConnector#setBasicAuthentication(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public void setBasicAuthentication(String username, String password) {
        httpRestConnector.setBasicAuthentication(username, password);
    }

    /**
     * @see com.melvavan.platform.client.commons.jrest.IHttpConnector#setGZipEnable(boolean)
     */
    @Override
    public void setGZipEnable(boolean enable) {
        httpRestConnector.setGZipEnable(enable);
    }

    /**
     * @see com.melvavan.platform.client.commons.jrest.IHttpConnector#setTokenAuthentication(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public void setTokenAuthentication(String key, String value) {
        httpRestConnector.setTokenAuthentication(key, value);
    }
}
