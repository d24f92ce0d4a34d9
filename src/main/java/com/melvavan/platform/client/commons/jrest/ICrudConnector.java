package com.melvavan.platform.client.commons.jrest;

/**
 * Generic CRUD contract, where Response is whatever each call returns. ICrudAsyncConnector binds
 * it to Future<Response>, so there the plain two-argument and one-argument methods return a Future
 * instead of blocking.
 */
public interface ICrudConnector<ResourceItem, Response> {

    /**
     * Synchronous method to handle the create operation of the CRUD.
     * 
     * @param resourceURI
     *            The REST address of the resource.
     * @param item
     *            The object to be stored in the resource.
     * @return The REST server response object.
     * @throws RestException
     *             The exception containing the REST server error message.
     */
    Response create(String resourceURI, ResourceItem item) throws RestException;

    /**
     * Synchronous method to handle the delete operation of the CRUD.
     * 
     * @param resourceURI
     *            The REST address of the resource.
     * @return The REST server response object.
     * @throws RestException
     *             The exception containing the REST server error message.
     */
    Response delete(String resourceURI) throws RestException;

    /**
     * Synchronous method to handle the read operation of the CRUD.
     * 
     * @param resourceURI
     *            The REST address of the resource.
     * @return The REST server response object.
     * @throws RestException
     *             The exception containing the REST server error message.
     */
    Response read(String resourceURI) throws RestException;

    /**
     * Synchronous method to handle the update operation of the CRUD.
     * 
     * @param resourceURI
     *            The REST address of the resource.
     * @param item
     *            The object to be update in the resource.
     * @return The REST server response object.
     * @throws RestException
     *             The exception containing the REST server error message.
     */
    Response update(String resourceURI, ResourceItem item) throws RestException;
}
