package org.jalrenor.mc.clients.rest;

/**
 * Any other failure: an unexpected status or an answer that cannot be read.
 */
public class UnrecoverableClientException extends RestException {

    public UnrecoverableClientException(String message) {
        super(message);
    }

    public UnrecoverableClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
