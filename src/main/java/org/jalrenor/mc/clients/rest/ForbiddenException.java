package org.jalrenor.mc.clients.rest;

/**
 * No access token is stored for the deployment, or it answered 401 or 403.
 */
public class ForbiddenException extends RestException {

    public ForbiddenException(String message) {
        super(message);
    }
}
