package org.jalrenor.mc.jdbc.repositories;

/**
 * A write violated an integrity constraint other than a unique one (SQLState 23xxx).
 */
public class IntegrityViolationException extends RepositoryException {

    public IntegrityViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
