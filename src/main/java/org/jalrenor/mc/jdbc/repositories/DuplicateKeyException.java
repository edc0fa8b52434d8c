package org.jalrenor.mc.jdbc.repositories;

/**
 * A write violated a unique constraint (SQLState 23505).
 */
public class DuplicateKeyException extends RepositoryException {

    public DuplicateKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
