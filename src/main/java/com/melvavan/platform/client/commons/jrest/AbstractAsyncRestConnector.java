/*
 * Runs blocking CRUD operations on a supplied ExecutorService and reports each outcome through a
 * callback and a Future. Subclasses implement the four run methods; each public method with a
 * callback submits a task that calls the matching wrap method, which calls the run method and then
 * notifies the callback. The callback-less overloads use DUMMY_CALLBACK, so only the Future
 * carries the result. The same executor serves every call on one instance.
 */
package com.melvavan.platform.client.commons.jrest;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class AbstractAsyncRestConnector<ResourceItem, Response>
        implements ICrudAsyncConnector<ResourceItem, Response> {
    /**
     * A callback that ignores both outcomes. It is an instance field rather than a static one
     * because its type depends on the class's Response parameter.
     */
    protected final IAsyncRestCallback<Response> DUMMY_CALLBACK = new IAsyncRestCallback<Response>() {
        @Override
        public void onSuccess(Response response) {
            // Do nothing.
        }

        @Override
        public void onFailure(Throwable t) {
            // Do nothing.
        }
    };

    private ExecutorService executor;

    /**
     * The run methods carry out the blocking work. They are called on an executor thread, and any
     * exception they throw reaches both the callback and the Future.
     */
    protected abstract Response runCreate(String resourceURI, ResourceItem item) throws RestException;

    protected abstract Response runDelete(String resourceURI) throws RestException;

    protected abstract Response runRead(String resourceURI) throws RestException;

    protected abstract Response runUpdate(String resourceURI, ResourceItem item) throws RestException;

    public AbstractAsyncRestConnector(ExecutorService executor) {
        // The assert is checked only when assertions are enabled. Otherwise a null executor is
        // accepted here and fails later with a NullPointerException when the first task is
        // submitted.
        assert executor != null && !executor.isShutdown() : "ExecutorService must be a concrete and usable instance, " +
                "null reference or shutdown executor received";

        this.executor = executor;
    }

    /**
     * @see ICrudAsyncConnector#create(java.lang.String, java.lang.Object)
     */
    @Override
    public Future<Response> create(String resourceURI, ResourceItem item) {
        // The callback-less overloads delegate with DUMMY_CALLBACK, so callers learn the outcome
        // only from Future.get().
        return create(resourceURI, item, DUMMY_CALLBACK);
    }

    /**
     * @see ICrudAsyncConnector#read(java.lang.String)
     */
    @Override
    public Future<Response> read(String resourceURI) {
        return read(resourceURI, DUMMY_CALLBACK);
    }

    /**
     * @see ICrudAsyncConnector#update(java.lang.String, java.lang.Object)
     */
    @Override
    public Future<Response> update(String resourceURI, ResourceItem item) {
        return update(resourceURI, item, DUMMY_CALLBACK);
    }

    /**
     * @see ICrudAsyncConnector#delete(java.lang.String)
     */
    @Override
    public Future<Response> delete(String resourceURI) {
        return delete(resourceURI, DUMMY_CALLBACK);
    }

    /**
     * @see ICrudAsyncConnector#create(java.lang.String, java.lang.Object,
     *      IAsyncRestCallback)
     */
    @Override
    public Future<Response> create(final String resourceURI, final ResourceItem item,
            final IAsyncRestCallback<Response> callback) {

        // submit returns at once. Future.get() then yields the response, or throws an
        // ExecutionException wrapping whatever wrapCreate rethrew.
        return getExecutor().submit(new Callable<Response>() {

            @Override
            public Response call() throws Exception {
                return wrapCreate(resourceURI, item, callback);
            }
        });
    }

    /**
     * @see ICrudAsyncConnector#read(java.lang.String,
     *      IAsyncRestCallback)
     */
    @Override
    public Future<Response> read(final String resourceURI, final IAsyncRestCallback<Response> callback) {
        return getExecutor().submit(new Callable<Response>() {

            @Override
            public Response call() throws Exception {
                return wrapRead(resourceURI, callback);
            }
        });
    }

    /**
     * @see ICrudAsyncConnector#update(java.lang.String, java.lang.Object,
     *      IAsyncRestCallback)
     */
    @Override
    public Future<Response> update(final String resourceURI, final ResourceItem item,
            final IAsyncRestCallback<Response> callback) {

        return getExecutor().submit(new Callable<Response>() {

            @Override
            public Response call() throws Exception {
                return wrapUpdate(resourceURI, item, callback);
            }
        });
    }

    /**
     * @see ICrudAsyncConnector#delete(java.lang.String,
     *      IAsyncRestCallback)
     */
    @Override
    public Future<Response> delete(final String resourceURI, final IAsyncRestCallback<Response> callback) {

        return getExecutor().submit(new Callable<Response>() {

            @Override
            public Response call() throws Exception {
                return wrapDelete(resourceURI, callback);
            }
        });
    }

    protected Response wrapCreate(String resourceURI, ResourceItem item, IAsyncRestCallback<Response> callback)
            throws Exception {
        // onSuccess runs inside the try block. If the callback itself throws, the catch also calls
        // onFailure with that exception and the Future fails, even though the request succeeded.
        try {
            Response resp = runCreate(resourceURI, item);
            callback.onSuccess(resp);
            return resp;
        } catch (Exception e) {
            // The failure is reported to the callback first, then rethrown unchanged so the Future
            // completes exceptionally with the same exception.
            callback.onFailure(e);
            throw e;
        }
    }

    protected Response wrapRead(String resourceURI, IAsyncRestCallback<Response> callback) throws Exception {
        try {
            Response resp = runRead(resourceURI);
            callback.onSuccess(resp);
            return resp;
        } catch (Exception e) {
            callback.onFailure(e);
            throw e;
        }
    }

    protected Response wrapUpdate(String resourceURI, ResourceItem item, IAsyncRestCallback<Response> callback)
            throws Exception {
        try {
            Response resp = runUpdate(resourceURI, item);
            callback.onSuccess(resp);
            return resp;
        } catch (Exception e) {
            callback.onFailure(e);
            throw e;
        }
    }

    protected Response wrapDelete(String resourceURI, IAsyncRestCallback<Response> callback) throws Exception {
        try {
            Response resp = runDelete(resourceURI);
            callback.onSuccess(resp);
            return resp;
        } catch (Exception e) {
            callback.onFailure(e);
            throw e;
        }
    }

    /**
     * This is the one executor that receives every task submitted through this connector.
     */
    public ExecutorService getExecutor() {
        return executor;
    }
}
