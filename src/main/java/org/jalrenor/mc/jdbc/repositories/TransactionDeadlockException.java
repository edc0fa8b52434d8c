package org.jalrenor.mc.jdbc.repositories;

/**
 * The database aborted the transaction to break a deadlock (SQLState 40P01).
 */
public class TransactionDeadlockException extends RepositoryException {

    public TransactionDeadlockException(String message, Throwable cause) {
        super(message, cause);
    }
}
