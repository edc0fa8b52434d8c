/*
 * Unchecked wrapper that lets repositories rethrow checked write failures and conversion errors
 * without declaring them.
 */
package org.jalrenor.mc.jdbc.repositories;

/**
 * A database failure no caller handles.
 */
public class UnrecoverableRepositoryException extends RuntimeException {

    public UnrecoverableRepositoryException(Throwable cause) {
        super(cause);
    }

    public UnrecoverableRepositoryException(String message) {
        super(message);
    }
}
