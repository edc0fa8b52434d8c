package org.jalrenor.mc.jdbc.repositories;

/**
 * A write meant for exactly one row touched none.
 */
public class WriteOneRepositoryException extends RepositoryException {

    public WriteOneRepositoryException(String message) {
        super(message);
    }
}
