/*
 * Signals an HTTP 409 Conflict client error, built either around an underlying cause or from a
 * plain message.
 */
package org.jalrenor.mc.jpd.errors;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

public class JpdConflictException extends ClientErrorException {

    public JpdConflictException(Throwable cause) {
        super(Response.Status.CONFLICT, cause);
    }

    public JpdConflictException(String message) {
        super(message, Response.Status.CONFLICT);
    }
}
