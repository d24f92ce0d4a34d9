package com.melvavan.platform.client.commons.jrest;

/**
 * Thrown by the REST connectors when a request cannot be carried out (protocol or I/O error).
 */
public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
