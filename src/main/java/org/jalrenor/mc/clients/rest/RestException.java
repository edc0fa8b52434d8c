package org.jalrenor.mc.clients.rest;

/**
 * A call to a deployment failed.
 */
public class RestException extends RuntimeException {

    public RestException(String message) {
        super(message);
    }

    public RestException(String message, Throwable cause) {
        super(message, cause);
    }
}
