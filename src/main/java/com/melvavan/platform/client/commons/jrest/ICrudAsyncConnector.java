package com.melvavan.platform.client.commons.jrest;

import java.util.concurrent.Future;

/**
 * Provide CRUD client operations using asynchronous calls.
 */
public interface ICrudAsyncConnector<ResourceItem, Response> extends ICrudConnector<ResourceItem, Future<Response>> {

    /**
     * Asynchronous method to handle the create operation of the CRUD.
     * 
     * @param resourceURI
     *            The REST address of the resource.
     * @param item
     *            The object to be stored in the resource.
     * @param handler
     *            The callback handler.
     * @return The future of the REST server response object.
     */
    Future<Response> create(String resourceURI, ResourceItem item, IAsyncRestCallback<Response> handler);

    /**
     * Asynchronous method to handle the delete operation of the CRUD.
     * 
     * @param resourceURI
     *            The REST address of the resource.
     * @param handler
     *            The callback handler.
     * @return The future of the REST server response object.
     * 
     */
    Future<Response> delete(String resourceURI, IAsyncRestCallback<Response> handler);

    /**
     * Asynchronous method to handle the read operation of the CRUD.
     * 
     * @param resourceURI
     *            The REST address of the resource.
     * @param handler
     *            The callback handler.
     * @return The future of the REST server response object.
     */
    Future<Response> read(String resourceURI, IAsyncRestCallback<Response> handler);

    /**
     * Asynchronous method to handle the update operation of the CRUD.
     * 
     * @param resourceURI
     *            The REST address of the resource.
     * @param item
     *            The object to be update in the resource.
     * @param handler
     *            The callback handler.
     * @return The future of the REST server response object.
     */
    Future<Response> update(String resourceURI, ResourceItem item, IAsyncRestCallback<Response> handler);
}
