/*
 * Turns a non-null cause into an HTTP 500 error that reuses the cause's message.
 */
package org.jalrenor.mc.jpd.errors;

import jakarta.ws.rs.InternalServerErrorException;

public class JpdDatabaseException extends InternalServerErrorException {
    public JpdDatabaseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
