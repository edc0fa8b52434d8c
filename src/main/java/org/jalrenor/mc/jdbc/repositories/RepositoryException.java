package org.jalrenor.mc.jdbc.repositories;

/**
 * A failure of a database write that the caller may handle (see DatabaseWriteJob.FailureHandler).
 */
public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
