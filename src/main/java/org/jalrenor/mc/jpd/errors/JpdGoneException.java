/*
 * Signals an HTTP 410 Gone client error, created from either an underlying cause or a plain
 * message.
 */
package org.jalrenor.mc.jpd.errors;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

public class JpdGoneException extends ClientErrorException {

    public JpdGoneException(Throwable cause) {
        super(Response.Status.GONE, cause);
    }

    public JpdGoneException(String message) {
        super(message, Response.Status.GONE);
    }
}
