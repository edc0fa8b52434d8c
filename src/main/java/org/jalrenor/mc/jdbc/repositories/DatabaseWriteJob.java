package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * A named write on one connection, with what to do when it fails.
 */
@Value
@Builder
public class DatabaseWriteJob {

    String name;
    @NonNull
    Main main;
    @Builder.Default
    FailureHandler failureHandler = FailureHandler.RETHROW;

    @FunctionalInterface
    public interface Main {

        void run(Connection connection) throws SQLException, RepositoryException;
    }

    @FunctionalInterface
    public interface FailureHandler {

        /**
         * Handles nothing, so every failure becomes UnrecoverableRepositoryException.
         */
        FailureHandler RETHROW = repositoryException -> false;

        /**
         * @return true when the failure is handled and the job counts as done
         */
        boolean handle(RepositoryException repositoryException);
    }
}
